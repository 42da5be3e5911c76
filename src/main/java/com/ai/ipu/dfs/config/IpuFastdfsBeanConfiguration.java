/*
 * Registers the plain and the cache-backed FastDFS clients as two beans of the same IIpuFastDfs
 * type, so injecting by type alone is ambiguous and callers must pick one by bean name.
 */
package com.ai.ipu.dfs.config;

import com.ai.ipu.dfs.IIpuFastDfs;
import com.ai.ipu.dfs.fastdfs.IpuCacheFastDfs;
import com.ai.ipu.dfs.fastdfs.IpuFastDfs;
import com.ai.ipu.dfs.util.IpuFastdfsUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class IpuFastdfsBeanConfiguration {
	
	@Autowired(required=false)
	IpuFastdfsUtil ipuFastdfsUtil;
	
	@Bean
	IIpuFastDfs ipuFastDfs() {
		return new IpuFastDfs();
	}
	
	@Bean
	IIpuFastDfs ipuCacheFastDfs() {
		return new IpuCacheFastDfs();
	}
}
