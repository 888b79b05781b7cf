// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A custom profile entry of a policy package. */
public class PolicyCustomProfileDescribe extends PolicyPackageEntryDescribe {
}
