// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Whether an overcommit threshold is a ratio or a percent. */
public enum OverCommitKindDescribe {
    RATIO, PERCENT
}
