// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import org.w3c.dom.Element;

/** What an alert state affects, for example a badge. */
public class ProblemImpactDescribe {

    private String type;
    private String key;

    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "Impact");
        DescribeXml.attr(e, "type", type);
        DescribeXml.attr(e, "key", key);
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
