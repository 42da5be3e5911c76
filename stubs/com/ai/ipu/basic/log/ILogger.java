/* Stand-in for the IPU framework (com.ai.ipu.basic): only what this library calls. */
package com.ai.ipu.basic.log;

public interface ILogger {

    void warn(String message);
}
