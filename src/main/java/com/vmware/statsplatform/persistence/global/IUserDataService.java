package com.vmware.statsplatform.persistence.global;

import com.integrien.alive.common.PlatformConstants;
import com.vmware.statsplatform.persistence.ResourceViolationInfo;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.AlertPluginMetadata;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateData;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateRuleData;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * This interface defines some of loading and saving operations on user-defined
 * data. User defined data includes SuperMetrics, alerts, and symptoms.
 */
public interface IUserDataService {
	/**
	 * Save SuperMetric
	 * @param superMetric data to be saved
	 * @return next logical revision id for super metric
	 */
	XDBDocumentID createSuperMetric(SuperMetric superMetric);
	
	/** 
	 * Update SuperMetric
	 * @param superMetric data to be updated
	 * @return unique internal revision id for super metric
	 */
	XDBDocumentID updateSuperMetric(SuperMetric superMetric);
		
	/**
	 * Retrieve SuperMetric
	 * 
	 * @param superMetricId
	 *            key
	 * @return SuperMetric with specified key
	 */
	SuperMetric getSuperMetric(UUID superMetricId);

	/**
	 * Retrieve the list of SuperMetrics
	 * 
	 * @return list of SuperMetrics
	 */
	List<SuperMetric> getSuperMetrics(Collection<UUID> metricUuids);
	
	/**
	 * Get list of all SuperMetrics
	 * @return list of SuperMetrics
	 */
	List<SuperMetric> getSuperMetrics();
	
	/**
	 * Get list of SuperMetrics matching criteria
	 * @param likeName expects a string to be like in super metric's name, and ignores case
	 * @param superMetricUuids list of super metrics to be considered
	 * @param resourceKindKeys list of resource kinds that metric needs to be bound to
	 * @return list of SuperMetrics
	 */
    List<SuperMetric> searchSuperMetrics(String likeName, Set<UUID> superMetricUuids, Set<String> resourceKindKeys);
	
	/**
	 * Get a set of super metric ids
	 * @return a set of super metric ids
	 */
	Set<UUID> getSuperMetricUuids();
	
	/**
	 * Get map of super metric names to ids 
	 * @param names list of names to be checked
	 */
	Map<String, UUID> getSuperMetricNameUuids(Collection<String> names);

	/**
	 * Delete SuperMetric
	 * 
	 * @param superMetricID
	 *            the SuperMetric's key
	 */
	void deleteSuperMetric(UUID superMetricID);
	
	/**
	 * Batch delete SuperMetric
	 * 
	 * @param superMetricIDs
	 *            list of SuperMetric's key
	 */
	void deleteSuperMetric(Set<UUID> superMetricIDs);

	/**
	 * Retrieve map of super metric uuid to its resource kinds
     * @param superMetricUuids collection of super metrics to be searched for
	 * @return Map of super metric uuid to resource kinds
	 */
	Map<UUID, Set<ResourceKindKey>> getResourceKindsBySuperMetrics(Set<UUID> superMetricUuids);
	
	/**
     * Retrieve super metrics assigned to resource kinds
     * @param resourceKinds set of resource kinds to be searched for
     * @return map from resource kinds to super metric uuid
     */
	Map<ResourceKindKey, Set<UUID>> getSuperMetricsByResourceKinds(Set<ResourceKindKey> resourceKinds);
	
	/**
	 * Update super metric resource kinds. Will add or remove according to operation type.
	 * @param changedSuperMetricResourceKinds The changed super metric and its resource kinds
     * @param updateOperationType The operation to perform
     */
	void updateSuperMetricResourceKinds(Map<UUID, Set<ResourceKindKey>> changedSuperMetricResourceKinds, PlatformConstants.UpdateOperationType updateOperationType);
	
	/**
	 * Looks up alert plugin metadata by its name.
	 */
	AlertPluginMetadata getAlertPluginMetadata(String name);
	
	/**
	 * Returns the metadata of every registered alert plugin.
	 */
	Collection<AlertPluginMetadata> getAllAlertPluginMetadata();
	
	/**
	 * Stores alert plugin metadata, keyed by the name that getAlertPluginMetadata looks up.
	 */
	void saveAlertPluginMetadata(AlertPluginMetadata meta);
	
