// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import org.w3c.dom.Element;

/** A symptom set, simple or composite, as it stands in an alert definition state. */
public abstract class AbstractSymptomSetDescribe {

    abstract void writeTo(Element parent);
}
