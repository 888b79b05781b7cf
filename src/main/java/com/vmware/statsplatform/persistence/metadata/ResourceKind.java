package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Represents a Resource Kind defined in metadata (and xml). 
 * Used to represent the concept of kinds of resources monitored, 
 * such as VMs, hosts etc.
 */
@XStreamAlias("ResourceKindDescribe")
public class ResourceKind implements Serializable {
	
	/**
	 * Changing this value makes instances written earlier with Java serialization unreadable.
	 */
	private static final long serialVersionUID = -7675839677801740015L;
	
	//represents the aliasing to be used in xml for serialization and deserialization 
	@XStreamAlias("ResourceKindType")
	private CommonConstants.ResourceKindType type = null;

    @XStreamAlias("ResourceKindSubType")
    private CommonConstants.ResourceKindSubtype subType = null;
    
	@XStreamAlias("Key")
	private String key = null;
	
	@XStreamAlias("NameKey")
	private Integer nameKey = null;
	
	@XStreamAlias("Datatype")
	private String datatype = null;

	/**
	 * Implicit collection: each CredentialKind element sits directly inside the kind, with no
	 * wrapper element. The list may be null, which isCredentialRequired treats as no credential
	 * kinds.
	 */
	@XStreamImplicit(itemFieldName = "CredentialKind")
	private List<String> credentialKinds;
	
	@XStreamAlias("CredentialRequired")
	private Boolean credentialRequired;
	
	@XStreamAlias("IsShowTag")
	private Boolean showTag = false;
	
	@XStreamAlias("IsDynamic")
	private Boolean dynamic = null;
	
	@XStreamAlias("DtEnabled")
	private Boolean dtEnabled;
	
	@XStreamAlias("EarlyWarningAlertEnabled")
	private Boolean earlyWarningAlertEnabled;

    @XStreamAlias("IsSingleton")
    private Boolean isSingleton;
    
    @XStreamAlias("IsUnmovable")
    private Boolean isUnmovable;

    @XStreamImplicit(itemFieldName = "ResourceIdentifierDescribe")
    private List<ResourceKindIdentifier> resourceIdentifiers;

    @XStreamImplicit(itemFieldName = "ResourceGroupDescribe")
    private List<ResourceKindAttrGroup> resourceGroups;
        
    @XStreamImplicit(itemFieldName = "ResourceAttributeDescribe")
    private List<ResourceKindAttribute> resourceAttributes;

    @XStreamAlias("ComputedMetrics")
    private ComputedMetrics computedMetrics;

    @XStreamAlias("PowerState")
    private PowerState powerState;

    @XStreamImplicit(itemFieldName = "ConfigurationPropertyDescribe")
    private List<ConfigurationProperty> configurationPropertyCollection = new ArrayList<ConfigurationProperty>();

    @XStreamImplicit(itemFieldName = "ConfigurationPropertyListDescribe")
    private List<ConfigurationPropertyList> configurationPropertyListCollection = new ArrayList<ConfigurationPropertyList>();

    @XStreamImplicit(itemFieldName = "ConfigurationPropertySetDescribe")
    private List<ConfigurationPropertySet> configurationPropertySetCollection = new ArrayList<ConfigurationPropertySet>(); 

    @XStreamImplicit(itemFieldName = "ResourceReferenceDescribe")
    private List<ResourceReference> resourceReferenceCollection = new ArrayList<ResourceReference>();

    @XStreamImplicit(itemFieldName = "StructReferenceDescribe")
    private List<StructReference> structReferenceCollection = new ArrayList<StructReference>();

    @XStreamImplicit(itemFieldName = "StructReferenceListDescribe")
    private List<StructReferenceList> structReferenceListCollection = new ArrayList<StructReferenceList>();

    @XStreamImplicit(itemFieldName = "StructReferenceSetDescribe")
    private List<StructReferenceSet> structReferenceSetCollection = new ArrayList<StructReferenceSet>();

    @XStreamImplicit(itemFieldName = "StructReferenceMapDescribe")
    private List<StructReferenceMap> structReferenceMapCollection = new ArrayList<StructReferenceMap>();

    
    @XStreamAlias("DefaultAttributePackageId")
    private XDBDocumentID defaultAttributePackageId;
    
