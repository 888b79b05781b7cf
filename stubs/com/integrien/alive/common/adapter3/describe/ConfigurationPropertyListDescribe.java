// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A configuration property holding a list of values. */
public class ConfigurationPropertyListDescribe extends ConfigurationPropertyType {
}
