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
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public ResourceKindReferenceDescribe getResourceKindDescribe() { return resourceKindDescribe; }
    public void setResourceKindDescribe(ResourceKindReferenceDescribe resourceKindDescribe) { this.resourceKindDescribe = resourceKindDescribe; }
    public Boolean getAdapterComputed() { return adapterComputed; }
    public void setAdapterComputed(Boolean adapterComputed) { this.adapterComputed = adapterComputed; }
    public Boolean getPerDevice() { return perDevice; }
    public void setPerDevice(Boolean perDevice) { this.perDevice = perDevice; }
    public String getRecommendationId() { return recommendationId; }
    public void setRecommendationId(String recommendationId) { this.recommendationId = recommendationId; }
    public boolean isAutoGenerateProblemDefs() { return autoGenerateProblemDefs; }
    public void setAutoGenerateProblemDefs(boolean autoGenerateProblemDefs) { this.autoGenerateProblemDefs = autoGenerateProblemDefs; }
    public List<ProblemEventDescribe> getProblemEvents() { return problemEvents; }
    public void setProblemEvents(List<ProblemEventDescribe> problemEvents) { this.problemEvents = problemEvents; }
    public List<ClearEventDescribe> getClearEvents() { return clearEvents; }
    public void setClearEvents(List<ClearEventDescribe> clearEvents) { this.clearEvents = clearEvents; }
}
