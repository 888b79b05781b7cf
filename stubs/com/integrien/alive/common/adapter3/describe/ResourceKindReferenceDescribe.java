// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Objects;
import org.w3c.dom.Element;

/** A reference to a resource kind of an adapter kind; equal when both keys are equal. */
public class ResourceKindReferenceDescribe {

    private String adapterKind;
    private String resourceKind;

    public ResourceKindReferenceDescribe() {
    }

    public ResourceKindReferenceDescribe(String adapterKind, String resourceKind) {
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourceKindReferenceDescribe)) {
            return false;
        }
        ResourceKindReferenceDescribe other = (ResourceKindReferenceDescribe) o;
        return Objects.equals(adapterKind, other.adapterKind) && Objects.equals(resourceKind, other.resourceKind);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adapterKind, resourceKind);
    }

    void writeTo(Element parent, String name) {
        Element e = DescribeXml.child(parent, name);
        DescribeXml.attr(e, "adapterKind", adapterKind);
        DescribeXml.attr(e, "resourceKind", resourceKind);
    }

    public String getAdapterKind() { return adapterKind; }
    public String getResourceKind() { return resourceKind; }
}
