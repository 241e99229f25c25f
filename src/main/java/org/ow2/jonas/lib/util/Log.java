package org.ow2.jonas.lib.util;

import org.objectweb.util.monolog.JulLogger;
import org.objectweb.util.monolog.api.Logger;

/**
 * Gives the loggers of the server.
 */
public class Log {

    public static Logger getLogger(String topic) {
        return new JulLogger(topic);
    }
}
