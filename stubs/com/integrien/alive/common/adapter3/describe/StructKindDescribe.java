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
    public List<BaseReferenceDescribe> getBaseReferenceCollection() { return baseReferenceCollection; }
    public List<ConfigurationPropertyDescribe> getConfigurationPropertyCollection() { return configurationPropertyCollection; }
    public List<ConfigurationPropertyListDescribe> getConfigurationPropertyListCollection() { return configurationPropertyListCollection; }
    public List<ConfigurationPropertySetDescribe> getConfigurationPropertySetCollection() { return configurationPropertySetCollection; }
    public List<ResourceReferenceDescribe> getResourceReferenceCollection() { return resourceReferenceCollection; }
    public List<StructReferenceDescribe> getStructReferenceCollection() { return structReferenceCollection; }
    public List<StructReferenceListDescribe> getStructReferenceListCollection() { return structReferenceListCollection; }
    public List<StructReferenceMapDescribe> getStructReferenceMapCollection() { return structReferenceMapCollection; }
    public List<StructReferenceSetDescribe> getStructReferenceSetCollection() { return structReferenceSetCollection; }
}
