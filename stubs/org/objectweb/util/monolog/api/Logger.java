package org.objectweb.util.monolog.api;

/**
 * Stand-in for the logging library's logger.
 */
public interface Logger {

    void log(int level, Object message);

    void log(int level, Object message, Throwable t);
}
