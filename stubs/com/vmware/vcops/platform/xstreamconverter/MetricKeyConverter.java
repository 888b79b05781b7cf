// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.xstreamconverter;

import com.integrien.alive.common.adapter3.MetricKey;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.vmware.vcops.platform.common.MetricKeyReferences;

/**
 * Writes a MetricKey as its text (e.g. "cpu:1|usage") and reads it back as the shared instance.
 */
public class MetricKeyConverter extends AbstractSingleValueConverter {

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
        return MetricKey.class.equals(type);
    }

    @Override
    public String toString(Object obj) {
        return (obj == null) ? null : obj.toString();
    }

    @Override
    public Object fromString(String str) {
        return MetricKeyReferences.getMetricKey(str);
    }
}
