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
    public String getAdapterEndpointExpression() { return adapterEndpointExpression; }
    public String getResourceEndpointExpression() { return resourceEndpointExpression; }
    public List<MethodDescribe> getMethodCollection() { return methodCollection; }
}
