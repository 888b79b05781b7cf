// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A resource kind with its identifiers, attribute groups, attributes, computed metrics and references. */
public class ResourceKindDescribe {

    private int type;
    private Integer subType;
    private String key;
    private Integer nameKey;
    private Boolean singleton;
    private Boolean unmovable;
    private List<String> credentialKinds;
    private Boolean credentialRequired;
    private Boolean showTag;
    private Boolean dynamic;
    private List<ResourceIdentifierDescribe> resourceIdentifiers;
    private List<ResourceGroupDescribe> resourceGroups;
    private List<ResourceAttributeDescribe> resourceAttributes;
    private ComputedMetricsDescribe computedMetrics;
    private PowerStateDescribe powerState;
    private String capacityModel;
    private String datatype;
    private List<ConfigurationPropertyDescribe> configurationPropertyCollection;
    private List<ConfigurationPropertyListDescribe> configurationPropertyListCollection;
    private List<ConfigurationPropertySetDescribe> configurationPropertySetCollection;
    private List<ResourceReferenceDescribe> resourceReferenceCollection;
    private List<StructReferenceDescribe> structReferenceCollection;
    private List<StructReferenceListDescribe> structReferenceListCollection;
    private List<StructReferenceMapDescribe> structReferenceMapCollection;
    private List<StructReferenceSetDescribe> structReferenceSetCollection;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public Integer getSubType() { return subType; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public Boolean isSingleton() { return singleton; }
    public Boolean isUnmovable() { return unmovable; }
    public List<String> getCredentialKinds() { return credentialKinds; }
    public void setCredentialKinds(List<String> credentialKinds) { this.credentialKinds = credentialKinds; }
    public Boolean isCredentialRequired() { return credentialRequired; }
    public Boolean getShowTag() { return showTag; }
    public Boolean getDynamic() { return dynamic; }
    public List<ResourceIdentifierDescribe> getResourceIdentifiers() { return resourceIdentifiers; }
    public List<ResourceGroupDescribe> getResourceGroups() { return resourceGroups; }
    public void setResourceGroups(List<ResourceGroupDescribe> resourceGroups) { this.resourceGroups = resourceGroups; }
    public List<ResourceAttributeDescribe> getResourceAttributes() { return resourceAttributes; }
    public ComputedMetricsDescribe getComputedMetrics() { return computedMetrics; }
    public PowerStateDescribe getPowerState() { return powerState; }
    public String getCapacityModel() { return capacityModel; }
    public String getDatatype() { return datatype; }
    public List<ConfigurationPropertyDescribe> getConfigurationPropertyCollection() { return configurationPropertyCollection; }
    public void setConfigurationPropertyCollection(List<ConfigurationPropertyDescribe> configurationPropertyCollection) { this.configurationPropertyCollection = configurationPropertyCollection; }
    public List<ConfigurationPropertyListDescribe> getConfigurationPropertyListCollection() { return configurationPropertyListCollection; }
    public List<ConfigurationPropertySetDescribe> getConfigurationPropertySetCollection() { return configurationPropertySetCollection; }
    public List<ResourceReferenceDescribe> getResourceReferenceCollection() { return resourceReferenceCollection; }
    public List<StructReferenceDescribe> getStructReferenceCollection() { return structReferenceCollection; }
    public List<StructReferenceListDescribe> getStructReferenceListCollection() { return structReferenceListCollection; }
    public List<StructReferenceMapDescribe> getStructReferenceMapCollection() { return structReferenceMapCollection; }
    public List<StructReferenceSetDescribe> getStructReferenceSetCollection() { return structReferenceSetCollection; }
}
