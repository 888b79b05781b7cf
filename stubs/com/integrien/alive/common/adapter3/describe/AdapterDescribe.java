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
    public void setHandleMultiCollection(Boolean handleMultiCollection) { this.handleMultiCollection = handleMultiCollection; }
    public boolean isProblemDefinitionsForceUpdate() { return problemDefinitionsForceUpdate; }
    public void setProblemDefinitionsForceUpdate(boolean problemDefinitionsForceUpdate) { this.problemDefinitionsForceUpdate = problemDefinitionsForceUpdate; }
    public List<MultiLanguageDescriptionsDescribe> getNamesMap() { return namesMap; }
    public void setNamesMap(List<MultiLanguageDescriptionsDescribe> namesMap) { this.namesMap = namesMap; }
    public List<CredentialKindDescribe> getCredentialKinds() { return credentialKinds; }
    public void setCredentialKinds(List<CredentialKindDescribe> credentialKinds) { this.credentialKinds = credentialKinds; }
    public List<ActionDescribe> getActions() { return actions; }
    public void setActions(List<ActionDescribe> actions) { this.actions = actions; }
    public List<MethodDescribe> getMethods() { return methods; }
    public void setMethods(List<MethodDescribe> methods) { this.methods = methods; }
    public List<ActionKindDescribe> getActionKinds() { return actionKinds; }
    public void setActionKinds(List<ActionKindDescribe> actionKinds) { this.actionKinds = actionKinds; }
    public List<ResourceKindDescribe> getResourceKinds() { return resourceKinds; }
    public void setResourceKinds(List<ResourceKindDescribe> resourceKinds) { this.resourceKinds = resourceKinds; }
    public List<StructKindDescribe> getStructKinds() { return structKinds; }
    public void setStructKinds(List<StructKindDescribe> structKinds) { this.structKinds = structKinds; }
    public List<DiscoveryDescribe> getDiscoveryDescribes() { return discoveryDescribes; }
    public void setDiscoveryDescribes(List<DiscoveryDescribe> discoveryDescribes) { this.discoveryDescribes = discoveryDescribes; }
    public List<FaultStateDescribe> getFaultStates() { return faultStates; }
    public void setFaultStates(List<FaultStateDescribe> faultStates) { this.faultStates = faultStates; }
    public List<CapacityDefinitionDescribe> getCapacityDefinitions() { return capacityDefinitions; }
    public void setCapacityDefinitions(List<CapacityDefinitionDescribe> capacityDefinitions) { this.capacityDefinitions = capacityDefinitions; }
    public LicenseConfigDescribe getLicenseConfig() { return licenseConfig; }
    public void setLicenseConfig(LicenseConfigDescribe licenseConfig) { this.licenseConfig = licenseConfig; }
    public List<UnitTypeDescribe> getUnitTypes() { return unitTypes; }
    public void setUnitTypes(List<UnitTypeDescribe> unitTypes) { this.unitTypes = unitTypes; }
    public List<FavoriteGroupDescribe> getFavoriteGroups() { return favoriteGroups; }
    public void setFavoriteGroups(List<FavoriteGroupDescribe> favoriteGroups) { this.favoriteGroups = favoriteGroups; }
    public List<PolicyDescribe> getPolicies() { return policies; }
    public void setPolicies(List<PolicyDescribe> policies) { this.policies = policies; }
    public List<OotbPolicyDescribe> getOotbPolicies() { return ootbPolicies; }
    public void setOotbPolicies(List<OotbPolicyDescribe> ootbPolicies) { this.ootbPolicies = ootbPolicies; }
    public LaunchConfigurationsDescribe getLaunchConfigurations() { return launchConfigurations; }
    public void setLaunchConfigurations(LaunchConfigurationsDescribe launchConfigurations) { this.launchConfigurations = launchConfigurations; }
    public CustomGroupMetricsDescribe getCustomGroupMetrics() { return customGroupMetrics; }
    public void setCustomGroupMetrics(CustomGroupMetricsDescribe customGroupMetrics) { this.customGroupMetrics = customGroupMetrics; }
    public List<RecommendationDescribe> getRecommendations() { return recommendations; }
    public void setRecommendations(List<RecommendationDescribe> recommendations) { this.recommendations = recommendations; }
    public List<SymptomDefinitionDescribe> getSymptomDefinitions() { return symptomDefinitions; }
    public void setSymptomDefinitions(List<SymptomDefinitionDescribe> symptomDefinitions) { this.symptomDefinitions = symptomDefinitions; }
    public List<ProblemDefinitionDescribe> getProblemDefinitions() { return problemDefinitions; }
    public void setProblemDefinitions(List<ProblemDefinitionDescribe> problemDefinitions) { this.problemDefinitions = problemDefinitions; }
    public List<TraversalSpecKindDescribe> getTravSpecDescribes() { return travSpecDescribes; }
    public void setTravSpecDescribes(List<TraversalSpecKindDescribe> travSpecDescribes) { this.travSpecDescribes = travSpecDescribes; }
    public List<TraversalSpecExtensionKindDescribe> getTravSpecExtnDescribes() { return travSpecExtnDescribes; }
    public void setTravSpecExtnDescribes(List<TraversalSpecExtensionKindDescribe> travSpecExtnDescribes) { this.travSpecExtnDescribes = travSpecExtnDescribes; }
}