	/**
	 * Returns every configured instance of the given plugin type.
	 */
	Collection<AlertPluginInstanceConfig> getAlertPluginInstances(String pluginType);
	
	/**
	 * Looks up a plugin instance by plugin name. getAlertPluginInstanceById looks one up by id
	 * instead.
	 */
	AlertPluginInstanceConfig getAlertPluginInstance(String pluginName);
	
	/**
	 * Looks up a plugin instance by its id, the same key that deleteAlertPluginInstanceConfig
	 * takes.
	 */
	AlertPluginInstanceConfig getAlertPluginInstanceById(String id);
	
	/**
	 * Stores a plugin instance configuration so the lookups by name and id can find it.
	 */
	void saveAlertPluginInstanceConfig(AlertPluginInstanceConfig instanceConfig);
	
	/**
	 * Deletes a plugin instance configuration by id. The boolean result reports the outcome to the
	 * caller.
	 */
	boolean deleteAlertPluginInstanceConfig(String id);
	
	/**
	 * Stores a notification rule. It can then be read back by id, by plugin name, or in the full
	 * list.
	 */
	void saveNotificationRule(NotificationRuleData rule);
	
	/**
     * Deletes the notification rule data given the notification Id
     * @param notificationId
     */
    boolean deleteNotificationRule(String notificationId);
    
    /**
     * Looks up a notification rule by its id.
     */
    NotificationRuleData getNotificationRule(String id);
    
    /**
     * Returns the notification rules for the named plugin.
     */
    Collection<NotificationRuleData> getNotificationRulesForPlugin(String pluginName);
    
    /**
     * Returns every stored notification rule.
     */
    Collection<NotificationRuleData> getAllNotificationRules();
    
    /**
     * Stores an email template, keyed by the name that the get and delete methods take.
     */
    void saveEmailTemplate(EmailTemplateData templateData);
    
    /**
     * Deletes an email template by name. The boolean result reports the outcome to the caller.
     */
    boolean deleteEmailTemplate(String name);
    
    /**
     * Looks up an email template by name.
     */
    EmailTemplateData getEmailTemplate(String name);
    
    /**
     * Returns every stored email template.
     */
    Collection<EmailTemplateData> getAllEmailTemplates();
    
    /**
     * Stores the email template rule that getEmailTemplateRule returns.
     */
    void saveEmailTemplateRule(EmailTemplateRuleData data);
    
    /**
     * Takes no key, so only one email template rule is exposed at a time.
     */
    EmailTemplateRuleData getEmailTemplateRule();
        
    /**
	 * Saves the list of symptom definitions specified. If any definitions specified are extended
	 * definitions, then those definitions must also contain the definition it is extending for.
	 * 
	 * @param symptomDefinitions
	 * @param generateIdForSystemSymptoms
	 */
    void saveSymptomDefinitions(Map<SymptomDefinitionData, SymptomRelationship> symptomDefinitions, boolean generateIdForSystemSymptoms);
    
    /**
     * Deletes the specified symptom definition.  Note that if any definitions specified are extended
     * definitions, then those extended definitions must also be deleted.
     * 
     * @param symptomDefinition
     * @param relationship
     * @param forceDeleteSystemObjects
     */
    void deleteSymptomDefinition(SymptomDefinitionData symptomDefinition, SymptomRelationship relationship, boolean forceDeleteSystemObjects);
    
    /**
     * Returns a symptom definition given its id
     * 
     * @param id
     */
    SymptomDefinitionData getSymptomDefinition(String id);
    
    /**
     * Gets a list of symptom definitions given its metadata 
     * @param metadata
     */
    Collection<SymptomDefinitionData> getSymptomDefinitionByMetadata(Map<String, String> metadata);
    
    /**
     * Alert counterpart of getSymptomDefinitionByMetadata, selecting definitions by metadata
     * name/value pairs.
     */
    Collection<AlertDefinitionData> getAlertDefinitionByMetadata(Map<String, String> metadata);
    
    /**
     * Returns every symptom definition.
     */
    Collection<SymptomDefinitionData> getAllSymptomDefinitions();
    
