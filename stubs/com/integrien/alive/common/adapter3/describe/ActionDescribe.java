// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** An action with the resource and action contexts it runs in. */
public class ActionDescribe {

    private String key;
    private String actionType;
    private String adapterEndpointExpression;
    private String resourceEndpointExpression;
    private Boolean hidden;
    private Boolean canRecommend;
    private List<ResourceContextDescribe> resourceContextCollection;
    private List<ActionContextDescribe> actionContextCollection;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getActionType() { return actionType; }
    public void setActionType(String actionType) { this.actionType = actionType; }
    public String getAdapterEndpointExpression() { return adapterEndpointExpression; }
    public void setAdapterEndpointExpression(String adapterEndpointExpression) { this.adapterEndpointExpression = adapterEndpointExpression; }
    public String getResourceEndpointExpression() { return resourceEndpointExpression; }
    public void setResourceEndpointExpression(String resourceEndpointExpression) { this.resourceEndpointExpression = resourceEndpointExpression; }
    public Boolean getHidden() { return hidden; }
    public void setHidden(Boolean hidden) { this.hidden = hidden; }
    public Boolean getCanRecommend() { return canRecommend; }
    public void setCanRecommend(Boolean canRecommend) { this.canRecommend = canRecommend; }
    public List<ResourceContextDescribe> getResourceContextCollection() { return resourceContextCollection; }
    public void setResourceContextCollection(List<ResourceContextDescribe> resourceContextCollection) { this.resourceContextCollection = resourceContextCollection; }
    public List<ActionContextDescribe> getActionContextCollection() { return actionContextCollection; }
    public void setActionContextCollection(List<ActionContextDescribe> actionContextCollection) { this.actionContextCollection = actionContextCollection; }
}
