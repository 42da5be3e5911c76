/*
 * Holds the FastDFS client settings read from Spring properties under the ipu.fastdfs prefix:
 * tracker servers, timeouts, charset and connection pool limits. Each field is filled by @Value
 * only when an instance or subclass is created by Spring. Every value stays a raw string that the
 * getters return unchanged, so turning it into a number or boolean is left to the code that reads
 * it.
 */
package com.ai.ipu.dfs.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.beans.factory.annotation.Value;

/**
 * 
 * Fastfds基本配置项<br>
 * 包括如下：<br>
 * ipu.fastdfs.name：实现类名称<br>
 * ipu.fastdfs.connectTimeoutInSeconds：<br>
 * ipu.fastdfs.networkTimeoutInSeconds：<br>
 * ipu.fastdfs.charset：<br>
 * ipu.fastdfs.trackerServers：<br>
 * ipu.fastdfs.connection_pool.enabled：<br>
 * ipu.fastdfs.connection_pool.max_count_per_entry：<br>
 * ipu.fastdfs.connection_pool.max_idle_time：<br>
 * ipu.fastdfs.connection_pool.max_wait_time_in_ms：<br> 
 *
 */
@NonJavaDoc
public class IpuFastdfsBase {

	/**
	 * The trailing colon gives an empty default, so a missing property yields an empty string
	 * instead of failing context startup; the same holds for every field below.
	 */
	@Value("${ipu.fastdfs.name:}")
	protected String connName;

	@Value("${ipu.fastdfs.connectTimeoutInSeconds:}")
	protected String connectTimeoutInSeconds;
	
	@Value("${ipu.fastdfs.networkTimeoutInSeconds:}")
	protected String networkTimeoutInSeconds;
    
	@Value("${ipu.fastdfs.charset:}")
	protected String charset;

	@Value("${ipu.fastdfs.trackerServers:}")
	protected String trackerServers;

	/** 为true时，才使用下面的3个数据。 */
	@Value("${ipu.fastdfs.connection_pool.enabled:}")
	protected String connectionPoolEnabled;

	/** 每个连接入口的最大连接数 */
	@Value("${ipu.fastdfs.connection_pool.max_count_per_entry:}")
	protected String connectionPoolMaxCountPerEntry;

	/** 连接空闲时间，单位：秒，超出则会被关闭，避免长时间无效连接 */
	@Value("${ipu.fastdfs.connection_pool.max_idle_time:}")
	protected String connectionPoolMaxIdleTime;

	/** 当没有可用连接时最大的等待时间 */
	@Value("${ipu.fastdfs.connection_pool.max_wait_time_in_ms:}")
	protected String connectionPoolMaxWaitTimeInMs;

	/**
	 * Returns the raw injected string, which is empty when the property is unset; no trimming or
	 * validation happens here.
	 */
	public String getConnName() {
		return connName;
	}

	public String getConnectTimeoutInSeconds() {
		return connectTimeoutInSeconds;
	}

	public String getNetworkTimeoutInSeconds() {
		return networkTimeoutInSeconds;
	}

	public String getCharset() {
		return charset;
	}

	public String getTrackerServers() {
		return trackerServers;
	}

	public String getConnectionPoolEnabled() {
		return connectionPoolEnabled;
	}

	public String getConnectionPoolMaxCountPerEntry() {
		return connectionPoolMaxCountPerEntry;
	}

	public String getConnectionPoolMaxIdleTime() {
		return connectionPoolMaxIdleTime;
	}

	public String getConnectionPoolMaxWaitTimeInMs() {
		return connectionPoolMaxWaitTimeInMs;
	}
}
