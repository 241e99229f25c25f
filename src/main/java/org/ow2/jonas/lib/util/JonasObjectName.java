/*
 * Builds the name domainName:type=WorkManager. A domain that makes the name malformed surfaces as
 * an unchecked IllegalArgumentException instead of the checked exception.
 */
package org.ow2.jonas.lib.util;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The object names of the server's MBeans.
 */
public class JonasObjectName {

    public static ObjectName workManager(String domainName) {
        try {
            return new ObjectName(domainName, "type", "WorkManager");
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
