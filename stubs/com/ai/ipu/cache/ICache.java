/* Stand-in for the IPU framework (com.ai.ipu.cache): only what this library calls. */
package com.ai.ipu.cache;

public interface ICache {

    void put(Object key, Object value);

    Object get(Object key);

    void close();
}
