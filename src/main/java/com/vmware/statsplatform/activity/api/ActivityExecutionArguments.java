package com.vmware.statsplatform.activity.api;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Named arguments handed to an activity when it is submitted.
 */
public class ActivityExecutionArguments implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Serializable> arguments;

    /**
     * The map is copied; a null map gives no arguments.
     */
    public ActivityExecutionArguments(Map<String, Serializable> arguments) {
        this.arguments = arguments == null ? new HashMap<String, Serializable>()
                : new HashMap<String, Serializable>(arguments);
    }

    public Serializable get(String name) {
        return arguments.get(name);
    }

    public boolean isEmpty() {
        return arguments.isEmpty();
    }

    public Map<String, Serializable> getArguments() {
        return Collections.unmodifiableMap(arguments);
    }

    @Override
    public String toString() {
        return arguments.toString();
    }
}
