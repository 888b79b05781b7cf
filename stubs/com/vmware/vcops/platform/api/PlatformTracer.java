// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Times one named operation; child tracers of sub-operations are added to it.
 * {@link #execTime} holds the milliseconds between construction and {@link #end()}.
 */
public class PlatformTracer implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String name;

    public final long startTime;

    public long execTime = -1;

    public final List<PlatformTracer> children = new ArrayList<PlatformTracer>();

    public PlatformTracer(String name) {
        this.name = name;
        this.startTime = System.currentTimeMillis();
    }

    /** Adds the tracer of a sub-operation; null is ignored. */
    public void add(PlatformTracer child) {
        if (child != null && child != this) {
            synchronized (children) {
                children.add(child);
            }
        }
    }

    /** Stops the clock (a second call keeps the first time) and returns this tracer. */
    public PlatformTracer end() {
        if (execTime < 0) {
            execTime = System.currentTimeMillis() - startTime;
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, 0);
        return sb.toString();
    }

    private void append(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(name).append(": ").append(execTime).append(" ms\n");
        synchronized (children) {
            for (PlatformTracer child : children) {
                child.append(sb, depth + 1);
            }
        }
    }
}
