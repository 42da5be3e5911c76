/* Stand-in for the IPU framework (com.ai.ipu.cache): caches held in this process, by name. */
package com.ai.ipu.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final Map<String, Map<Object, Object>> CACHES = new ConcurrentHashMap<>();

    public static ICache getCache(String cacheName) {
        Map<Object, Object> entries = CACHES.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<>());
        return new ICache() {
            public void put(Object key, Object value) {
                entries.put(key, value);
            }

            public Object get(Object key) {
                return entries.get(key);
            }

            /** the entries outlive the handle */
            public void close() {
            }
        };
    }
}
