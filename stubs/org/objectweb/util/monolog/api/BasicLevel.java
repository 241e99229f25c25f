package org.objectweb.util.monolog.api;

/**
 * Stand-in for the logging library's levels, with the values of java.util.logging's.
 */
public class BasicLevel {

    public static final int INFO = 800;

    public static final int WARN = 900;
}
