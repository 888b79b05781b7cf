package com.vmware.statsplatform.persistence.alert;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * XStream aliases set the element names used in XML. Renaming them changes the XML produced and
 * read.
 */
@XStreamAlias("ContributingAlarmData")
public class ContributingAlarmData implements Serializable {
    private static final long serialVersionUID = -787382195794149633L;

    @XStreamAlias("AlarmID")
    private XDBDocumentID alarmID;

    @XStreamAlias("ResourceID")
    private int resourceId;

    @XStreamAlias("SymptomDefIDs")
    @JsonDeserialize(using = DenseStringListJsonDeserializer.class)
    private List<String> symptomDefIds;

    @XStreamAlias("SymptomID")
    private XDBDocumentID symptomID;

    @XStreamAlias("Probability")
    private double probability;

    @XStreamAlias("PredictionTimeUTC")
    private long predictionTimeUTC;

    @XStreamAlias("IsTrigger")
    private boolean isTrigger;

	public ContributingAlarmData() {
	}

    /**
     * Computes a hash for this object to be used when placed in hashed
     * collections.
     * 
     * @return The hash.
     */
    @Override
    public int hashCode() {
        // The seeds are odd and non-zero, as HashCodeBuilder requires. The fields must match those
        // in equals, so symptomDefIds is left out of both.
        return new HashCodeBuilder(39, 45).append(this.alarmID)
                .append(this.resourceId).append(this.symptomID)
                .append(this.probability).append(this.predictionTimeUTC)
                .append(this.isTrigger).toHashCode();
    }

    /**
     * Determine whether another object is equivalent to this object instance.
     * 
     * @param other
     *            the other object to check for equality
     * @return True when the other objects are equal, else false.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ContributingAlarmData)) {
            return false;
        }
        ContributingAlarmData o = (ContributingAlarmData) other;
        // Two objects that differ only in symptomDefIds count as equal. In a HashSet only one of
        // them is kept.
        return new EqualsBuilder().append(this.alarmID, o.alarmID)
                .append(this.resourceId, o.resourceId)
                .append(this.symptomID, o.symptomID)
                .append(this.probability, o.probability)
                .append(this.predictionTimeUTC, o.predictionTimeUTC)
                .append(this.isTrigger, o.isTrigger).isEquals();
    }


    /**
     * @return the alarmID
     */
    public XDBDocumentID getAlarmID() {
        return this.alarmID;
    }

    /**
     * @param alarmID
     *            the alarmID to set
     */
    public void setAlarmID(XDBDocumentID alarmID) {
        this.alarmID = alarmID;
    }

    /**
     * @return the resourceId
     */
    public int getResourceId() {
        return this.resourceId;
    }

    /**
     * @param resourceId
     *            the resourceId to set
     */
    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * @return the symptomID
     */
    public XDBDocumentID getSymptomID() {
        return this.symptomID;
    }

    /**
     * @param symptomID
     *            the symptomID to set
     */
    public void setSymptomID(XDBDocumentID symptomID) {
        this.symptomID = symptomID;
    }

    /**
     * @return the probability
     */
    public double getProbability() {
        return this.probability;
    }

    /**
     * @param probability
     *            the probability to set
     */
    public void setProbability(double probability) {
        this.probability = probability;
    }

    /**
     * @return the predictionTimeUTC
     */
    public long getPredictionTimeUTC() {
        return this.predictionTimeUTC;
    }

    /**
     * @param predictionTimeUTC
     *            the predictionTimeUTC to set
     */
    public void setPredictionTimeUTC(long predictionTimeUTC) {
        this.predictionTimeUTC = predictionTimeUTC;
    }

    /**
     * @return the isTrigger
     */
    public boolean isTrigger() {
        return this.isTrigger;
    }

    /**
     * @param isTrigger
     *            the isTrigger to set
     */
    public void setTrigger(boolean isTrigger) {
        this.isTrigger = isTrigger;
    }

    public List<String> getSymptomDefIds() {
        return this.symptomDefIds;
    }

    public void setSymptomDefIds(List<String> symptomDefIds) {
        this.symptomDefIds = symptomDefIds;
    }

    @Override
    public String toString() {
        // Shows only the alarm id. Other fields are left out.
        return "ContributingAlarmData [alarmID=" + this.alarmID + "]";
    }

}
