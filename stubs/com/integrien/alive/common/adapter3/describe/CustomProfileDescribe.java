// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;
import java.util.Set;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;

/** A custom profile: metric values of a resource kind, and the kinds it does not apply to. */
public class CustomProfileDescribe {

    /**
     * Holds a custom profile and writes it as a CustomProfile DOM element. makeXMLElement sets the
     * id, kinds, name and both flags as attributes, and adds Description only when it is not null.
     * It then appends each metric value and each not-applicable kind through their own writeTo
     * calls, skipping null collections.
     */
    private String id;
    private String adapterKind;
    private String resourceKind;
    private String name;
    private String description;
    private boolean systemProfile;
    private boolean enableInBasePolicy;
    private List<ProfileMetricValueDescribe> metricValues;
    private Set<ResourceKindReferenceDescribe> notApplicableResourceKinds;

    /** Builds this profile as a CustomProfile element of a new document. */
    public Element makeXMLElement() throws ParserConfigurationException {
        Element e = DescribeXml.newRoot("CustomProfile");
        DescribeXml.attr(e, "id", id);
        DescribeXml.attr(e, "adapterKind", adapterKind);
        DescribeXml.attr(e, "resourceKind", resourceKind);
        DescribeXml.attr(e, "name", name);
        DescribeXml.attr(e, "systemProfile", systemProfile);
        DescribeXml.attr(e, "enableInBasePolicy", enableInBasePolicy);
        DescribeXml.text(e, "Description", description);
        if (metricValues != null) {
            for (ProfileMetricValueDescribe metricValue : metricValues) {
                metricValue.writeTo(e);
            }
        }
        if (notApplicableResourceKinds != null) {
            for (ResourceKindReferenceDescribe kind : notApplicableResourceKinds) {
                kind.writeTo(e, "NotApplicableResourceKind");
            }
        }
        return e;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAdapterKind() { return adapterKind; }
    public void setAdapterKind(String adapterKind) { this.adapterKind = adapterKind; }
    public String getResourceKind() { return resourceKind; }
    public void setResourceKind(String resourceKind) { this.resourceKind = resourceKind; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isSystemProfile() { return systemProfile; }
    public void setSystemProfile(boolean systemProfile) { this.systemProfile = systemProfile; }
    public boolean isEnableInBasePolicy() { return enableInBasePolicy; }
    public void setEnableInBasePolicy(boolean enableInBasePolicy) { this.enableInBasePolicy = enableInBasePolicy; }
    public List<ProfileMetricValueDescribe> getMetricValues() { return metricValues; }
    public void setMetricValues(List<ProfileMetricValueDescribe> metricValues) { this.metricValues = metricValues; }
    public Set<ResourceKindReferenceDescribe> getNotApplicableResourceKind() { return notApplicableResourceKinds; }
    public void setNotApplicableResourceKinds(Set<ResourceKindReferenceDescribe> notApplicableResourceKinds) { this.notApplicableResourceKinds = notApplicableResourceKinds; }
}
