/*
 * Pairs a MetricKey with its integer metric id for XStream serialization. getMetricAttribute
 * returns the key's attribute, or null when no key is set.
 */
package com.vmware.statsplatform.persistence.resource;

import com.integrien.alive.common.adapter3.MetricKey;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.vmware.vcops.platform.xstreamconverter.MetricKeyConverter;

@XStreamAlias("MetricKeyData")
public class MetricKeyData {

	/**
	 * MetricKeyConverter sets how the key is written to XML, in place of XStream's default
	 * field-by-field form.
	 */
	@XStreamAlias("MetricKey")
	@XStreamConverter(MetricKeyConverter.class)
	MetricKey          metricKey;

	@XStreamAlias("MetricId")
	Integer            metricId;

	public MetricKey getMetricKey() {
		return metricKey;
	}

	public void setMetricKey(MetricKey metricKey) {
		this.metricKey = metricKey;
	}

	public Integer getMetricId() {
		return metricId;
	}

	public void setMetricId(Integer metricId) {
		this.metricId = metricId;
	}

	public String getMetricAttribute() {
		return metricKey != null ? metricKey.getAttribute() : null;
	}
}
