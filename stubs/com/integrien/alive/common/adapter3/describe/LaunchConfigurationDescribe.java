// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A link that launches an outside page, built from a URI template and its variables. */
public class LaunchConfigurationDescribe {

    private String key;
    private int nameKey;
    private String adapterKindExpression;
    private String resourceKindExpression;
    private String alertTypeExpression;
    private String alertSubtypeExpression;
    private String activeExpression;
    private String hostProtocol;
    private String uriTemplate;
    private List<UrlVariableDescribe> urlVariables;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public int getNameKey() { return nameKey; }
    public void setNameKey(int nameKey) { this.nameKey = nameKey; }
    public String getAdapterKindExpression() { return adapterKindExpression; }
    public void setAdapterKindExpression(String adapterKindExpression) { this.adapterKindExpression = adapterKindExpression; }
    public String getResourceKindExpression() { return resourceKindExpression; }
    public void setResourceKindExpression(String resourceKindExpression) { this.resourceKindExpression = resourceKindExpression; }
    public String getAlertTypeExpression() { return alertTypeExpression; }
    public void setAlertTypeExpression(String alertTypeExpression) { this.alertTypeExpression = alertTypeExpression; }
    public String getAlertSubtypeExpression() { return alertSubtypeExpression; }
    public void setAlertSubtypeExpression(String alertSubtypeExpression) { this.alertSubtypeExpression = alertSubtypeExpression; }
    public String getActiveExpression() { return activeExpression; }
    public void setActiveExpression(String activeExpression) { this.activeExpression = activeExpression; }
    public String getHostProtocol() { return hostProtocol; }
    public void setHostProtocol(String hostProtocol) { this.hostProtocol = hostProtocol; }
    public String getUriTemplate() { return uriTemplate; }
    public void setUriTemplate(String uriTemplate) { this.uriTemplate = uriTemplate; }
    public List<UrlVariableDescribe> getUrlVariables() { return urlVariables; }
    public void setUrlVariables(List<UrlVariableDescribe> urlVariables) { this.urlVariables = urlVariables; }
}
