/* Stand-in for the IPU framework (com.ai.ipu.cache): one cache, by a fixed name. */
package com.ai.ipu.cache.util;

public class IpuCacheUtil {

    public static String getCacheName() {
        return "default";
    }
}
