// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Which capacity the time remaining is computed against. */
public enum CapacityDeterminationDescribe {
    TOTAL, USABLE
}
