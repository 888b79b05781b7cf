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
    public String getActionType() { return actionType; }
    public String getAdapterEndpointExpression() { return adapterEndpointExpression; }
    public String getResourceEndpointExpression() { return resourceEndpointExpression; }
    public Boolean getHidden() { return hidden; }
    public Boolean getCanRecommend() { return canRecommend; }
    public List<ResourceContextDescribe> getResourceContextCollection() { return resourceContextCollection; }
    public List<ActionContextDescribe> getActionContextCollection() { return actionContextCollection; }
}
