/* Stand-in for the IPU framework (com.ai.ipu.basic): only what this library calls. */
package com.ai.ipu.basic.util;

public class IpuException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IpuException(String message) {
        super(message);
    }
}