    @XStreamAlias("DefaultSMPackageId")
    private XDBDocumentID defaultSMPackageId;
    
    @XStreamAlias("CapacityModel")
    private String capacityModel = null;       
 
    /**
     * Default constructor.
     */
    public ResourceKind() {    	
    }
    
    /**
     * Constructor
     * @param key
     * 
     */
    public ResourceKind(String key) {
    	// Only the key is set, and every other field keeps its declared default.
    	this.key = key;
    }

	/**
	 * @return the credentialKinds
	 */
	public List<String> getCredentialKinds() {
		// Returns the stored list itself, not a copy, so changes made through it alter this kind.
		return credentialKinds;
	}

	/**
	 * @return true if credential kinds are defined and credentialRequired is not explicitly false
	 */
	public boolean isCredentialRequired() {
		// Credentials are required only when at least one credential kind is listed, and the flag
		// can then only turn the requirement off. A null or empty list gives false even when the
		// flag is TRUE. One kind with the flag unset gives true, and one kind with the flag FALSE
		// gives false.
		return (this.credentialKinds!=null && !this.credentialKinds.isEmpty() && (this.credentialRequired==null || this.credentialRequired.booleanValue()));
	}
	
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the nameKey
	 */
	public Integer getNameKey() {
		return nameKey;
	}

	/**
	 * @return the datatype
	 */
	public String getDatatype() {
		return datatype;
	}

	/**
	 * @return the resourceAttributes
	 */
	public List<ResourceKindAttribute> getResourceAttributes() {
		return resourceAttributes;
	}

	/**
	 * @return the computedMetrics
	 */
	public ComputedMetrics getComputedMetrics() {
		return computedMetrics;
	}

	/**
	 * @return the powerState
	 */
	public PowerState getPowerState() {
		return powerState;
	}
		/**
	 * @return the resourceGroups
	 */
	public List<ResourceKindAttrGroup> getResourceGroups() {
		return resourceGroups;
	}

	
	/**
	 * @return the resourceIdentifiers
	 */
	public List<ResourceKindIdentifier> getResourceIdentifiers() {
		return resourceIdentifiers;
	}

	/**
	 * Returns the live list, so adding to it adds to this kind.
	 */
	public List<ConfigurationProperty> getConfigurationPropertyCollection() {
		return configurationPropertyCollection;
	}

	public List<ConfigurationPropertyList> getConfigurationPropertyListCollection() {
		return configurationPropertyListCollection;
	}

	public List<ConfigurationPropertySet> getConfigurationPropertySetCollection() {
		return configurationPropertySetCollection;
	}

	public List<ResourceReference> getResourceReferenceCollection() {
		return resourceReferenceCollection;
	}

	public List<StructReference> getStructReferenceCollection() {
		return structReferenceCollection;
	}

	public List<StructReferenceList> getStructReferenceListCollection() {
		return structReferenceListCollection;
	}

	public List<StructReferenceSet> getStructReferenceSetCollection() {
		return structReferenceSetCollection;
	}

	public List<StructReferenceMap> getStructReferenceMapCollection() {
		return structReferenceMapCollection;
	}
	

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @param nameKey the nameKey to set
	 */
	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	/**
	 * @param datatype the datatype to set
	 */
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	

	/**
	 * @param resourceIdentifiers the resourceIdentifiers to set
	 */
	public void setResourceIdentifiers(
			List<ResourceKindIdentifier> resourceIdentifiers) {
		this.resourceIdentifiers = resourceIdentifiers;
	}

	/**
	 * @param resourceAttributes the resourceAttributes to set
	 */
	public void setResourceAttributes(
			List<ResourceKindAttribute> resourceAttributes) {
		this.resourceAttributes = resourceAttributes;
	}

	public void addChildAttribute(ResourceKindAttribute resourceAttribute) {
		if (resourceAttribute != null) {
			if (this.resourceAttributes == null) {
				// The list is created on first add so callers need not check it first, and a null
				// argument is ignored. No duplicate check is made, so an attribute whose key
				// differs only in case from one already present is still appended.
				this.resourceAttributes = new ArrayList<ResourceKindAttribute>();
			}
			this.resourceAttributes.add(resourceAttribute);
		}
	}
	
	
	public void setComputedMetrics(ComputedMetrics computedMetrics) {
		this.computedMetrics = computedMetrics;
	}