    /**
     * Creates the given alert definition
     * @param alertDefinition
     */
    void createAlertDefinition(AlertDefinitionData alertDefinition);
    
    /**
     * Updates the given alert definition
     * @param alertDefinition
     */
    void updateAlertDefinition(AlertDefinitionData alertDefinition);
    
    /**
     * Creates or updates the given alert definition depending on the flag
     * @param alertDefinition
     * @param flag
     */
    void createOrUpdateAlertDefinition(AlertDefinitionData alertDefinition, Constants.CreationFlag flag);
    
    /**
     * Creates or updates the given alert definition depending on the flag
     * @param alertDefinition
     * @param flag
     * @param runAdaptive
     * @param doValidate
     */
    void createOrUpdateAlertDefinition(AlertDefinitionData alertDefinition, Constants.CreationFlag flag,
    		boolean runAdaptive, boolean doValidate);
    
    /**
     * Saves the given alert definition along with all underlying symptoms and relationships
     * @param alertDefinition
     * @param relationships
     * @param forceDelete
     */
    void saveAlertDefinition(AlertDefinitionData alertDefinition, Set<SymptomRelationship> relationships, boolean forceDelete);
    
    /**
     * Returns the alert definitions matching the given IDs
     * @param ids
     */
    Set<AlertDefinitionData> getAlertDefinitions(Set<String> ids);
    
    /**
     * Returns the given alert definition
     * @param id
     */
    AlertDefinitionData getAlertDefinition(String id);
    
    /**
     * Returns the alert definitions for the given adapter kind key
     * @param adapterKindKey
     */
    Set<AlertDefinitionData> getAlertDefinitionsForAdapter(String adapterKindKey);
    
    /**
     * Returns every alert definition, with no adapter or id filter.
     */
    Set<AlertDefinitionData> getAllAlertDefinitions();
    
    /**
     * Delete alert definitions
     * 
     * @param alertDefinitions
     * @param forceDeleteSystemObjects
     */
    void deleteAlertDefinitions(Set<AlertDefinitionData> alertDefinitions, boolean forceDeleteSystemObjects);    
    
    /**
     * This method deletes alert definitions and all unique symptoms associated with it.
     * 
     * @param alertDefinitions
     * @param toCheckSymptoms
     * @param forceDeleteSystemObjects
     * @return false if cannot delete alert definitions.
     */
    boolean deleteAlertDefinitions(Set<AlertDefinitionData> alertDefinitions,
    						      Set<SymptomRelationship> toCheckSymptoms,
    						      boolean forceDeleteSystemObjects); 
    
    /**
     * Fills the given set with the definition relationships specified
     * @param toCheckDefinitions
     * @param toCheckSymptoms
     * @return false if any of the specified definitions were not found
     */
    boolean getSymptomRelationships(Set<String> toCheckDefinitions, Set<SymptomRelationship> toCheckSymptoms);
    
    /**
     * This differs from the previous method in that alert definitions are also accepted.
     * If an alert definition ID was specified, then the symptom definitions that alert definition contains will be added to the given relationship set
     * If any of the definitions that were specified were not found, its definition ID will be added to the given set of IDs
     * @param toCheckDefinitions
     * @param toCheckSymptoms
     * @param invalidIds
     * @return false if any of the specified definitions were not found
     */
    boolean getSymptomRelationships(Set<String> toCheckDefinitions, Set<SymptomRelationship> toCheckSymptoms, Set<String> invalidIds);
    
    /**
     * Get symptom definition's relationships based on set of symptom definition ids
     * @param definitions
     */
    Set<SymptomRelationship> getSymptomRelationships(Set<String> definitions);
    
    /**
     * Creates the given namespace.
     */
    void createNamespace(String namespace);
    
    /**
     * Looks up violation info by resource id.
     */
    ResourceViolationInfo getResourceViolationInfo(String resourceId);
    
    /**
     * Stores violation info, which the get and delete methods address by resource id.
     */
    void saveResourceViolationInfo(ResourceViolationInfo data);
    
    /**
     * Removes the violation info stored for the resource id.
     */
    void deleteResourceViolationInfo(String resourceId);

    /**
     * Exports the given alert definitions as one XML DOM node.
     */
    Node exportAlertDefinitions(Collection<String> alertIds);
}
