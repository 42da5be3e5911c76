package com.ai.ipu.dfs.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * 
 * FastDfs配置项<br> 
 * 需要配置classpath下application.yml
 * 例如如下：<br>
 * ipu:<br>
 *   fastdfs:<br>
 *     name: ipuFastDfs<br>
 *     connectTimeoutInSeconds: 5<br>
 *     networkTimeoutInSeconds:  30<br>
 *     charset: UTF-8<br>
 *     trackerServers: 192.168.48.2:22122,192.168.48.4:22122<br>
 *     connection_pool:<br>
 *       enabled: true<br>
 *       max_count_per_entry: 500<br>
 *       max_idle_time: 3600<br>
 *       max_wait_time_in_ms: 1000<br>
 * 
 *
 */
@Configuration
@PropertySource(factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true, encoding = "UTF-8", value = "classpath:application.yml")
@NonJavaDoc
public class IpuFastdfsYml extends IpuFastdfsBase {
}
