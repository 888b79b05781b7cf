/*
 * Describes one problem event as a key, a fault score and an optional name key, with XStream
 * aliases naming the XML elements each field maps to. Events are compared only by key, ignoring
 * case, and hashCode and equals both follow this so the type works in hash-based collections.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * This class defines problem event keys
 */
@XStreamAlias("ProblemEventDescribe")
public class ProblemEvent implements Serializable{
private static final long serialVersionUID = -1L;
@XStreamAlias("Key")
    private String key = null;

    @XStreamAlias("FaultScore")
    private Integer faultScore = null;

    @XStreamAlias("NameKey")
    private Integer nameKey = null;

    // Constructor
    public ProblemEvent(String key, Integer score) {
        this.key = key;
        // The name key is not set here and stays null until setNameKey is called.
        this.faultScore = score;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the score
     */
    public Integer getFaultScore() {
        return faultScore;
    }

    /**
     * @param score
     *            the score to set
     */
    public void setFaultScore(Integer score) {
        this.faultScore = score;
    }

    /**
     * @return the nameKey
     */
    public Integer getNameKey() {
        return nameKey;
    }

    /**
     * @param nameKey
     *            the nameKey to set
     */
    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    @Override
    public int hashCode() {
        // Lowercasing keeps the hash consistent with equals, so "Disk" and "disk" land in the same
        // bucket.
        return key != null ? key.toLowerCase().hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = this == obj;
        if (!result && obj instanceof ProblemEvent) {
            ProblemEvent otherKey = (ProblemEvent) obj;
            // A null key matches no other event, even one whose key is also null; only the
            // identity check above makes such an event equal to itself.
            result = (key != null && key.equalsIgnoreCase(otherKey.key));
        }
        return result;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("key", key)
                                        .append("faultScore", faultScore)
                                        .append("nameKey", nameKey)
                .toString();
    }
}
