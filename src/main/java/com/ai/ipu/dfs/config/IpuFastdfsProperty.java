package com.ai.ipu.dfs.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * 
 * FastDfs配置项<br>
 * 需要配置classpath下application.properties
 * 例如如下：<br>
 * ipu.fastdfs.name=ipuCacheFastDfs<br>
 * ipu.fastdfs.connectTimeoutInSeconds=5<br>
 * ipu.fastdfs.networkTimeoutInSeconds=30<br>
 * ipu.fastdfs.charset=UTF-8<br>
 * ipu.fastdfs.trackerServers=192.168.48.2\:22122,192.168.48.4\:22122<br>
 * ipu.fastdfs.connection_pool.enabled=true<br>
 * ipu.fastdfs.connection_pool.max_count_per_entry=500<br>
 * ipu.fastdfs.connection_pool.max_idle_time=3600<br>
 * ipu.fastdfs.connection_pool.max_wait_time_in_ms=1000<br>
 * 
 *
 */
@Configuration
@PropertySource(value = "classpath:application.properties", ignoreResourceNotFound = true, encoding = "UTF-8")
@NonJavaDoc
public class IpuFastdfsProperty extends IpuFastdfsBase {

}
