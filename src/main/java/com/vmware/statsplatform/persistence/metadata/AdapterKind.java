package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.xstreamconverter.MetricKeyConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 
 * This data type provides underlay for the Describe.xml file. It contains the
 * related Resource kinds and units that the adapter collect.
 * 
 * 
 */
@XStreamAlias("AdapterDescribe")
public class AdapterKind extends AbstractSerializableData implements Serializable {

	private static final long serialVersionUID = -3327343820543305050L;
	@SuppressWarnings("unused")
	private static final Logger logger = LoggerFactory
			.getLogger(AdapterKind.class);
	/**
	 * Shared instance built lazily by getXStream(). It stays null until that method runs, and
	 * toXMLString() and fromXMLString() obtain it through that method.
	 */
	private static XStream xstream = null;
	/**
	 * Transient, so Java deserialization leaves it null; getLangNamesUtil() rebuilds it on first
	 * use.
	 */
	private transient AdapterKindLanguageNamesUtil langNamesUtil;

	@XStreamAlias("AdapterKey")
	private String key = null;

	@XStreamAlias("NameKey")
	private Integer nameKey = null;

	@XStreamAlias("Version")
	private Integer version = null;

	@XStreamAlias("BuildVersion")
	private String buildVersion = null;

	/**
	 * Starts at 1 for objects built by a constructor; initFrom() overwrites it with the source's
	 * revision.
	 */
	@XStreamAlias("Revision")
	private int revision = 1;
	
	@XStreamAlias("HandleMultiCollection")
	private Boolean handleMultiCollection;

	/**
	 * Starts as GENERAL. The constructor and setType() never replace it with null.
	 */
	@XStreamAlias("AdapterKindType")
	private CommonConstants.AdapterKindType type = CommonConstants.AdapterKindType.GENERAL;

	/**
	 * Implicit lists: items are repeated elements directly under AdapterDescribe with no wrapping
	 * element.
	 */
	@XStreamImplicit(itemFieldName = "CredentialKindDescribe")
	private List<CredentialKind> credentialKinds;

	@XStreamImplicit(itemFieldName = "ResourceKindDescribe")
	private List<ResourceKind> resourceKinds;

	@XStreamImplicit(itemFieldName = "StructKindDescribe")
	private List<StructKind> structKinds;

	@XStreamImplicit(itemFieldName = "ActionDescribe")
	private List<Action> actions;

	// action kind method
	@XStreamImplicit(itemFieldName = "MethodDescribe")
	private List<ActionKindMethod> methods;

	@XStreamImplicit(itemFieldName = "ActionKindDescribe")
	private List<ActionKind> actionKinds;

	@XStreamImplicit(itemFieldName = "ActionScript")
	private List<CustomActionParam> actionScripts;

	@XStreamImplicit(itemFieldName = "ActionHelp")
	private List<CustomActionParam> actionHelps;

	@XStreamImplicit(itemFieldName = "DiscoveryDescribe")
	private List<Discovery> discoveryDescribes;

	/**
	 * The argument constructor always makes this non-null. With the no-argument constructor it
	 * stays null until setNamesMap() is called.
	 */
	@XStreamImplicit(itemFieldName = "LanguageNameDescribe")
	private List<LanguageNames> namesMap;

	@XStreamImplicit(itemFieldName = "FaultStateDescribe")
	private List<Fault> faults;

	@XStreamImplicit(itemFieldName = "CapacityDefinitionDescribe")
	private List<CapacityDefinition> capacityDefinitions;

	@XStreamAlias("LicenseConfigDescribe")
	private LicenseConfig licenseConfig = null;

	@XStreamAlias("PolicyDescribe")
	private Policy policy;

	@XStreamImplicit(itemFieldName = "OOTBPolicyDescribe")
	private List<Policy> ootbPolicies;

	@XStreamAlias("LaunchConfigurationsDescribe")
	private LaunchConfigurations launchConfigurations;

	@XStreamAlias("CustomGroupMetrics")
	private CustomGroupMetrics customGroupMetrics;

