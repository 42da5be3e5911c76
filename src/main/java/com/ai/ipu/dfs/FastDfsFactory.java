/*
 * Builds FastDFS clients for the rest of the library. takeTrackerClient first loads the library's
 * global client settings and then returns a new TrackerClient. It reads the settings from a
 * classpath properties file, or, if that load throws, from values supplied by IpuFastdfsUtil.
 * takeStorageClient keeps one StorageClient per thread in a ThreadLocal and builds it from the
 * tracker's server on that thread's first call. close drops the current thread's client, so the
 * next call on that thread builds a new one.
 */
package com.ai.ipu.dfs;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.dfs.util.IpuFastdfsUtil;

import java.util.Properties;

import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.TrackerClient;
import org.jsoup.helper.StringUtil;

/**
 * 
 * FastDfs工厂类
 * 用于fastDfs基本的上传下载接口
 *
 */
public class FastDfsFactory {
    private static final transient ILogger LOGGER = IpuLoggerFactory.createLogger(FastDfsFactory.class);
    /** 本地线程使用的客户端池 */
    private static ThreadLocal<StorageClient> storageClients = new ThreadLocal<>();

    /**
     * 初始化读取配置文件
     * 
     * @return TrackerClient
     * @throws Exception e
     */
    public static TrackerClient takeTrackerClient() throws Exception {
        try {
            // This runs on every call, not only the first, so each tracker client re-applies the
            // configuration to ClientGlobal's shared static state.
            ClientGlobal.initByProperties("fastdfs-client.properties");
        } catch (Exception e1) {
            LOGGER.warn("没有找到fastdfs-client.properties");
            
            Properties props = new Properties(); 
            // Tracker servers are always put, even if blank. Each optional key below is added only
            // when its value is non-blank, so a blank setting leaves that key unset.
            props.put("fastdfs.tracker_servers", IpuFastdfsUtil.getTrackerServers());
            if(!StringUtil.isBlank(IpuFastdfsUtil.getCharset()))
                props.put("fastdfs.charset", IpuFastdfsUtil.getCharset());
            if(!StringUtil.isBlank(IpuFastdfsUtil.getConnectTimeoutInSeconds()))
                props.put("fastdfs.connect_timeout_in_seconds", IpuFastdfsUtil.getConnectTimeoutInSeconds());
            if(!StringUtil.isBlank(IpuFastdfsUtil.getConnectionPoolEnabled()))
                props.put("fastdfs.connection_pool.enabled", IpuFastdfsUtil.getConnectionPoolEnabled());
            if(!StringUtil.isBlank(IpuFastdfsUtil.getConnectionPoolMaxCountPerEntry()))
                props.put("fastdfs.connection_pool.max_count_per_entry", IpuFastdfsUtil.getConnectionPoolMaxCountPerEntry());
            if(!StringUtil.isBlank(IpuFastdfsUtil.getConnectionPoolMaxIdleTime()))
                props.put("fastdfs.connection_pool.max_idle_time", IpuFastdfsUtil.getConnectionPoolMaxIdleTime());
            if(!StringUtil.isBlank(IpuFastdfsUtil.getConnectionPoolMaxWaitTimeInMs()))
                props.put("fastdfs.connection_pool.max_wait_time_in_ms", IpuFastdfsUtil.getConnectionPoolMaxWaitTimeInMs());
            if(!StringUtil.isBlank(IpuFastdfsUtil.getNetworkTimeoutInSeconds()))
                props.put("fastdfs.network_timeout_in_seconds", IpuFastdfsUtil.getNetworkTimeoutInSeconds());
            // If this second initialisation throws, the exception reaches the caller and no
            // TrackerClient is returned.
            ClientGlobal.initByProperties(props);
        }
        return new TrackerClient();
    }

    /**
     * 获取当前线程的存储客户端
     * 
     * @return StorageClient
     * @throws Exception e
     */
    public static StorageClient takeStorageClient() throws Exception {
        // Only the first call on a thread creates a client; later calls on that thread return the
        // same instance. Other threads get their own clients.
        if (storageClients.get() == null) {
            // No fixed storage server is passed, only the tracker server obtained here.
            storageClients.set(new StorageClient(takeTrackerClient().getTrackerServer(), null));
        }
        return storageClients.get();
    }

	public static void close() {
		if (storageClients.get() != null) {
			// This clears only the calling thread's slot; clients held by other threads are
			// untouched.
			storageClients.remove();
		}
	}
}
