/*
 * Holds one datapoint of an alert violation: the metric, its resource and child resource, the
 * symptom, and flags such as KPI and trigger. XStream's @XStreamAlias annotations give each field
 * its XML element name. equals and hashCode both cover all eleven fields, so two instances are
 * interchangeable in hash-based collections only when every field matches. Beyond that the class
 * is plain bean state with accessors and no validation.
 */
package com.vmware.statsplatform.persistence.alert;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("ViolationDatapoint")
public class ViolationDatapoint implements Serializable {

	private static final long serialVersionUID = 587737056393976020L;

	@XStreamAlias("MetricName")
	private String metricName;

	@XStreamAlias("InfoText")
	private String infoText;

	@XStreamAlias("IsKpi")
	private boolean isKpi;

	@XStreamAlias("IsTrigger")
	private boolean isTrigger;

	/**
	 * Stored as a primitive int, so an instance that has never been set compares and hashes with
	 * the value 0.
	 */
	@XStreamAlias("CriticalityLevel")
	private int criticalLevelID;

	/**
	 * Unlike criticalLevelID, this is a boxed Integer, so it may stay null; EqualsBuilder treats
	 * two nulls as equal.
	 */
	@XStreamAlias("ViolationType")
	private Integer violationType;

	@XStreamAlias("Rank")
	private int rank;

	@XStreamAlias("ChildResourceID")
	private XDBDocumentID resourceByChildResourceId;

	@XStreamAlias("ResourceID")
	private XDBDocumentID resourceByResourceId;

	@XStreamAlias("SymptomID")
	private XDBDocumentID symptomID;

	@XStreamAlias("AttributeKeyID")
	private Integer attributeKeyID;

	/**
	 * Because this uses instanceof, a null argument returns false, and a subclass instance can
	 * compare equal when all eleven fields match. Primitive and object fields are compared in one
	 * chain, and the chain stops at the first difference.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof ViolationDatapoint)) {
			return false;
		}

		ViolationDatapoint o = (ViolationDatapoint) obj;

		return new EqualsBuilder().append(metricName, o.metricName)
				.append(infoText, o.infoText).append(isKpi, o.isKpi)
				.append(isTrigger, o.isTrigger)
				.append(criticalLevelID, o.criticalLevelID)
				.append(violationType, o.violationType).append(rank, o.rank)
				.append(resourceByChildResourceId, o.resourceByChildResourceId)
				.append(resourceByResourceId, o.resourceByResourceId)
				.append(symptomID, o.symptomID)
				.append(attributeKeyID, o.attributeKeyID).isEquals();
	}

	/**
	 * The two seeds must be odd for HashCodeBuilder. The fields appended here must stay the same
	 * set as in equals: equal objects then hash alike, and adding a field to only one method
	 * breaks that.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(99, 107).append(metricName).append(infoText)
				.append(isKpi).append(isTrigger).append(criticalLevelID)
				.append(violationType).append(rank)
				.append(resourceByChildResourceId).append(resourceByResourceId)
				.append(symptomID).append(attributeKeyID).toHashCode();
	}

	public String getMetricName() {
		return metricName;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	public String getInfoText() {
		return infoText;
	}

	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	public boolean isKpi() {
		return isKpi;
	}

	public void setKpi(boolean isKpi) {
		this.isKpi = isKpi;
	}

	public boolean isTrigger() {
		return isTrigger;
	}

	public void setTrigger(boolean isTrigger) {
		this.isTrigger = isTrigger;
	}

	public Integer getCriticalLevelID() {
		return criticalLevelID;
	}

	/**
	 * The Integer argument is unboxed into the int field, so passing null throws
	 * NullPointerException; the getter boxes the stored value again.
	 */
	public void setCriticalLevelID(Integer criticalLevelID) {
		this.criticalLevelID = criticalLevelID;
	}

	public Integer getViolationType() {
		return violationType;
	}

	public void setViolationType(Integer violationType) {
		this.violationType = violationType;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public XDBDocumentID getResourceByChildResourceId() {
		return resourceByChildResourceId;
	}

	public void setResourceByChildResourceId(
			XDBDocumentID resourceByChildResourceId) {
		this.resourceByChildResourceId = resourceByChildResourceId;
	}

	public XDBDocumentID getResourceByResourceId() {
		return resourceByResourceId;
	}

	public void setResourceByResourceId(XDBDocumentID resourceByResourceId) {
		this.resourceByResourceId = resourceByResourceId;
	}

	public XDBDocumentID getSymptomID() {
		return symptomID;
	}

	public void setSymptomID(XDBDocumentID symptomID) {
		this.symptomID = symptomID;
	}

	public Integer getAttributeKeyID() {
		return attributeKeyID;
	}

	public void setAttributeKeyID(Integer attributeKeyID) {
		this.attributeKeyID = attributeKeyID;
	}
}