	@XStreamImplicit(itemFieldName = "UnitTypeDescribe")
	private List<UnitTypeDesc> unitTypeDescribe;

	@XStreamImplicit(itemFieldName = "FavoriteGroupDescribe")
	private List<FavoriteGroupDesc> favoriteGroupDescribe;

	@Override
	public ObjectType getObjectType() {
		return ObjectType.DESCRIBE;
	}

	@Override
	protected void initFrom(IXDBSerializable obj) {
		// Throws ClassCastException when obj is not an AdapterKind.
		AdapterKind other = (AdapterKind) obj;
		this.setKey(other.getKey());// unique key
		this.setId(other.getId());
		this.setNameKey(other.getNameKey());
		this.setVersion(other.getVersion());
		this.setBuildVersion(other.getBuildVersion());
		this.setRevision(other.getRevision());
		// A null type on the source leaves this object's current type.
		this.setType(other.getType());

		// Lists and nested objects are shared with the source, not copied. setResourceKinds() also
		// gives the source's untyped resource kinds the GENERAL type in place.
		this.setCredentialKinds(other.getCredentialKinds());

		this.setResourceKinds(other.getResourceKinds());

		this.setStructKinds(other.getStructKinds());

		this.setActions(other.getActions());

		this.setMethods(other.getMethods());

		this.setActionScripts(other.getActionScripts());

		this.setActionHelp(other.getActionHelp());

		this.setActionKinds(other.getActionKinds());

		this.setDiscoveryDescribes(other.getDiscoveryDescribes());

		this.setNamesMap(other.getNamesMap());

		this.setFaults(other.getFaults());

		this.setCapacityDefinitions(other.getCapacityDefinitions());

		this.setLicenseConfig(other.getLicenseConfig());

		this.setPolicy(other.getPolicy());

		this.setOotbPolicies(other.getOotbPolicies());

		this.setLaunchConfigurations(other.getLaunchConfigurations());

		this.setCustomGroupMetrics(other.getCustomGroupMetrics());

		this.setUnitTypeDescribe(other.getUnitTypeDescribe());

		this.setFavoriteGroupDescribe(other.getFavoriteGroupDescribe());
	}

	public static synchronized XStream getXStream() {

		if (AdapterKind.xstream != null) {
			return AdapterKind.xstream;
		}

		// Reached only on the first call; every later call returns this same instance.
		AdapterKind.xstream = new XStream(new StaxDriver());
		// Registers the alias annotations, so element names such as AdapterDescribe map to these
		// classes.
		AdapterKind.xstream.processAnnotations(new Class[] {
				AdapterKind.class, ResourceKind.class, ResourceKindAttribute.class });

		// no object references are written to the XML
		AdapterKind.xstream.setMode(XStream.NO_REFERENCES);

		// only the standard types and the types of the metadata model are read from the XML
		XStream.setupDefaultSecurity(AdapterKind.xstream);
		// Must follow setupDefaultSecurity(), which resets the permission list; if called earlier,
		// this allowance would be dropped. "**" matches every subpackage under both roots.
		AdapterKind.xstream.allowTypesByWildcard(new String[] {
				"com.vmware.**", "com.integrien.**" });

		AdapterKind.xstream.registerConverter(new XDBDocumentIDConverter());
		AdapterKind.xstream.registerConverter(new MetricKeyConverter());

		return AdapterKind.xstream;
	}

	@Override
	protected XStream getXStreamObject() {
		// The inherited serialization path uses the Spring bean named "adapterDescribeXStream",
		// not the static instance built by getXStream().
		return SpringService.getInstance().getBean("adapterDescribeXStream", XStream.class);
	}

