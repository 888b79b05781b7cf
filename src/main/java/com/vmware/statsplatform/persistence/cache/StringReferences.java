package com.vmware.statsplatform.persistence.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * {@link StringReferences} is a simple utility that keeps reference to the first
 * string which is unique from others.
 * 
 * -- get, returns the kept reference for a string equal to the input string.
 */
public class StringReferences {

    private static volatile StringReferences instance;

    private Map<String, String> instanceMap = new ConcurrentHashMap<String, String>();

    private static StringReferences getCacheInstance() {
        if (instance == null) {
            synchronized (StringReferences.class) {
                if (instance == null) {
                    instance = new StringReferences();
                }
            }
        }
        assert instance != null;
        return instance;
    }

    /**
     * Returns the first-seen instance equal to the input, so equal strings share one object; null
     * returns null. Entries are never removed.
     */
    public static String get(String inputStr) {
        return getCacheInstance().getInternal(inputStr);
    }

    private String getInternal(String inputStr) {
        if (inputStr == null) {
            return null;
        }
        String strInstance = instanceMap.get(inputStr);
        if (strInstance == null) {
            // Re-checks under the lock so two threads adding the same string keep a single
            // instance.
            synchronized (this) {
                strInstance = instanceMap.get(inputStr);
                if (strInstance == null) {
                    strInstance = inputStr;
                    instanceMap.put(strInstance, strInstance);
                }
            }
        }
        assert strInstance != null;
        return strInstance;
    }

}
