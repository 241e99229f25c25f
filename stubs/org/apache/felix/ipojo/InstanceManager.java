package org.apache.felix.ipojo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the component container's instance manager: it keeps the values of the fields it
 * manages, and has nothing to do on entry and exit of the methods it watches.
 */
public class InstanceManager implements ComponentInstance {

    private final Set<String> fields;

    private final Set<String> methods;

    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * @param fields Names of the managed fields, or null
     * @param methods Ids of the watched methods, or null
     */
    public InstanceManager(Set<String> fields, Set<String> methods) {
        this.fields = fields;
        this.methods = methods;
    }

    public Set<String> getRegistredFields() {
        return fields;
    }

    public Set<String> getRegistredMethods() {
        return methods;
    }

    public Object getterCallback(String fieldName) {
        return values.get(fieldName);
    }

    public void setterCallback(String fieldName, Object value) {
        values.put(fieldName, value);
    }

    public void entryCallback(String methodId) {
    }

    public void exitCallback(String methodId, Object result) {
    }
}
