// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A struct kind: its base references, properties and references. */
public class StructKindDescribe {

    private String datatype;
    private List<BaseReferenceDescribe> baseReferenceCollection;
    private List<ConfigurationPropertyDescribe> configurationPropertyCollection;
    private List<ConfigurationPropertyListDescribe> configurationPropertyListCollection;
    private List<ConfigurationPropertySetDescribe> configurationPropertySetCollection;
    private List<ResourceReferenceDescribe> resourceReferenceCollection;
    private List<StructReferenceDescribe> structReferenceCollection;
    private List<StructReferenceListDescribe> structReferenceListCollection;
    private List<StructReferenceMapDescribe> structReferenceMapCollection;
    private List<StructReferenceSetDescribe> structReferenceSetCollection;

    public String getDatatype() { return datatype; }
    public void setDatatype(String datatype) { this.datatype = datatype; }
    public List<BaseReferenceDescribe> getBaseReferenceCollection() { return baseReferenceCollection; }
    public void setBaseReferenceCollection(List<BaseReferenceDescribe> baseReferenceCollection) { this.baseReferenceCollection = baseReferenceCollection; }
    public List<ConfigurationPropertyDescribe> getConfigurationPropertyCollection() { return configurationPropertyCollection; }
    public void setConfigurationPropertyCollection(List<ConfigurationPropertyDescribe> configurationPropertyCollection) { this.configurationPropertyCollection = configurationPropertyCollection; }
    public List<ConfigurationPropertyListDescribe> getConfigurationPropertyListCollection() { return configurationPropertyListCollection; }
    public void setConfigurationPropertyListCollection(List<ConfigurationPropertyListDescribe> configurationPropertyListCollection) { this.configurationPropertyListCollection = configurationPropertyListCollection; }
    public List<ConfigurationPropertySetDescribe> getConfigurationPropertySetCollection() { return configurationPropertySetCollection; }
    public void setConfigurationPropertySetCollection(List<ConfigurationPropertySetDescribe> configurationPropertySetCollection) { this.configurationPropertySetCollection = configurationPropertySetCollection; }
    public List<ResourceReferenceDescribe> getResourceReferenceCollection() { return resourceReferenceCollection; }
    public void setResourceReferenceCollection(List<ResourceReferenceDescribe> resourceReferenceCollection) { this.resourceReferenceCollection = resourceReferenceCollection; }
    public List<StructReferenceDescribe> getStructReferenceCollection() { return structReferenceCollection; }
    public void setStructReferenceCollection(List<StructReferenceDescribe> structReferenceCollection) { this.structReferenceCollection = structReferenceCollection; }
    public List<StructReferenceListDescribe> getStructReferenceListCollection() { return structReferenceListCollection; }
    public void setStructReferenceListCollection(List<StructReferenceListDescribe> structReferenceListCollection) { this.structReferenceListCollection = structReferenceListCollection; }
    public List<StructReferenceMapDescribe> getStructReferenceMapCollection() { return structReferenceMapCollection; }
    public void setStructReferenceMapCollection(List<StructReferenceMapDescribe> structReferenceMapCollection) { this.structReferenceMapCollection = structReferenceMapCollection; }
    public List<StructReferenceSetDescribe> getStructReferenceSetCollection() { return structReferenceSetCollection; }
    public void setStructReferenceSetCollection(List<StructReferenceSetDescribe> structReferenceSetCollection) { this.structReferenceSetCollection = structReferenceSetCollection; }
}
