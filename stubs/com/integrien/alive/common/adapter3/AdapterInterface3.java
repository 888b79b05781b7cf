// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.describe.AdapterDescribe;

/** What the upgrade code uses of a loaded adapter: its describe, and discarding it afterwards. */
public interface AdapterInterface3 {

    /** The adapter's describe (its adapter kind, resource kinds and the rest). */
    AdapterDescribe describe();

    /** Releases what the adapter holds. */
    void discard();
}
