package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.adapter3.MetricKey;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.vmware.vcops.platform.xstreamconverter.MetricKeyConverter;

import java.io.Serializable;

/**
 * One computed metric: the metric key it publishes and the formula that computes it, written as
 * {@code <ComputedMetric key="..." formula="..."/>} inside a ComputedMetrics namespace.
 */
@XStreamAlias("ComputedMetric")
public class ComputedMetric implements Serializable {

	private static final long serialVersionUID = 2764531095327158604L;

	/**
	 * The field name "key" is what the Namespace map of ComputedMetrics is keyed by.
	 */
	@XStreamAsAttribute
	@XStreamAlias("key")
	@XStreamConverter(MetricKeyConverter.class)
	private MetricKey key;

	@XStreamAsAttribute
	@XStreamAlias("formula")
	private String expression;

	public ComputedMetric() {
	}

	public ComputedMetric(MetricKey key, String expression) {
		this.key = key;
		this.expression = expression;
	}

	public MetricKey getKey() {
		return key;
	}

	public void setKey(MetricKey key) {
		this.key = key;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * The metric key alone counts, so ComputedMetrics can detect a key that is already used in
	 * another namespace, whatever its formula.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = (this == obj);
		if (!result && obj instanceof ComputedMetric) {
			ComputedMetric other = (ComputedMetric) obj;
			result = key != null && key.equals(other.key);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "ComputedMetric [key=" + key + ", expression=" + expression + "]";
	}
}
