// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

/** A unit of work run by a {@link ThreadPool}. */
public abstract class WorkItem implements Runnable {
}
