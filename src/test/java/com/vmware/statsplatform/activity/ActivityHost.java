package com.vmware.statsplatform.activity;

import com.vmware.statsplatform.activity.api.ActivityExecutionArguments;
import com.vmware.statsplatform.activity.api.ActivityExecutionContext;
import com.vmware.statsplatform.activity.api.ActivityPhase;
import com.vmware.statsplatform.activity.impl.v2.ActivityServiceImpl;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The wired activityService as StartExample starts it, and helpers to build activities.
 */
public final class ActivityHost {

    private ActivityHost() {
    }

    /** A phase body: returns the next phase id, or null when the activity is done. */
    public interface Body {
        String run(ActivityExecutionContext context) throws Exception;
    }

    public static synchronized ActivityServiceImpl start() {
        StartExample.start();
        return SpringService.getInstance().getBean("activityService", ActivityServiceImpl.class);
    }

    /** A phase that is never retried. */
    public static ActivityPhase phase(String id, Body body) {
        return phase(id, -1, body);
    }

    /** A phase run again retryDelay seconds after it failed; a negative delay never retries. */
    public static ActivityPhase phase(final String id, final long retryDelay, final Body body) {
        return new ActivityPhase() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String execute(ActivityExecutionContext context) throws Exception {
                return body.run(context);
            }

            @Override
            public boolean shouldRetry(ActivityExecutionContext context, int retryCount, Exception exception) {
                return retryDelay >= 0;
            }

            @Override
            public long getRetryDelay(ActivityExecutionContext context, int retryCount, Exception exception) {
                return retryDelay;
            }
        };
    }

    public static ActivityExecutionArguments args(String name, Serializable value) {
        Map<String, Serializable> map = new HashMap<String, Serializable>();
        map.put(name, value);
        return new ActivityExecutionArguments(map);
    }

    public static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }
}
