/*
 * Describes one fault state read from XML under the FaultStateDescribe alias: a key, two flags,
 * sets of problem and clear events, a resource kind, a name key and a recommendation id. Identity
 * rests on the key alone, compared without regard to case, so Faults whose keys differ only in
 * case collapse into one entry in hash sets and maps. update copies every field except the key
 * from another Fault, so a stored entry keeps its identity while taking on new content.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

@XStreamAlias("FaultStateDescribe")
public class Fault implements Serializable
{
    private static final long serialVersionUID = -1L;

    @XStreamAlias("Key")
    private String key = null;

    @XStreamAlias("AdapterComputed")
    private Boolean adapterComputed = false;

    @XStreamAlias("PerDevice")
    private Boolean perDevice = false;

    /**
     * Implicit collection: each ProblemEventDescribe element becomes one entry of the set, with no
     * wrapping element around them; ClearEventDescribe below works the same way.
     */
    @XStreamImplicit(itemFieldName = "ProblemEventDescribe")
    private Set<ProblemEvent> problemEvents;

    @XStreamImplicit(itemFieldName = "ClearEventDescribe")
    private Set<ClearEvent> clearEvents;

    @XStreamAlias("ResourceKind")
    private ResourceKindKey resourceKind = null;

    @XStreamAlias("NameKey")
    private Integer nameKey = null;

    @XStreamAlias("RecommendationId")
    private String recommendationId = null;

    public String getKey()
    {
        return this.key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public Boolean getAdapterComputed()
    {
        return this.adapterComputed;
    }

    public void setAdapterComputed(Boolean adapterComputed)
    {
        this.adapterComputed = adapterComputed;
    }

    public Boolean getPerDevice()
    {
        return this.perDevice;
    }

    public void setPerDevice(Boolean perDevice)
    {
        this.perDevice = perDevice;
    }

    public Set<ProblemEvent> getProblemEvents()
    {
        return this.problemEvents;
    }

    public void setProblemEvents(Set<ProblemEvent> problemEvents)
    {
        this.problemEvents = problemEvents;
    }

    public Set<ClearEvent> getClearEvents()
    {
        return this.clearEvents;
    }

    public void setClearEvents(Set<ClearEvent> clearEvents)
    {
        this.clearEvents = clearEvents;
    }

    public ResourceKindKey getResourceKind()
    {
        return this.resourceKind;
    }

    public void setResourceKind(ResourceKindKey resourceKind)
    {
        this.resourceKind = resourceKind;
    }

    public Integer getNameKey()
    {
        return this.nameKey;
    }

    public void setNameKey(Integer nameKey)
    {
        this.nameKey = nameKey;
    }

    public String getRecommendationId()
    {
        return this.recommendationId;
    }

    public void setRecommendationId(String recommendationId)
    {
        this.recommendationId = recommendationId;
    }

    /**
     * A null argument leaves this object untouched. The key is deliberately not copied, since it
     * is what equals and hashCode depend on. The event sets are taken by reference, so later
     * changes to the source's sets are visible here.
     */
    public void update(Fault fault)
    {
        if (fault == null)
        {
            return;
        }
        this.adapterComputed = fault.getAdapterComputed();
        this.perDevice = fault.getPerDevice();
        this.problemEvents = fault.getProblemEvents();
        this.clearEvents = fault.getClearEvents();
        this.resourceKind = fault.getResourceKind();
        this.recommendationId = fault.recommendationId;
        this.nameKey = fault.nameKey;
    }

    @Override
    public int hashCode()
    {
        // Lowercases the key so the hash agrees with equalsIgnoreCase, for example "Disk" and
        // "DISK" hash alike; a null key hashes to 0.
        return (this.key != null) ? this.key.toLowerCase().hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The same reference is always equal to itself, even with a null key; otherwise two Faults
        // whose keys are both null are unequal.
        boolean result = this == obj;
        if (!result && obj instanceof Fault)
        {
            Fault other = (Fault)obj;
            result = (this.key != null && this.key.equalsIgnoreCase(other.key));
        }
        return result;
    }

    @Override
    public String toString()
    {
        // Includes every field, the full event sets among them, so the output grows with the
        // number of events.
        return new ToStringBuilder(this).append("key", this.key).append("adapterComputed", this.adapterComputed).append("perDevice",
                this.perDevice).append("problemEvents", this.problemEvents).append("clearEvents", this.clearEvents).append(
                "resourceKind", this.resourceKind).append("nameKey", this.nameKey).append("recommendationId", this.recommendationId).toString();
    }
}
