// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** The describe of one adapter kind: its keys, names and every kind, action, policy and content definition it brings. */
public class AdapterDescribe {

    private String key;
    private Integer nameKey;
    private Integer version;
    private String buildVersion;
    private String type;
    private Boolean handleMultiCollection;
    private boolean problemDefinitionsForceUpdate;
    private List<MultiLanguageDescriptionsDescribe> namesMap;
    private List<CredentialKindDescribe> credentialKinds;
    private List<ActionDescribe> actions;
    private List<MethodDescribe> methods;
    private List<ActionKindDescribe> actionKinds;
    private List<ResourceKindDescribe> resourceKinds;
    private List<StructKindDescribe> structKinds;
    private List<DiscoveryDescribe> discoveryDescribes;
    private List<FaultStateDescribe> faultStates;
    private List<CapacityDefinitionDescribe> capacityDefinitions;
    private LicenseConfigDescribe licenseConfig;
    private List<UnitTypeDescribe> unitTypes;
    private List<FavoriteGroupDescribe> favoriteGroups;
    private List<PolicyDescribe> policies;
    private List<OotbPolicyDescribe> ootbPolicies;
    private LaunchConfigurationsDescribe launchConfigurations;
    private CustomGroupMetricsDescribe customGroupMetrics;
    private List<RecommendationDescribe> recommendations;
    private List<SymptomDefinitionDescribe> symptomDefinitions;
    private List<ProblemDefinitionDescribe> problemDefinitions;
    private List<TraversalSpecKindDescribe> travSpecDescribes;
    private List<TraversalSpecExtensionKindDescribe> travSpecExtnDescribes;

    /** Returns the names given for the language code, or null when the describe has none. */
    public MultiLanguageDescriptionsDescribe getMultiLanguageDescriptionsDescribe(String lang) {
        if (namesMap != null) {
            for (MultiLanguageDescriptionsDescribe names : namesMap) {
                if (names != null && names.getLang() != null && names.getLang().equalsIgnoreCase(lang)) {
                    return names;
                }
            }
        }
        return null;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }
    public String getBuildVersion() { return buildVersion; }
    public void setBuildVersion(String buildVersion) { this.buildVersion = buildVersion; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Boolean getHandleMultiCollection() { return handleMultiCollection; }
    public boolean isProblemDefinitionsForceUpdate() { return problemDefinitionsForceUpdate; }
    public List<MultiLanguageDescriptionsDescribe> getNamesMap() { return namesMap; }
    public void setNamesMap(List<MultiLanguageDescriptionsDescribe> namesMap) { this.namesMap = namesMap; }
    public List<CredentialKindDescribe> getCredentialKinds() { return credentialKinds; }
    public void setCredentialKinds(List<CredentialKindDescribe> credentialKinds) { this.credentialKinds = credentialKinds; }
    public List<ActionDescribe> getActions() { return actions; }
    public List<MethodDescribe> getMethods() { return methods; }
    public List<ActionKindDescribe> getActionKinds() { return actionKinds; }
    public List<ResourceKindDescribe> getResourceKinds() { return resourceKinds; }
    public void setResourceKinds(List<ResourceKindDescribe> resourceKinds) { this.resourceKinds = resourceKinds; }
    public List<StructKindDescribe> getStructKinds() { return structKinds; }
    public List<DiscoveryDescribe> getDiscoveryDescribes() { return discoveryDescribes; }
    public List<FaultStateDescribe> getFaultStates() { return faultStates; }
    public List<CapacityDefinitionDescribe> getCapacityDefinitions() { return capacityDefinitions; }
    public LicenseConfigDescribe getLicenseConfig() { return licenseConfig; }
    public List<UnitTypeDescribe> getUnitTypes() { return unitTypes; }
    public List<FavoriteGroupDescribe> getFavoriteGroups() { return favoriteGroups; }
    public List<PolicyDescribe> getPolicies() { return policies; }
    public List<OotbPolicyDescribe> getOotbPolicies() { return ootbPolicies; }
    public LaunchConfigurationsDescribe getLaunchConfigurations() { return launchConfigurations; }
    public CustomGroupMetricsDescribe getCustomGroupMetrics() { return customGroupMetrics; }
    public List<RecommendationDescribe> getRecommendations() { return recommendations; }
    public List<SymptomDefinitionDescribe> getSymptomDefinitions() { return symptomDefinitions; }
    public void setSymptomDefinitions(List<SymptomDefinitionDescribe> symptomDefinitions) { this.symptomDefinitions = symptomDefinitions; }
    public List<ProblemDefinitionDescribe> getProblemDefinitions() { return problemDefinitions; }
    public List<TraversalSpecKindDescribe> getTravSpecDescribes() { return travSpecDescribes; }
    public List<TraversalSpecExtensionKindDescribe> getTravSpecExtnDescribes() { return travSpecExtnDescribes; }
}
