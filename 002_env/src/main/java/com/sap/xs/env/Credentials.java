package com.sap.xs.env;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The credentials object of one service in VCAP_SERVICES, kept as its keys and values.
 */
public class Credentials {

    private final Map<String, Object> values = new HashMap<String, Object>();

    @JsonAnySetter
    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * @return the value of the attribute, or null if it is absent.
     */
    public Object get(String name) {
        return values.get(name);
    }

    /**
     * True when every name of at least one of the given lists is present, and true when no list
     * is given.
     */
    @SafeVarargs
    public final boolean hasRequiredAttributes(List<String>... requiredAttributes) {
        if (requiredAttributes == null || requiredAttributes.length == 0) {
            return true;
        }
        for (List<String> names : requiredAttributes) {
            if (values.keySet().containsAll(names)) {
                return true;
            }
        }
        return false;
    }
}
