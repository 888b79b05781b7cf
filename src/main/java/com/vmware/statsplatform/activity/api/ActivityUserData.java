package com.vmware.statsplatform.activity.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Named values an activity keeps between its phases.
 */
public class ActivityUserData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Serializable> data;

    /**
     * The map is copied; a null map gives empty data.
     */
    public ActivityUserData(Map<String, Serializable> data) {
        this.data = data == null ? new HashMap<String, Serializable>()
                : new HashMap<String, Serializable>(data);
    }

    public void put(String name, Serializable value) {
        data.put(name, value);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public Map<String, Serializable> getData() {
        return data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
