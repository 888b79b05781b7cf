// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import org.w3c.dom.Element;

/** One metric value of a custom profile, kept as text. */
public class ProfileMetricValueDescribe {

    private String metricKey;
    private String value;

    public ProfileMetricValueDescribe() {
    }

    public ProfileMetricValueDescribe(String metricKey, String value) {
        this.metricKey = metricKey;
        this.value = value;
    }

    void writeTo(Element parent) {
        Element e = DescribeXml.child(parent, "MetricValue");
        DescribeXml.attr(e, "key", metricKey);
        DescribeXml.attr(e, "value", value);
    }

    public String getMetricKey() { return metricKey; }
    public String getValue() { return value; }
}
