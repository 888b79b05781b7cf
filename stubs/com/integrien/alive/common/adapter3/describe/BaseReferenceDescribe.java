// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** The struct kind another struct kind is based on. */
public class BaseReferenceDescribe {

    private String datatype;

    public String getDatatype() { return datatype; }
}
