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
    public int getNameKey() { return nameKey; }
    public String getAdapterKindExpression() { return adapterKindExpression; }
    public String getResourceKindExpression() { return resourceKindExpression; }
    public String getAlertTypeExpression() { return alertTypeExpression; }
    public String getAlertSubtypeExpression() { return alertSubtypeExpression; }
    public String getActiveExpression() { return activeExpression; }
    public String getHostProtocol() { return hostProtocol; }
    public String getUriTemplate() { return uriTemplate; }
    public List<UrlVariableDescribe> getUrlVariables() { return urlVariables; }
}