	/**
	 * @param powerState the powerState to set
	 */
	public void setPowerState(PowerState powerState) {
		this.powerState = powerState;
	}

	/**
	 * @param resourceGroups the resourceGroups to set
	 */
	public void setResourceGroups(List<ResourceKindAttrGroup> resourceGroups) {
		this.resourceGroups = resourceGroups;
	}

	public void addChildGroup(ResourceKindAttrGroup resourceGroup) {
		if (resourceGroup != null) {
			if (this.resourceGroups ==null) {
				// Same lazy creation and null handling as addChildAttribute. Groups are appended
				// in call order with no duplicate check.
				this.resourceGroups = new ArrayList<ResourceKindAttrGroup>();
			}
			this.resourceGroups.add(resourceGroup);
		}
	}

	/**
	 * @param credentialKinds
	 */
	public void setCredentialKinds(List<String> credentialKinds) {
		this.credentialKinds = credentialKinds;
	}	
	
	
	/**
	 * @param credentialRequired the credentialRequired to set
	 */
	public void setCredentialRequired(Boolean credentialRequired) {
		this.credentialRequired = credentialRequired;
	}

	/**
	 * @param configurationPropertyCollection the configurationPropertyCollection to set
	 */
	public void setConfigurationPropertyCollection(
			List<ConfigurationProperty> configurationPropertyCollection) {
		this.configurationPropertyCollection = configurationPropertyCollection;
	}

	/**
	 * @param configurationPropertyListCollection the configurationPropertyListCollection to set
	 */
	public void setConfigurationPropertyListCollection(
			List<ConfigurationPropertyList> configurationPropertyListCollection) {
		this.configurationPropertyListCollection = configurationPropertyListCollection;
	}

	/**
	 * @param configurationPropertySetCollection the configurationPropertySetCollection to set
	 */
	public void setConfigurationPropertySetCollection(
			List<ConfigurationPropertySet> configurationPropertySetCollection) {
		this.configurationPropertySetCollection = configurationPropertySetCollection;
	}

	/**
	 * @param resourceReferenceCollection the resourceReferenceCollection to set
	 */
	public void setResourceReferenceCollection(
			List<ResourceReference> resourceReferenceCollection) {
		this.resourceReferenceCollection = resourceReferenceCollection;
	}

	/**
	 * @param structReferenceCollection the structReferenceCollection to set
	 */
	public void setStructReferenceCollection(
			List<StructReference> structReferenceCollection) {
		this.structReferenceCollection = structReferenceCollection;
	}

	/**
	 * @param structReferenceListCollection the structReferenceListCollection to set
	 */
	public void setStructReferenceListCollection(
			List<StructReferenceList> structReferenceListCollection) {
		this.structReferenceListCollection = structReferenceListCollection;
	}

	/**
	 * @param structReferenceSetCollection the structReferenceSetCollection to set
	 */
	public void setStructReferenceSetCollection(
			List<StructReferenceSet> structReferenceSetCollection) {
		this.structReferenceSetCollection = structReferenceSetCollection;
	}

	/**
	 * @param structReferenceMapCollection the structReferenceMapCollection to set
	 */
	public void setStructReferenceMapCollection(
			List<StructReferenceMap> structReferenceMapCollection) {
		this.structReferenceMapCollection = structReferenceMapCollection;
	}
	