	/**
	 * Example: key "A", id null and resource kinds "x" and "y" give "key = A, id = null\n,
	 * resource kinds count = 2\nkey = x\nkey = y". Resource-kind lines are left out when the list
	 * is null.
	 */
	public String getSummaryInfo() {
		StringBuilder builder = new StringBuilder("key = " + this.key);
		builder.append(", id = " + (this.id == null ? "null" : this.id.toString() ));

		if (this.resourceKinds != null) {
			builder.append("\n, resource kinds count = " + this.resourceKinds.size());
			for (ResourceKind rk : resourceKinds) {
				builder.append("\nkey = " + rk.getKey());
			}
		}

		return builder.toString();
	}

	public AdapterKind() {
		super();
	}

	/**
	 * @param key
	 *            the unique identifier for the element.
	 * @param nameKey
	 *            used for calculating the locale name value of a
	 *            {@link LanguageNames} object.
	 * @param namesMap
	 *            the list of locale language names
	 */
	public AdapterKind(String key, Integer nameKey,
			List<LanguageNames> namesMap, CommonConstants.AdapterKindType type) {
		this.key = key;
		this.nameKey = nameKey;
		// Copied so that entries added through getLanguageNames(lang, true) do not change the
		// caller's list; null becomes an empty list.
		this.namesMap = namesMap != null ? new ArrayList<LanguageNames>(namesMap)
				: new ArrayList<LanguageNames>();
		// A null type keeps the GENERAL default.
		if (type != null) {
			this.type = type;
		}
	}

	/**
	 * @return the credentialKinds
	 */
	public List<CredentialKind> getCredentialKinds() {
		return credentialKinds;
	}

