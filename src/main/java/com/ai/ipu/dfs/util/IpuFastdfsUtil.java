/*
 * Gives static access to FastDFS client settings held by two Spring-injected beans, one for YAML
 * and one for properties configuration. init stores the bean instance in a static field, and until
 * Spring has run it the static getters fall back to a default, null or an exception. For every
 * setting except the connection name, the source is chosen by the tracker-servers value. If the
 * YAML bean has tracker servers, all settings come from it; if only the properties bean has them,
 * all come from there; if neither does, getters return null and getTrackerServers throws.
 */
package com.ai.ipu.dfs.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.dfs.config.IpuFastdfsProperty;
import com.ai.ipu.dfs.config.IpuFastdfsYml;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.jsoup.helper.StringUtil;
import org.springframework.stereotype.Component;

/**
 * Must be created by Spring for init to run; instances made with new leave the static getters on
 * their fallbacks.
 */
@Component
public class IpuFastdfsUtil {

    private static final transient ILogger LOGGER = IpuLoggerFactory.createLogger(IpuFastdfsUtil.class);

    /**
     * Must be set whenever the YAML bean's deciding value is blank, because those branches call it
     * directly.
     */
    @Resource
    IpuFastdfsProperty ipuFastdfsProperty;

    @Resource
    IpuFastdfsYml ipuFastdfsYml;

    /**
     * The instance read by all static getters; it stays null until init runs.
     */
    private static IpuFastdfsUtil ipuFastdfsUtil;

    /**
     * Replaces the bean on this instance; if this is the instance stored by init, the static
     * getters see the new bean at once.
     */
    public void setIpuFastdfsYml(IpuFastdfsYml ipuFastdfsYml) {
        this.ipuFastdfsYml = ipuFastdfsYml;
    }

    public void setIpuFastdfsProperty(IpuFastdfsProperty ipuFastdfsProperty) {
        this.ipuFastdfsProperty = ipuFastdfsProperty;
    }

    /**
     * Runs after injection, publishing this instance so static methods can reach the injected
     * beans.
     */
    @PostConstruct
    public void init() {
        ipuFastdfsUtil = this;
        ipuFastdfsUtil.ipuFastdfsYml = this.ipuFastdfsYml;
    }

