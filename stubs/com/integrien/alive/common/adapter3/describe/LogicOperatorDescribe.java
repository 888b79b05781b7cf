// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** How the conditions of a reclaimable or stress setting are joined. */
public enum LogicOperatorDescribe {
    OR, AND
}
