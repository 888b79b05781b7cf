/*
 * Keeps a map from metric keys to their data, plus a counter for handing out numeric key ids, and
 * is stored as XML through XStream. getNextKeyId raises and returns the counter. initFrom takes on
 * another instance's id and counter and merges in its entries. getXStream builds a mapper from
 * this class's annotations with the document-ID converter, while getXStreamObject fetches the
 * Spring bean named "metricXStream".
 */
package com.vmware.statsplatform.persistence.resource;

import com.integrien.alive.common.adapter3.MetricKey;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.HashMap;
import java.util.Map;

@XStreamAlias("MetricKeysData")
public class MetricKeysData extends AbstractSerializableData
{
    @XStreamAlias("MaxKeyId")
    Integer maxKeyId = 0;

    /**
     * Entries are written inline with no wrapping element, and on reading each value is keyed by
     * its own metricKey field.
     */
    @XStreamImplicit(keyFieldName = "metricKey")
    Map<MetricKey, MetricKeyData> metricKeys = new HashMap<MetricKey, MetricKeyData>();

    public MetricKeysData()
    {
        super();
    }

    public static XStream getXStream() {
        XStream xstream = new XStream(new StaxDriver());

        xstream.processAnnotations(MetricKeysData.class);
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    @Override
	public ObjectType getObjectType() {
		return ObjectType.ADAPTERMETRIC;
	}

    @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("metricXStream", XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
        // A non-MetricKeysData argument makes this cast throw ClassCastException.
        MetricKeysData that = (MetricKeysData)obj;
        setId(that.getId());
        this.maxKeyId = that.maxKeyId;
        // This merges rather than replaces: entries absent from that stay, and keys in both take
        // that's value.
        this.addMetricKeyData(that.metricKeys);
    }

    public Integer getNextKeyId() {
        // Increment then return, e.g. 4 becomes 5 and 5 is returned.
        maxKeyId = new Integer(maxKeyId + 1);
        return maxKeyId;
    }

    public MetricKeyData getMetricKeyData (final MetricKey metricKey) {
        return metricKeys.get(metricKey);
    }

    public Map<MetricKey, MetricKeyData> getMetricKeyData () {
        // Returns the live map, so callers' changes alter this object.
        return metricKeys;
    }

    public void addMetricKeyData (final MetricKey metricKey, final MetricKeyData mk) {
        metricKeys.put(metricKey, mk);
    }

    public void addMetricKeyData (final Map<MetricKey, MetricKeyData> metricKeys) {
        // A null map is ignored and leaves entries unchanged.
        if (metricKeys != null) {
            this.metricKeys.putAll(metricKeys);
        }
    }
}