	public String getKey() {
		return key;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public List<LanguageNames> getNamesMap() {
		return namesMap;
	}

	public LanguageNames getLanguageNames(String lang) {
		return this.getLanguageNames(lang, false);
	}

	/**
	 * The lang match is exact and case-sensitive, and the first match wins. A null lang always
	 * returns null, even with create set. With create, a missing language is appended to namesMap
	 * and returned. namesMap must be non-null whenever lang is non-null.
	 */
	public LanguageNames getLanguageNames(String lang, boolean create) {
		if (lang != null) {
			for (LanguageNames mld : namesMap) {
				if (lang.equals(mld.getLang())) {
					return mld;
				}
			}
			if (create) {
				LanguageNames mdl = new LanguageNames(lang);
				namesMap.add(mdl);
				return mdl;
			}
		}

		return null;
	}

	/**
	 * A null list and null entries are skipped.
	 */
	public void sortAllLanguageNames() {
		if (this.getNamesMap() != null) {
			for (LanguageNames languageNames : this.getNamesMap()) {
				if (languageNames != null) {
					languageNames.sortNames();
				}
			}
		}
	}

	/**
	 * The key match ignores case and returns the first hit. Returns null when no list is set or
	 * nothing matches. Each resource kind must have a non-null key.
	 */
	public ResourceKind getResourceKindWithKey(String resKind) {

		if (this.resourceKinds == null) {
			return null;
		}

		for (ResourceKind resourceKind : resourceKinds) {
			if (resourceKind.getKey().equalsIgnoreCase(resKind)) {
				return resourceKind;
			}
		}
		return null;

	}

	/**
	 * 
	 * @return a list of resourceKinds for this Adapter
	 */
	public List<ResourceKind> getResourceKinds() {
		return resourceKinds;
	}

	public List<StructKind> getStructKinds() {
		return structKinds;
	}

	public List<Action> getActions() {
		return actions;
	}

	public List<CustomActionParam> getActionScripts() {
		return actionScripts;
	}

	public List<CustomActionParam> getActionHelp() {
		return actionHelps;
	}

	public List<ActionKindMethod> getMethods() {
		return methods;
	}

	public List<ActionKind> getActionKinds() {
		return actionKinds;
	}

	public CustomGroupMetrics getCustomGroupMetrics() {
		return customGroupMetrics;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	/**
	 * Sets the namesMap
	 * <p>
	 * This should be called manually. It is not called by XML parsing.
	 * 
	 * @param namesMap
	 *            the list of locale language names
	 */
	public void setNamesMap(List<LanguageNames> namesMap) {
		this.namesMap = namesMap;
	}

	/**
	 * Sets the credentialKinds
	 * 
	 * @param credentialKinds
	 *            the credentialKinds to set
	 */
	public void setCredentialKinds(List<CredentialKind> credentialKinds) {
		this.credentialKinds = credentialKinds;
	}

	/**
	 * Sets the resourceKinds; resource kinds without a type get the GENERAL
	 * type.
	 * 
	 * @param resourceKinds
	 *            the resourceKinds to set
	 */
	public void setResourceKinds(List<ResourceKind> resourceKinds) {
		// Fills the default on the given items in place before storing the list, so every stored
		// resource kind has a type. A null list is stored as is; items must be non-null.
		if (resourceKinds != null) {
			for (ResourceKind resourceKind : resourceKinds) {
				if (resourceKind.getType() == null) {
					resourceKind
							.setType(CommonConstants.ResourceKindType.GENERAL);
				}
			}
		}
		this.resourceKinds = resourceKinds;
	}

	/**
	 * resourceKinds must be non-null here. A null singleton flag counts as false.
	 */
	public boolean hasSingletonResourceKind() {
		for (ResourceKind resourceKind : resourceKinds) {
			if (Boolean.TRUE.equals(resourceKind.isSingleton()))
				return true;
		}
		return false;
	}

	/**
	 * OPENAPI adapters return true before resourceKinds is read. For other types resourceKinds
	 * must be non-null, and a null unmovable flag counts as false.
	 */
	public boolean isUnmovable() {
		if (type == CommonConstants.AdapterKindType.OPENAPI)
			return true;
		for (ResourceKind resourceKind : resourceKinds) {
			if (Boolean.TRUE.equals(resourceKind.isUnmovable()))
				return true;
		}
		return false;
	}

	/**
	 * Sets the structKinds
	 * 
	 * @param structKinds
	 *            the structKinds to set
	 */
	public void setStructKinds(List<StructKind> structKinds) {
		this.structKinds = structKinds;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public void setMethods(List<ActionKindMethod> methods) {
		this.methods = methods;
	}

	public void setActionScripts(List<CustomActionParam> actionScripts) {
		this.actionScripts = actionScripts;
	}

	/**
	 * Sets the actionHelps
	 * 
	 * @param actionHelps
	 *            the action helps to set
	 */
	public void setActionHelp(List<CustomActionParam> actionHelps) {
		this.actionHelps = actionHelps;
	}

	/**
	 * @param actionKinds
	 *            the actionKinds to set
	 */
	public void setActionKinds(List<ActionKind> actionKinds) {
		this.actionKinds = actionKinds;
	}

	/**
	 * @param customGroupMetrics
	 *            the customGroupMetrics to set
	 */
	public void setCustomGroupMetrics(CustomGroupMetrics customGroupMetrics) {
		this.customGroupMetrics = customGroupMetrics;
	}

	/**
	 * @return the faults
	 */
	public List<Fault> getFaults() {
		return faults;
	}

	/**
	 * @param faults
	 *            the faults to set
	 */
	public void setFaults(List<Fault> faults) {
		this.faults = faults;
	}

	/**
	 * @return the discoveryDescribe
	 */
	public List<Discovery> getDiscoveryDescribes() {
		return discoveryDescribes;
	}

	/**
	 * @param discoveryDescribes
	 *            the discoveryDescribes to set
	 */
	public void setDiscoveryDescribes(List<Discovery> discoveryDescribes) {
		this.discoveryDescribes = discoveryDescribes;
	}

	/**
	 * @return the version
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * XStream will set these via reflection.
	 * 
	 * @param version
	 *            the version to set
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * @return the revision
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * XStream will set these via reflection.
	 * 
	 * @param revision
	 *            the revision to set
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}

	/**
	 * @return the buildVersion
	 */
	public String getBuildVersion() {
		return buildVersion;
	}

	/**
	 * @param buildVersion
	 *            the buildVersion to set
	 */
	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}

	public CommonConstants.AdapterKindType getType() {
		return type;
	}

	public void setType(CommonConstants.AdapterKindType type) {
		// Null is ignored, so the type never becomes null.
		if (type != null) {
			this.type = type;
		}
	}

	public Boolean getHandleMultiCollection() {
		return handleMultiCollection;
	}

	public void setHandleMultiCollection(Boolean handleMultiCollection) {
		this.handleMultiCollection = handleMultiCollection;
	}

	public List<CapacityDefinition> getCapacityDefinitions() {
		return capacityDefinitions;
	}

	/**
	 * @param capacityDefinitions
	 *            the capacityDefinitions to set
	 */
	public void setCapacityDefinitions(
			List<CapacityDefinition> capacityDefinitions) {
		this.capacityDefinitions = capacityDefinitions;
	}

	public LicenseConfig getLicenseConfig() {
		return licenseConfig;
	}

	/**
	 * @param ld
	 *            the licenseConfig to set
	 */
	public void setLicenseConfig(LicenseConfig ld) {
		this.licenseConfig = ld;
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	/**
	 * @return the ootbPolicies
	 */
	public List<Policy> getOotbPolicies() {
		return ootbPolicies;
	}

	/**
	 * @param ootbPolicies
	 *            the ootbPolicies to set
	 */
	public void setOotbPolicies(List<Policy> ootbPolicies) {
		this.ootbPolicies = ootbPolicies;
	}

	public LaunchConfigurations getLaunchConfigurations() {
		return launchConfigurations;
	}

	public void setLaunchConfigurations(
			LaunchConfigurations launchConfigurations) {
		this.launchConfigurations = launchConfigurations;
	}

	/**
	 * @return the unitTypeDescribe
	 */
	public List<UnitTypeDesc> getUnitTypeDescribe() {
		return unitTypeDescribe;
	}

	/**
	 * @param unitTypeDescribe
	 *            the unitTypeDescribe to set
	 */
	public void setUnitTypeDescribe(List<UnitTypeDesc> unitTypeDescribe) {
		this.unitTypeDescribe = unitTypeDescribe;
	}

	/**
	 * @return the favoriteGroupDescribe
	 */
	public List<FavoriteGroupDesc> getFavoriteGroupDescribe() {
		return favoriteGroupDescribe;
	}

	/**
	 * @param favoriteGroupDescribe
	 *            the favoriteGroupDescribe to set
	 */
	public void setFavoriteGroupDescribe(
			List<FavoriteGroupDesc> favoriteGroupDescribe) {
		this.favoriteGroupDescribe = favoriteGroupDescribe;
	}

	/**
	 * XStream serialization.
	 * 
	 * <b>Required</b>. The serialized form of this object.
	 * 
	 * @return the XML String
	 * @see AdapterKind#fromXMLString(String)
	 * @see XStream
	 */
	public String toXMLString() {
		// Uses the shared instance, which getXStream() builds on first use.
		return AdapterKind.getXStream().toXML(this);
	}

	/**
	 * This class is tightly dependent on XML schema as it is
	 * important for metadata persistence and normalization.
	 * 
	 * XStream deserialization.
	 * 
	 * <b>Required</b>. Deserializes the XML into Java object.
	 * 
	 * @param xmlString
	 *            the xml to deserialize
	 * @return the deserialized object
	 * @see AdapterKind#toXMLString()
	 */
	public static AdapterKind fromXMLString(String xmlString) {
		// Uses the shared instance like toXMLString(). The cast throws ClassCastException when the root
		// element maps to another type.
		return (AdapterKind) AdapterKind.getXStream().fromXML(xmlString);
	}

	public AdapterKindLanguageNamesUtil getLangNamesUtil() {
		// Created once per instance and kept. After Java deserialization the transient field is
		// null, so it is rebuilt here.
		if (null == this.langNamesUtil) {
			this.langNamesUtil = new AdapterKindLanguageNamesUtil(this);
		}
		return this.langNamesUtil;
	}

}
