/*
 * Level.parse reads the number as its value: 800 gives INFO.
 */
package org.objectweb.util.monolog;

import java.util.logging.Level;

import org.objectweb.util.monolog.api.Logger;

/**
 * Stand-in for the logging library's implementation: writes through java.util.logging.
 */
public class JulLogger implements Logger {

    private final java.util.logging.Logger logger;

    public JulLogger(String topic) {
        logger = java.util.logging.Logger.getLogger(topic);
    }

    public void log(int level, Object message) {
        log(level, message, null);
    }

    public void log(int level, Object message, Throwable t) {
        logger.log(Level.parse(String.valueOf(level)), String.valueOf(message), t);
    }
}