    public static String getConnName() {
        // && binds tighter than ||, so the default is returned when the instance or YAML bean is
        // missing, or when both connection names are blank. This getter picks its source by the
        // connection name itself: YAML wins when non-blank, and a blank YAML name with properties
        // name "main" gives "main".
        if (ipuFastdfsUtil == null || ipuFastdfsUtil.ipuFastdfsYml == null
                || StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getConnName()) && StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsProperty.getConnName())) {
            return IpuFastdfsConstance.DEFAULT_CONN_NAME;
        } else if (StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getConnName())) {
            return ipuFastdfsUtil.ipuFastdfsProperty.getConnName();
        } else {
            return ipuFastdfsUtil.ipuFastdfsYml.getConnName();
        }
    }

    /**
     * 获取charset配置值,如果未设置,返回null
     *
     * @return String
     */
    public static String getCharset() {
        // The source is picked by tracker servers, not by charset: with YAML tracker servers set,
        // a blank YAML charset is returned even if the properties bean has one.
        if (ipuFastdfsUtil == null || ipuFastdfsUtil.ipuFastdfsYml == null
                || StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers()) && StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsProperty.getTrackerServers())) {
            return null;
        } else if (StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers())) {
            return ipuFastdfsUtil.ipuFastdfsProperty.getCharset();
        } else {
            return ipuFastdfsUtil.ipuFastdfsYml.getCharset();
        }
    }

    /**
     * 获取连接池是否启用的配置值,如果未设置,返回null
     *
     * @return String
     */
    public static String getConnectionPoolEnabled() {
        if (ipuFastdfsUtil == null || ipuFastdfsUtil.ipuFastdfsYml == null
                || StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers()) && StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsProperty.getTrackerServers())) {
            return null;
        } else if (StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers())) {
            // Reached only when YAML has no tracker servers but the properties bean does.
            return ipuFastdfsUtil.ipuFastdfsProperty.getConnectionPoolEnabled();
        } else {
            return ipuFastdfsUtil.ipuFastdfsYml.getConnectionPoolEnabled();
        }
    }

    /**
     * 获取连接池每个条目最大连接数的配置值,如果未设置,返回null
     *
     * @return String
     */
    public static String getConnectionPoolMaxCountPerEntry() {
        // The value is passed back as the raw configured string, with no parsing to a number.
        if (ipuFastdfsUtil == null || ipuFastdfsUtil.ipuFastdfsYml == null
                || StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers()) && StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsProperty.getTrackerServers())) {
            return null;
        } else if (StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers())) {
            return ipuFastdfsUtil.ipuFastdfsProperty.getConnectionPoolMaxCountPerEntry();
        } else {
            return ipuFastdfsUtil.ipuFastdfsYml.getConnectionPoolMaxCountPerEntry();
        }
    }

    /**
     * 获取连接池最大空闲时间的配置值,如果未设置,返回null
     *
     * @return String
     */
    public static String getConnectionPoolMaxIdleTime() {
        // A null here can only mean that no tracker servers are configured or init has not run; a
        // value from the chosen bean is returned as is.
        if (ipuFastdfsUtil == null || ipuFastdfsUtil.ipuFastdfsYml == null
                || StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers()) && StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsProperty.getTrackerServers())) {
            return null;
        } else if (StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers())) {
            return ipuFastdfsUtil.ipuFastdfsProperty.getConnectionPoolMaxIdleTime();
        } else {
            return ipuFastdfsUtil.ipuFastdfsYml.getConnectionPoolMaxIdleTime();
        }
    }

    /**
     * 获取连接池最大等待时间(毫秒)的配置值,如果未设置,返回null
     *
     * @return String
     */
    public static String getConnectionPoolMaxWaitTimeInMs() {
        // Nothing is validated, so a blank or non-numeric wait time reaches the caller unchanged.
        if (ipuFastdfsUtil == null || ipuFastdfsUtil.ipuFastdfsYml == null
                || StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers()) && StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsProperty.getTrackerServers())) {
            return null;
        } else if (StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers())) {
            return ipuFastdfsUtil.ipuFastdfsProperty.getConnectionPoolMaxWaitTimeInMs();
        } else {
            return ipuFastdfsUtil.ipuFastdfsYml.getConnectionPoolMaxWaitTimeInMs();
        }
    }

    /**
     * 获取连接超时(秒)的配置值,如果未设置,返回null
     *
     * @return String
     */
    public static String getConnectTimeoutInSeconds() {
        if (ipuFastdfsUtil == null || ipuFastdfsUtil.ipuFastdfsYml == null
                || StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers()) && StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsProperty.getTrackerServers())) {
            return null;
        } else if (StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers())) {
            return ipuFastdfsUtil.ipuFastdfsProperty.getConnectTimeoutInSeconds();
        } else {
            return ipuFastdfsUtil.ipuFastdfsYml.getConnectTimeoutInSeconds();
        }
    }

    /**
     * 获取网络超时(秒)的配置值,如果未设置,返回null
     *
     * @return String
     */
    public static String getNetworkTimeoutInSeconds() {
        if (ipuFastdfsUtil == null || ipuFastdfsUtil.ipuFastdfsYml == null
                || StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers()) && StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsProperty.getTrackerServers())) {
            return null;
        } else if (StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers())) {
            return ipuFastdfsUtil.ipuFastdfsProperty.getNetworkTimeoutInSeconds();
        } else {
            return ipuFastdfsUtil.ipuFastdfsYml.getNetworkTimeoutInSeconds();
        }
    }

    /**
     * 获取TrackerServer的配置值,如果未设置,抛出异常
     *
     * @return String
     */
    public static String getTrackerServers() throws Exception {
        // The only getter that throws instead of returning a fallback, so it fails fast when init
        // has not run or neither bean names the tracker servers.
        if (ipuFastdfsUtil == null || ipuFastdfsUtil.ipuFastdfsYml == null
                || StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers()) && StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsProperty.getTrackerServers())) {
            throw new IpuException("请在application.yml或application.properties里配置FastDfs的TrackerServer的ip及port!");
        } else if (StringUtil.isBlank(ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers())) {
            return ipuFastdfsUtil.ipuFastdfsProperty.getTrackerServers();
        } else {
            return ipuFastdfsUtil.ipuFastdfsYml.getTrackerServers();
        }
    }

}
