// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A fault of a resource kind with the events that raise and clear it. */
public class FaultStateDescribe {

    private String key;
    private Integer nameKey;
    private ResourceKindReferenceDescribe resourceKindDescribe;
    private Boolean adapterComputed;
    private Boolean perDevice;
    private String recommendationId;
    private boolean autoGenerateProblemDefs;
    private List<ProblemEventDescribe> problemEvents;
    private List<ClearEventDescribe> clearEvents;

    public String getKey() { return key; }
    public Integer getNameKey() { return nameKey; }
    public ResourceKindReferenceDescribe getResourceKindDescribe() { return resourceKindDescribe; }
    public Boolean getAdapterComputed() { return adapterComputed; }
    public Boolean getPerDevice() { return perDevice; }
    public String getRecommendationId() { return recommendationId; }
    public boolean isAutoGenerateProblemDefs() { return autoGenerateProblemDefs; }
    public List<ProblemEventDescribe> getProblemEvents() { return problemEvents; }
    public List<ClearEventDescribe> getClearEvents() { return clearEvents; }
}