	  /*
	   * hashCode Method.
	   * Identifies a ResourceKind uniquely. Uses key as the identifier for comparison.
	   */
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
		// Lower-cases the key so that keys equal under equalsIgnoreCase also hash alike, as
		// HashMap and HashSet require. For example, "HostSystem" and "hostsystem" land in the same
		// bucket. A null key hashes to 0.
		return (key != null?key.toLowerCase().hashCode():0);
	}

	/*
     * equals Method.
     * Identifies a ResourceKind uniquely. Uses key as the identifier for comparison.
     * part of the methods that are needed for maps 
     */
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
    	boolean result = (this == obj);
    	if (!result && obj instanceof ResourceKind) {
    		ResourceKind tmpRK = (ResourceKind)obj;
    		// Identity is by key only, ignoring case and every other field. A kind with a null key
    		// equals only itself, so two distinct kinds whose keys are both null are unequal.
    		result = (this.key != null && this.key.equalsIgnoreCase(tmpRK.key));
    	}
    	return result;
    }
    
    
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Prints only the key, which is also the only field equals and hashCode compare.
		return new ToStringBuilder(this).append("key", key).toString();
	}

	/**
	 * @return the showTag
	 */
	public Boolean getShowTag() {
		return showTag;
	}

	/**
	 * @param showTag the showTag to set
	 */
	public void setShowTag(Boolean showTag) {
		this.showTag = showTag;
	}

	/**
	 * @return the subType
	 */
	public CommonConstants.ResourceKindSubtype getSubType() {
		return subType;
	}

	/**
	 * @param subType the subType to set
	 */
	public void setSubType(CommonConstants.ResourceKindSubtype subType) {
		this.subType = subType;
	}

	/**
	 * @return the type
	 */
	public CommonConstants.ResourceKindType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(CommonConstants.ResourceKindType type) {
		this.type = type;
	}

	public Boolean getDynamic() {
		return dynamic;
	}

	public void setDynamic(Boolean dynamic) {
		this.dynamic = dynamic;
	}

	/**
	 * @return the dtEnabled
	 */
	public Boolean isDtEnabled() {
		// Returns null when the flag was never set, and unboxing that in a condition throws
		// NullPointerException. The same holds for isEarlyWarningAlertEnabled, isSingleton,
		// isUnmovable and getDynamic.
		return dtEnabled;
	}

	/**
	 * @param dtEnabled the dtEnabled to set
	 */
	public void setDtEnabled(Boolean dtEnabled) {
		this.dtEnabled = dtEnabled;
	}

	/**
	 * @return the earlyWarningAlertEnabled
	 */
	public Boolean isEarlyWarningAlertEnabled() {
		return earlyWarningAlertEnabled;
	}

	/**
	 * @param earlyWarningAlertEnabled the earlyWarningAlertEnabled to set
	 */
	public void setEarlyWarningAlertEnabled(Boolean earlyWarningAlertEnabled) {
		this.earlyWarningAlertEnabled = earlyWarningAlertEnabled;
	}
	

	/**
	 * @return the defaultAttributePackageId
	 */
	public XDBDocumentID getDefaultAttributePackageId() {
		return defaultAttributePackageId;
	}

	/**
	 * @param defaultAttributePackageId the defaultAttributePackageId to set
	 */
	public void setDefaultAttributePackageId(XDBDocumentID defaultAttributePackageId) {
		this.defaultAttributePackageId = defaultAttributePackageId;
	}

	/**
	 * @return the defaultSMPackageId
	 */
	public XDBDocumentID getDefaultSMPackageId() {
		return defaultSMPackageId;
	}

	/**
	 * @param defaultSMPackageId the defaultSMPackageId to set
	 */
	public void setDefaultSMPackageId(XDBDocumentID defaultSMPackageId) {
		this.defaultSMPackageId = defaultSMPackageId;
	}
	

	/**
	 * @return the capacityModel
	 */
	public String getCapacityModel() {
		return capacityModel;
	}

	/**
	 * @param capacityModel the capacityModel to set
	 */
	public void setCapacityModel(String capacityModel) {
		this.capacityModel = capacityModel;
	}
	
	/**
	 * @return the isSingleton
	 */
	public Boolean isSingleton() {
		return isSingleton;
	}	

	/**
	 * @param isSingleton the isSingleton to set
	 */
	public void setSingleton(Boolean isSingleton) {
		this.isSingleton = isSingleton;
	}	
	
	/**
	 * @return the isUnmovable
	 */
	public Boolean isUnmovable() {
		return isUnmovable;
	}

	/**
	 * @param isUnmovable the isUnmovable to set
	 */
	public void setUnmovable(Boolean isUnmovable) {
		this.isUnmovable = isUnmovable;
	}
}
