// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** An action kind and its methods. */
public class ActionKindDescribe {

    private String datatype;
    private String adapterEndpointExpression;
    private String resourceEndpointExpression;
    private List<MethodDescribe> methodCollection;

    public String getDatatype() { return datatype; }
    public void setDatatype(String datatype) { this.datatype = datatype; }
    public String getAdapterEndpointExpression() { return adapterEndpointExpression; }
    public void setAdapterEndpointExpression(String adapterEndpointExpression) { this.adapterEndpointExpression = adapterEndpointExpression; }
    public String getResourceEndpointExpression() { return resourceEndpointExpression; }
    public void setResourceEndpointExpression(String resourceEndpointExpression) { this.resourceEndpointExpression = resourceEndpointExpression; }
    public List<MethodDescribe> getMethodCollection() { return methodCollection; }
    public void setMethodCollection(List<MethodDescribe> methodCollection) { this.methodCollection = methodCollection; }
}
