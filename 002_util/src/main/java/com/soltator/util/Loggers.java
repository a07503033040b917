/*
 * Static loggers shared across the code, each looked up once by a fixed name through
 * java.util.logging.
 */
package com.soltator.util;

import com.soltator.util.logging.LoggingUtils;

import java.util.logging.Logger;

/**
 * Shared loggers; getLogger(Class) and getLoggerForClass() are inherited from LoggingUtils.
 */
public class Loggers extends LoggingUtils {

    public static final Logger THREADS = Logger.getLogger("threads");
    public static final Logger ERRORS = Logger.getLogger("errors");
    /**
     * Relies on ERRORS being declared above, so it is already set when append builds this name
     * from it.
     */
    public static final Logger ERRORS_UNCAUGHT = Logger.getLogger(append(ERRORS, "uncaught"));
    public static final Logger RESOURCE_USAGE = Logger.getLogger("resource_usage");
    public static final Logger PERIODIC_HEARTBEAT_LOG = Logger.getLogger("heartbeat");
}
