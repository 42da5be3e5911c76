/* Stand-in for the IPU framework (com.ai.ipu.basic): hands on to java.util.logging. */
package com.ai.ipu.basic.log;

import java.util.logging.Logger;

public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName())::warning;
    }
}
