package com.vmware.statsplatform.persistence.global;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.integrien.alive.common.PlatformConstants;
import com.vmware.statsplatform.persistence.MiscUtils;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.ResourceViolationInfo;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.exception.DBNotFound;
import com.vmware.statsplatform.persistence.exception.DefinitionModifiedException;
import com.vmware.statsplatform.persistence.exception.GlobalDataVersionMismatchException;
import com.vmware.statsplatform.persistence.exception.UserDataPersistenceExecption;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.metadata.DescribeConversionUtil;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.AlertPluginMetadata;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateData;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateRelationData;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateRuleData;
import com.vmware.statsplatform.persistence.plugin.NotificationPluginRelationData;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.statsplatform.persistence.userData.ISuperMetricDataService;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.api.model.alarm.dataobject.TemplateCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Holds no state beyond the two injected services and the alertsWithDanglingSymptoms map declared
 * at the bottom. That map is shared across calls and every access to it synchronizes on the map
 * itself.
 */
public class UserDataService implements IUserDataService {
	
	private static Logger logger = LoggerFactory.getLogger(UserDataService.class);
	/**
	 * Key-value store used for every namespace except super metrics; all get, query, batchGet and
	 * batch writes below go through it.
	 */
	private IGlobalPersistence globalPersistence = null;
	/**
	 * Backend for all super metric reads and writes; this class adds name and id validation on top
	 * of it.
	 */
	private ISuperMetricDataService superMetricSvc;
	
	public UserDataService(IGlobalPersistence gp, ISuperMetricDataService superMetricSvc) {
		this.globalPersistence = gp;
		this.superMetricSvc = superMetricSvc;
	}
	
	@Override
	public XDBDocumentID createSuperMetric(SuperMetric superMetric) {
		return createOrUpdateSuperMetric(superMetric, true);
	}
	
	@Override
	public XDBDocumentID updateSuperMetric(SuperMetric superMetric) {
		return createOrUpdateSuperMetric(superMetric, false);
	}
	
	/**
	 * Shared path for create and update. A null metric is only logged and yields null, and a blank
	 * name is rejected. The name must be unique among stored super metrics before anything is
	 * written. Create returns the id assigned by insertOnly, while update returns the id already
	 * carried by the metric.
	 */
	private XDBDocumentID createOrUpdateSuperMetric(SuperMetric superMetric, boolean isCreate) {
		if (superMetric == null) {
			logger.warn("Cannot " + (isCreate ? "create" : "update") + " null super metric");
			return null;
		}
		
		// This check and the id check below sit outside the try block. Their exceptions therefore
		// reach the caller without the rewrapping done in the catch.
		if (superMetric.getName() == null || superMetric.getName().isEmpty()) {
			throw new RuntimeException("Super metric name can not be null or empty");
		}
		//metric name cannot be duplicate in create/update operation
		if (!isCreate && superMetric.getId() == null) {
			// Updates are keyed by id, so an update without one has no row to target.
			throw new UserDataPersistenceExecption("Unknown super metric: Super metric id is null");
		}
		try {
			// Looks up only this one name. The map is empty when no super metric has the name, and
			// at most one entry is expected because this method keeps names unique.
			Map<String, UUID> superMetrics = getSuperMetricNameUuids(Collections.singleton(superMetric.getName()));
			assert(superMetrics != null);
			if (isCreate) {
				// On create any hit means the name is taken, whichever metric owns it.
				if (!superMetrics.isEmpty()) {
					throw new RuntimeException("Super metric with name " + superMetric.getName() + " already exists");
				}
				// A caller-supplied uuid must also be unused. With a null uuid this lookup is
				// skipped and the backend's insertOnly supplies the id.
				if (superMetric.getUuid() != null) {
					//check by uuid
					SuperMetric dbSuperMetric = getSuperMetric(superMetric.getUuid());
					if (dbSuperMetric != null) {
						throw new RuntimeException("Super metric with id " + superMetric.getUuid() + " already exists");
					}
				}
				return superMetricSvc.insertOnly(superMetric);
			} else {
				// On update a name hit is allowed only when it belongs to the metric being
				// updated. For example, saving metric A under its own current name passes, while
				// renaming A to B's name fails because the found uuid is B's.
				if (!superMetrics.isEmpty()) {
					assert(superMetrics.size() == 1);
					UUID foundSMUuid = superMetrics.entrySet().iterator().next().getValue();
					// The id's UUID string is parsed here; a malformed string makes
					// UUID.fromString throw IllegalArgumentException, which the catch below wraps.
					UUID givenSMUuid = UUID.fromString(superMetric.getId().getUUID());
					if (!foundSMUuid.equals(givenSMUuid)) {
						throw new RuntimeException("Super metric with name " + superMetric.getName() + " already exists");
					}
				}
				superMetricSvc.update(superMetric);
				return superMetric.getId();
			}
		} catch (RuntimeException e) {
			// Every RuntimeException from the try block, including the duplicate-name ones thrown
			// above, is rewrapped as UserDataPersistenceExecption. When the cause is DBNotFound,
			// the message instead reports that the metric to update does not exist.
			if (e.getCause() instanceof DBNotFound) {
				throw new UserDataPersistenceExecption("Cannot perform update: Super metric " 
				+ superMetric.getId()
                + " does not exist.", e);
			}
			throw new UserDataPersistenceExecption(e.getMessage(), e);
		}
	}
	
	@Override
	public SuperMetric getSuperMetric(UUID superMetricUuid) {
		if (superMetricUuid == null) {
			return null;
		}
		List<SuperMetric> superMetrics = superMetricSvc.searchSuperMetrics(null, Collections.singleton(superMetricUuid), null);
		SuperMetric superMetric = null;
		if (superMetrics != null && !superMetrics.isEmpty()) {
			assert(superMetrics.size() == 1);
			superMetric = superMetrics.get(0);
		}
		return superMetric;
	}

	@Override
	public List<SuperMetric> getSuperMetrics(Collection<UUID> superMetricUuids) {
		return superMetricSvc.searchSuperMetrics(null, superMetricUuids, null);
	}

	@Override
	public List<SuperMetric> getSuperMetrics() {
		return superMetricSvc.searchSuperMetrics(null, null, null);
	}

	@Override
	public List<SuperMetric> searchSuperMetrics(String searchKey, Set<UUID> smUuids, Set<String> names) {
		return superMetricSvc.searchSuperMetrics(searchKey, smUuids, names);
	}

	@Override
	public Set<UUID> getSuperMetricUuids() {
		List<SuperMetric> smList = superMetricSvc.searchSuperMetrics(null, null, null);
		Set<UUID> uuidSet = new TreeSet<UUID>();
		for (SuperMetric sm : smList) {
			uuidSet.add(sm.getUuid());
		}
		if (uuidSet.size() == 0) {
			return null;
		}
		return uuidSet;
	}

	@Override
	public Map<String, UUID> getSuperMetricNameUuids(Collection<String> superMetricNames) {
		if (superMetricNames == null) {
			return null;
		}
		if (superMetricNames.isEmpty()) {
			return Collections.emptyMap();
		}
		return superMetricSvc.getSuperMetricNameUuids(superMetricNames);
	}

	@Override
	public Map<UUID, Set<ResourceKindKey>> getResourceKindsBySuperMetrics(Set<UUID> superMetricIds) {
		Map<UUID, Set<ResourceKindKey>> retVal = new HashMap<UUID, Set<ResourceKindKey>>(superMetricIds.size());
		List<SuperMetric> superMetrics = getSuperMetrics(superMetricIds);
		Set<ResourceKindKey> resourceKindKeys;
		Set<ResourceKindKey> resourceKinds;

		for (SuperMetric superMetric : superMetrics) {
			UUID id = superMetric.getUuid();
			resourceKindKeys = superMetric.getResourceKindKeys();
			resourceKinds = ((resourceKindKeys == null || resourceKindKeys.isEmpty()) ? Collections.<ResourceKindKey>emptySet()
					: resourceKindKeys);
			retVal.put(id, resourceKinds);
		}
		return retVal;
	}

	@Override
	public Map<ResourceKindKey, Set<UUID>> getSuperMetricsByResourceKinds(Set<ResourceKindKey> resourceKindKeys) {
		return superMetricSvc.getSuperMetricForResourceKind(resourceKindKeys);
	}

	@Override
	public void updateSuperMetricResourceKinds(Map<UUID, Set<ResourceKindKey>> smResKndMap, PlatformConstants.UpdateOperationType updateType) {
		// A null or empty map returns before updateType is checked, so a null updateType with an
		// empty map does not throw.
		if (smResKndMap == null || smResKndMap.isEmpty()) {
			logger.warn("smResKndMap is null");
			return;
		}
		if (updateType == null) {
			throw new IllegalArgumentException("updateType is null.");
		}
		for (Map.Entry<UUID, Set<ResourceKindKey>> entry : smResKndMap.entrySet()) {
			SuperMetric superMetric = getSuperMetric(entry.getKey());
			Set<ResourceKindKey> resourceKindKeys = entry.getValue();
			if (superMetric != null) {
				boolean smChanged = false;
				switch (updateType) {
					case ADD: {
						// The boolean returned by addResourceKindKeys is taken as the change flag,
						// and alone decides whether a write follows.
						smChanged = superMetric.addResourceKindKeys(resourceKindKeys);
					}
					break;
					case SET: {
						Set<ResourceKindKey> resourceKindKeysEx = superMetric.getResourceKindKeys();
						// SET compares against the current set. With no current set, only a
						// non-null, non-empty new set counts as a change, so replacing null with
						// an empty set writes nothing. Otherwise any difference by equals counts,
						// e.g. {A,B} to {A}.
						smChanged = (resourceKindKeysEx != null ?
								!resourceKindKeysEx.equals(resourceKindKeys) :
								(resourceKindKeys != null && !resourceKindKeys.isEmpty()));
	
						if (smChanged) {
							superMetric.setResourceKindKeys(resourceKindKeys);
						}
					}
					break;
					case REMOVE: {
						smChanged = superMetric.removeResourceKindKeys(resourceKindKeys);
					}
					break;
					default: 
						// Fires only with assertions enabled. Otherwise an unrecognized type
						// leaves smChanged false and nothing is written.
						assert(false) : "unrecognized enum value for UpdateType : " + updateType;
				}
				if (smChanged) {
					// Runs the full update validation, so a name clash or a missing id surfaces
					// here as UserDataPersistenceExecption.
					updateSuperMetric(superMetric);
				}
			}
		}
	}

	@Override
	public void deleteSuperMetric(UUID superMetricUuid) {
		if (superMetricUuid == null) {
			logger.warn("Cannot delete SuperMetric by null UUID");
			return;
		}
		
		superMetricSvc.delete(superMetricUuid);
	}
	
	@Override
	public void deleteSuperMetric(Set<UUID> idSet) {
		if (idSet == null || idSet.size() == 0) {
			return;
		}
		
		for (UUID uuid : idSet) {
			deleteSuperMetric(uuid);
		}
	}

	@Override
	public AlertPluginMetadata getAlertPluginMetadata(String pluginType) {
		return (AlertPluginMetadata)globalPersistence.get("NotificationPlugin", AlertPluginMetadata.constructUniqueKey(pluginType));
	}

	@Override
	public Collection<AlertPluginMetadata> getAllAlertPluginMetadata() {
		Map <String, IGlobalSerializable> queryResults = 
				globalPersistence.queryByMetadata("NotificationPlugin", "ObjectType", "AlertPluginMetadata");
		
		if (queryResults == null || queryResults.isEmpty()) {
			return Collections.emptyList();
		}
		
		Collection<IGlobalSerializable> values = queryResults.values();
		Collection<AlertPluginMetadata> instances = new ArrayList<AlertPluginMetadata>(values.size());
		
		for (IGlobalSerializable v:values) {
			instances.add((AlertPluginMetadata)v);
		}
		return instances;
	}

	@Override
	public void saveAlertPluginMetadata(AlertPluginMetadata pluginMetadata) {
		AlertPluginMetadata existing = (AlertPluginMetadata) globalPersistence
				.get("NotificationPlugin", pluginMetadata.getUniqueKey());
		if (existing == null) {
			globalPersistence.putWithMetadata("NotificationPlugin", pluginMetadata, Collections.singletonMap("ObjectType",
					"AlertPluginMetadata"), false);
		}
	}

	@Override
	public Collection<AlertPluginInstanceConfig> getAlertPluginInstances(
			String pluginType) {
		
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("ObjectType", "AlertPluginInstanceConfig");
		meta.put("PluginType", pluginType);
		
		Map<String, IGlobalSerializable> queryResults = globalPersistence
				.queryByMetadata("NotificationPlugin", meta, GlobalKvStore.MetadataQueryOperator.AND);
		
		if (queryResults == null || queryResults.isEmpty()) {
			return Collections.emptyList();
		}
		
		Collection<IGlobalSerializable> values = queryResults.values();
		Collection<AlertPluginInstanceConfig> instances = new ArrayList<AlertPluginInstanceConfig>(values.size());
		
		for (IGlobalSerializable v : values) {
			instances.add((AlertPluginInstanceConfig)v);
		}

		return instances;
	}

	@Override
	public AlertPluginInstanceConfig getAlertPluginInstanceById(String pluginId) {

		Map<String, String> meta = new HashMap<String, String>();
		meta.put("ObjectType", "AlertPluginInstanceConfig");
		meta.put("PluginId", pluginId);

		Map<String, IGlobalSerializable> queryResults = globalPersistence
				.queryByMetadata("NotificationPlugin", meta, GlobalKvStore.MetadataQueryOperator.AND);

		if (queryResults == null || queryResults.isEmpty()) {
			throw new IllegalArgumentException("Alert plugin instance with the given Id not found");
		}

		Collection<IGlobalSerializable> values = queryResults.values();
		return (AlertPluginInstanceConfig)Iterables.getFirst(values, null);

	}
	
	/**
	 * Loads the single plugin-to-rules relation document, or null when none is stored yet;
	 * saveAlertPluginInstanceConfig creates it on first use.
	 */
	private NotificationPluginRelationData getNotificationPluginRelationData() {
		return (NotificationPluginRelationData)globalPersistence.get("NotificationPlugin",
				NotificationPluginRelationData.constructUniqueKey());
	}
	
	@Override
	public AlertPluginInstanceConfig getAlertPluginInstance(String key) {
		return (AlertPluginInstanceConfig)globalPersistence.get("NotificationPlugin", key);
	}

	/**
	 * The PluginType and PluginId tags written here are what getAlertPluginInstances and
	 * getAlertPluginInstanceById query on.
	 */
	private Map<String, String> createAlertPluginInstanceMeta(AlertPluginInstanceConfig instanceConfig) {
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("ObjectType", "AlertPluginInstanceConfig");
		meta.put("PluginType", instanceConfig.getPluginType());
		meta.put("PluginId", instanceConfig.getId().getUUID());
		return meta;
	}
	
	@Override
	public void saveAlertPluginInstanceConfig(AlertPluginInstanceConfig instanceConfig) {
		Map<IGlobalSerializable, Map<String, String>> valueWithMeta = new HashMap<IGlobalSerializable, Map<String, String>>();
		valueWithMeta.put(instanceConfig, createAlertPluginInstanceMeta(instanceConfig));

		NotificationPluginRelationData relation = getNotificationPluginRelationData();

		if (relation == null) {
			relation = new NotificationPluginRelationData();
			relation.setId(PersistenceService.createXDBDocumentID(ObjectType.NOTIFICATION_PLUGIN_RELATION, null));
		}
		Map<String, Set<String>> relationMap = relation.getPluginRules();
		if (relationMap == null) {
			relationMap = new HashMap<String, Set<String>>();
			relation.setPluginRules(relationMap);
		}
		// The relation goes into the batch only when a new plugin entry was added. Re-saving an
		// existing plugin leaves its rule set and the relation document untouched.
		if (!relationMap.containsKey(instanceConfig.getId().getUUID())) {
			relationMap.put(instanceConfig.getId().getUUID(), new HashSet<String>());
			valueWithMeta.put(relation, null);
		}
		try {
			// The last argument is the version-check flag, as in the other batchPutDelete calls
			// that pass doVersionCheck in that position. A concurrent change to any object in the
			// batch fails the whole batch with GlobalDataVersionMismatchException.
			globalPersistence.batchPutDelete("NotificationPlugin", valueWithMeta, null, true);
		} catch (GlobalDataVersionMismatchException e) {
			// The original exception is not chained as the cause; only its message is carried into
			// the new RuntimeException.
			throw new RuntimeException("The operation failed because the object is being updated concurrently: " + e.getMessage());
		}
	}
	
	@Override
	public boolean deleteAlertPluginInstanceConfig(String pluginId) {
		Set<IGlobalSerializable> deleteValues = new HashSet<IGlobalSerializable>();
		Set<IGlobalSerializable> putValues = new HashSet<IGlobalSerializable>();

		AlertPluginInstanceConfig plugin = null;
		try {
			plugin = getAlertPluginInstanceById(pluginId);
		} catch (IllegalArgumentException e) {
			// no instance with this id; handled by the null check below
		}
		
		if (plugin == null) {
			logger.warn("The notification plugin does not exist: " + pluginId);
			return false;
		}
		
		deleteValues.add(plugin);
		
		NotificationPluginRelationData relation = getNotificationPluginRelationData();
		
		Set<String> ruleIds = null;
		
		if (relation != null && relation.getPluginRules() != null) {
			// The rule ids are read before the plugin's entry is removed, so the rules can still
			// be found and deleted.
			ruleIds = relation.getPluginRules().get(pluginId);
			if (relation.getPluginRules().containsKey(pluginId)) {
				relation.getPluginRules().remove(pluginId);
				putValues.add(relation);
			}
		}
		
		if (ruleIds != null && !ruleIds.isEmpty()) {
			// delete the rules attached to the plugin as well
			deleteValues.addAll(globalPersistence.batchGet("NotificationPlugin", ruleIds).values());
		}
		
		try {
			// The relation is included as a put only when it actually contained the plugin.
			// Deletions and the relation rewrite are sent together.
			globalPersistence.batchPutDelete("NotificationPlugin", putValues, null, deleteValues, true);
		}catch (GlobalDataVersionMismatchException e) {
			throw new RuntimeException("The operation failed because the object is being updated concurrently: " + e.getMessage());
		}
		
		return true;
	}

	@Override
	public void saveNotificationRule(NotificationRuleData rule) {
		String ruleID = rule.getId().getUUID();
		
		NotificationPluginRelationData relation = getNotificationPluginRelationData();
		// The stored copy, if any, tells which plugin the rule belonged to before this save.
		NotificationRuleData existingRule = getNotificationRule(ruleID);
		String existingPluginID = null;
		if (existingRule != null) {
			existingPluginID = existingRule.getPluginID().getUUID();
		}
		
		Map<IGlobalSerializable, Map<String, String>> valueWithMeta = new HashMap<IGlobalSerializable, Map<String, String>>();
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("ObjectType", "NotificationRule");
		valueWithMeta.put(rule, meta);
		
		boolean pluginFound = false;
		
		String pluginId = rule.getPluginID().getUUID();
		if (relation != null) {
			Map<String, Set<String>> relationMap = relation.getPluginRules();
			if (relationMap != null && relationMap.containsKey(pluginId)) {
				boolean isRelationUpdateRequired = false;
				// Move case: a rule stored under plugin P1 and now saved with P2 is removed from
				// P1's set and then added to P2's set. Both changes go out in the single relation
				// document.
				if (existingPluginID != null) {
					if (!existingPluginID.equals(rule.getPluginID().getUUID())) {
						// Requires the previous plugin to still have an entry in the relation map.
						Set<String> rulesSet = relationMap.get(existingPluginID);
						if (rulesSet.contains(existingRule.getUniqueKey())) {
							rulesSet.remove(existingRule.getUniqueKey());
							relationMap.put(existingPluginID, rulesSet);
							isRelationUpdateRequired = true;
						}
					}
				}
				// Set.add returns false when the key is already present. Re-saving a rule under
				// the same plugin therefore writes only the rule, not the relation.
				if (relationMap.get(pluginId).add(rule.getUniqueKey())) {
					isRelationUpdateRequired = true;
				}
				if (isRelationUpdateRequired) {
					valueWithMeta.put(relation, null);
				}
				pluginFound = true;
			}
		}
		
		if (!pluginFound) {
			throw new RuntimeException("The plugin referrenced by the notificaiton rule does not exist");
		}
		
		try {
			globalPersistence.batchPutDelete("NotificationPlugin", valueWithMeta, null, true);
		} catch (GlobalDataVersionMismatchException e) {
			throw new RuntimeException("The operation failed because the object is being updated concurrently: " + e.getMessage());
		}
		
	}
	
	@Override
	public boolean deleteNotificationRule(String ruleId) {
		
		Set<IGlobalSerializable> deleteValues = new HashSet<IGlobalSerializable>();
		Set<IGlobalSerializable> putValues = new HashSet<IGlobalSerializable>();
		NotificationRuleData rule = getNotificationRule(ruleId);
		
		if (rule == null) {
			logger.warn("The notification rule does not exist: " + ruleId);
			return false;
		}
		
		deleteValues.add(rule);
		
		String pluginId = rule.getPluginID().getUUID();
		NotificationPluginRelationData relation = getNotificationPluginRelationData();
		
		if (relation != null && relation.getPluginRules() != null) {
			Set<String> ruleIds = relation.getPluginRules().get(pluginId);
			if (ruleIds != null && !ruleIds.isEmpty()) {
				if (ruleIds.remove(rule.getUniqueKey())) {
					putValues.add(relation);
				}
			}
		}

		try {
			globalPersistence.batchPutDelete("NotificationPlugin", putValues, null, deleteValues, true);
		}catch (GlobalDataVersionMismatchException e) {
			throw new RuntimeException("The operation failed because the object is being updated concurrently: " + e.getMessage());
		}
		
		return true;
	}

	@Override
	public NotificationRuleData getNotificationRule(String ruleId) {
		String key = NotificationRuleData.constructUniqueKey(ruleId);
		return (NotificationRuleData)globalPersistence.get("NotificationPlugin", key);
	}

	@Override
	public Collection<NotificationRuleData> getNotificationRulesForPlugin(String pluginId) {
		Collection<NotificationRuleData> rules = new HashSet<NotificationRuleData>();
		Map<String, IGlobalSerializable> result = null;
		NotificationPluginRelationData relation = getNotificationPluginRelationData();
		if (relation != null && relation.getPluginRules() != null) {
			Set<String> ruleIds = relation.getPluginRules().get(pluginId);
			if (ruleIds != null && !ruleIds.isEmpty()) {
				result = globalPersistence.batchGet("NotificationPlugin", ruleIds);
			}
		}
		
		if (result != null && !result.isEmpty()) {
			for (IGlobalSerializable value : result.values()) {
				rules.add((NotificationRuleData)value);
			}
		}
		return rules;
	}

	@Override
	public Collection<NotificationRuleData> getAllNotificationRules() {
		Map <String, IGlobalSerializable> queryResults = 
				globalPersistence.queryByMetadata("NotificationPlugin", "ObjectType", "NotificationRule");
		
		if (queryResults == null || queryResults.isEmpty()) {
			return Collections.emptyList();
		}
		
		Collection<IGlobalSerializable> values = queryResults.values();
		Collection<NotificationRuleData> instances = new ArrayList<NotificationRuleData>(values.size());
		
		for (IGlobalSerializable v:values) {
			instances.add((NotificationRuleData)v);
		}
		return instances;
	}

	/**
	 * Loads the single document that maps each template id to the set of TemplateCondition values
	 * using it. Returns null when none is stored yet.
	 */
	private EmailTemplateRelationData getEmailTemplateRelationData() {
		return (EmailTemplateRelationData)globalPersistence.get("NotificationPlugin",
				EmailTemplateRelationData.constructUniqueKey());
	}
	
	@Override
	public void saveEmailTemplate(EmailTemplateData template) {
		Map<IGlobalSerializable, Map <String, String>> valueWithMeta
						 = new HashMap <IGlobalSerializable, Map<String, String>>();
		
		Map <String, String> meta = new HashMap <String, String> ();
		meta.put("ObjectType", "EmailTemplate");
		
		valueWithMeta.put(template, meta);
		
		EmailTemplateRelationData relation = getEmailTemplateRelationData();
		
		if (relation == null) {
			relation = new EmailTemplateRelationData();
			relation.setId(PersistenceService.createXDBDocumentID(ObjectType.EMAIL_TEMPLATE_RELATION, null));
		}
		
		Map<String, Set<TemplateCondition>> relationMap = relation.getTemplateRules();
		
		if (relationMap == null) {
			relationMap = new HashMap<String, Set<TemplateCondition>>();
			relation.setTemplateRules(relationMap);
		}
		
		if (!relationMap.containsKey(template.getId().getUUID())) {
			relationMap.put(template.getId().getUUID(), new HashSet<TemplateCondition>());
			valueWithMeta.put(relation, null);
		}
		
		try {
			globalPersistence.batchPutDelete("NotificationPlugin", valueWithMeta, null, true);
		} catch (GlobalDataVersionMismatchException e) {
			throw new RuntimeException("The operation failed because the object is being updated concurrently: " + e.getMessage());
		}
		
	}
	
	@Override
	public boolean deleteEmailTemplate(String templateId) {
		Set<IGlobalSerializable> deleteValues = new HashSet<IGlobalSerializable>();
		Set<IGlobalSerializable> putValues = new HashSet<IGlobalSerializable>();
		
		EmailTemplateData template = getEmailTemplate(templateId);
		
		if (template == null) {
			logger.warn("The email template does not exist: " + templateId);
			return false;
		}
		
		deleteValues.add(template);
		
		EmailTemplateRelationData relation = getEmailTemplateRelationData();
		
		if (relation != null && relation.getTemplateRules() != null) {
			Set<TemplateCondition> templateRuleIds = relation.getTemplateRules().get(templateId);
			
			if (templateRuleIds != null) {
				// Thrown before any write, so nothing is deleted while the template is in use.
				if(!templateRuleIds.isEmpty()) {
					throw new RuntimeException("template cannot be deleted because it is used in rules");
				}
				relation.getTemplateRules().remove(templateId);
				putValues.add(relation);
			}
		}
		
		try {
			globalPersistence.batchPutDelete("NotificationPlugin", putValues, null, deleteValues, true);
		} catch (GlobalDataVersionMismatchException e) {
			throw new RuntimeException("The operation failed because the object is being updated concurrently: " + e.getMessage());
		}
		
		return true;
	}

	@Override
	public EmailTemplateData getEmailTemplate(String templateId) {
		String key = EmailTemplateData.constructUniqueKey(templateId);
		return (EmailTemplateData)globalPersistence.get("NotificationPlugin", key);
	}


	@Override
	public Collection<EmailTemplateData> getAllEmailTemplates() {
		Map <String, IGlobalSerializable> queryResults = 
				globalPersistence.queryByMetadata("NotificationPlugin", "ObjectType", "EmailTemplate");
		if (queryResults == null || queryResults.isEmpty()) {
			return Collections.emptyList();
		}
		
		Collection<IGlobalSerializable> values = queryResults.values();
		Collection<EmailTemplateData> instances = new ArrayList<EmailTemplateData>(values.size());
		
		for (IGlobalSerializable v : values) {
			instances.add((EmailTemplateData)v);
		}
		
		return instances;
	}

	@Override
	public void saveEmailTemplateRule(EmailTemplateRuleData rule) {
		Map<IGlobalSerializable, Map <String, String>> valueWithMeta
									= new HashMap <IGlobalSerializable, Map<String, String>>();
		
		Map <String, String> meta = new HashMap <String, String> ();
		meta.put("ObjectType", "EmailTemplateRule");
		
		valueWithMeta.put(rule, meta);
		
		boolean templateNotFound = false;
		
		EmailTemplateRelationData relation = getEmailTemplateRelationData();
		
		if (relation != null && relation.getTemplateRules() != null) {
			Map<String, Set<TemplateCondition>> relationMap = relation.getTemplateRules();
			
			// Replacing values of existing keys while iterating keySet is allowed because no key
			// is added or removed.
			for (String templateId : relationMap.keySet()) {
				relationMap.put(templateId, new HashSet<TemplateCondition>());
			}
			
			Map<TemplateCondition, String> rules = rule.getRules();
			
			if (rules != null && !rules.isEmpty()) {
				for (Map.Entry<TemplateCondition, String> entry : rules.entrySet()) {
					TemplateCondition tempCond = entry.getKey();
					String templateId = entry.getValue();
					// For example, rules {c1->T1, c2->T9} with only T1 registered add c1 to T1,
					// then stop at T9 and fail the save.
					if (relationMap.containsKey(templateId)) {
						relationMap.get(templateId).add(tempCond);
					} else {
						templateNotFound = true;
						break;
					}
				}
			}
			
 		} else {
 			// With no relation document or no template map, no template is registered, so any rule
 			// is rejected, even one with an empty rules map.
 			templateNotFound = true;
 		}
		
		if (templateNotFound) {
			throw new RuntimeException("Some email template referenced by the rule does not exist");
		}
		
		// The relation is always rewritten, since the reset above may have changed it even when
		// the rule maps nothing.
		valueWithMeta.put(relation, null);
		
		try {
			globalPersistence.batchPutDelete("NotificationPlugin", valueWithMeta, null, true);
		} catch (GlobalDataVersionMismatchException e) {
			throw new RuntimeException("The operation failed because the object is being updated concurrently: " + e.getMessage());
		}
	}

	@Override
	public EmailTemplateRuleData getEmailTemplateRule() {
		String key = EmailTemplateRuleData.constructUniqueKey();
		
		return (EmailTemplateRuleData)globalPersistence.get("NotificationPlugin", key);
	}
	
	/**
	 * Symptom definitions carry their own tag map, which is stored as their metadata and matched
	 * by getSymptomDefinitionByMetadata.
	 */
	private Map<String, String> createSymptomMetaData(SymptomDefinitionData data) {
		return data.getMetadata();
	}
	
	/**
	 * These tags are stored with every alert definition. Status is "Active" only for STATUS_ACTIVE
	 * and "Deleted" for any other status, so a metadata query can tell soft-deleted definitions
	 * apart.
	 */
	private Map<String, String> createProblemMetaData(AlertDefinitionData data) {
		Map<String, String> metaData = new HashMap<String, String>();
		metaData.put("adapterKind", data.getAdapterKind());
		metaData.put("resourceKind", data.getResourceKind());
		metaData.put("AdapterSource", data.getAdapterSource());
		metaData.put("Status", data.getStatus() == Constants.DefinitionStatusEnum.STATUS_ACTIVE ? "Active" : "Deleted");
		return metaData;
	}
	
	/**
	 * Creates the namespace used by every symptom and alert definition method below.
	 */
	public void createSymptomProblemNameSpace() {
		globalPersistence.createNamespace("SymptomProblemDefinition");
	}
	
	/**
	 * Called for each symptom being saved. Each parked alert waiting on this symptom's key gets
	 * its key added to the symptom's relationship, and an alert leaves the map once it waits on
	 * nothing. E.g. alert A parked on {S1,S2}: saving S1 links A to S1's relationship and leaves
	 * {S2}, and saving S2 later links it and removes A.
	 */
	private void fixAlertsWithDanglingSymptoms(SymptomDefinitionData data, SymptomRelationship relationship) {
		// Locked because createOrUpdateAlertDefinition adds entries to the same map from other
		// calls.
		synchronized (alertsWithDanglingSymptoms) {
			if (alertsWithDanglingSymptoms.isEmpty()) {
				return;
			}
			Iterator<Map.Entry<AlertDefinitionData, Set<String>>> iterator = alertsWithDanglingSymptoms.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<AlertDefinitionData, Set<String>> entry = iterator.next();
				if (entry.getValue().contains(data.getUniqueKey())) {
					relationship.addProblemId(entry.getKey().getUniqueKey());
					entry.getValue().remove(data.getUniqueKey());
				}
				if (entry.getValue().size() == 0) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public void saveSymptomDefinitions(Map<SymptomDefinitionData, SymptomRelationship> symptomDefMap
											, boolean doVersionCheck) {
		if (symptomDefMap == null || symptomDefMap.isEmpty()) {
			throw new IllegalArgumentException("Null or empty symptomDefMap. Cannot save symptom definition");
		}
		Map<IGlobalSerializable, Map <String, String>> putValuesWithMetadata 
			= new HashMap <IGlobalSerializable, Map<String, String>>();
		for (Map.Entry<SymptomDefinitionData, SymptomRelationship> entry : symptomDefMap.entrySet()) { 
			putValuesWithMetadata.put(entry.getKey(), createSymptomMetaData(entry.getKey()));
			putValuesWithMetadata.put(entry.getValue(), null);
			fixAlertsWithDanglingSymptoms(entry.getKey(), entry.getValue());
		}
		
		globalPersistence.batchPutDelete("SymptomProblemDefinition", 
				putValuesWithMetadata, null, doVersionCheck);
	}

	@Override
	public SymptomDefinitionData getSymptomDefinition(String symptomId) {
		
		if (symptomId == null || symptomId.isEmpty()) {
			throw new IllegalArgumentException("Null symptom definition Id. Cannot get symptom definition");
		}
		IGlobalSerializable result = globalPersistence.get("SymptomProblemDefinition", symptomId);
		
		if (result instanceof SymptomDefinitionData) {
			return (SymptomDefinitionData)result;
		} else {
			return null;
		}
	}
	
	@Override
	public Collection<SymptomDefinitionData> getSymptomDefinitionByMetadata(
			Map<String, String> metadataMap) {
		if (metadataMap == null || metadataMap.size() == 0) {
			throw new IllegalArgumentException("Invalid metadata map. Cannot get symptom definitions");
		}
		
		Map <String, IGlobalSerializable> result = 
				globalPersistence.queryByMetadata("SymptomProblemDefinition",
						metadataMap, GlobalKvStore.MetadataQueryOperator.AND);
		
		List<SymptomDefinitionData> definitions = new ArrayList<SymptomDefinitionData>(result.size());
		
		for(IGlobalSerializable v:result.values()){
			if (v instanceof SymptomDefinitionData) {
				definitions.add((SymptomDefinitionData)v);
			}
		}
		
		return definitions;
	}

	@Override
	public Collection<AlertDefinitionData> getAlertDefinitionByMetadata(
			Map<String, String> metadataMap) {
		if (metadataMap == null || metadataMap.size() == 0) {
			throw new IllegalArgumentException("Invalid metadata map. Cannot get alert definitions");
		}
		
		Map <String, IGlobalSerializable> result = 
				globalPersistence.queryByMetadata("SymptomProblemDefinition",
						metadataMap, GlobalKvStore.MetadataQueryOperator.AND);
		
		List<AlertDefinitionData> definitions = new ArrayList<AlertDefinitionData>(result.size());
		
		for(IGlobalSerializable v:result.values()){
			if (v instanceof AlertDefinitionData) {
				definitions.add((AlertDefinitionData)v);
			}
		}
		
		return definitions;
	}
	
	@Override
	public Collection<SymptomDefinitionData> getAllSymptomDefinitions() {
		
		Map <String, IGlobalSerializable> queryResults = 
				globalPersistence.queryStartsWith("SymptomProblemDefinition", 
						SymptomDefinitionData.class.getName(), "SymptomDefinition-");
		if (queryResults == null || queryResults.isEmpty()) {
			return Collections.emptyList();
		}
		
		Collection<IGlobalSerializable> values = queryResults.values();
		List<SymptomDefinitionData> symptoms = new ArrayList<SymptomDefinitionData>(values.size());
		
		for (IGlobalSerializable v:values) {
			symptoms.add((SymptomDefinitionData)v);
		}
		return symptoms;
	}

	@Override
	public void deleteSymptomDefinition(SymptomDefinitionData symptomDefinitionData,
														SymptomRelationship symptomRelationship
														, boolean markAsDeleted) {
		if (symptomDefinitionData == null) {
			throw new IllegalArgumentException("Null symptom definition Id. Cannot delete symptom definition");
		}
		
		if (markAsDeleted) {
			Map<IGlobalSerializable, Map <String, String>> putValuesWithMetadata 
				= new HashMap <IGlobalSerializable, Map<String, String>>();
				putValuesWithMetadata.put(symptomDefinitionData, createSymptomMetaData(symptomDefinitionData));
			if (symptomRelationship != null) {
				putValuesWithMetadata.put(symptomRelationship, null);
			}
			
			globalPersistence.batchPutDelete("SymptomProblemDefinition", 
				putValuesWithMetadata, null, true);
		} else {
			Set<IGlobalSerializable> deleteValues = Sets.newHashSet(new IGlobalSerializable[]{symptomDefinitionData});
			if (symptomRelationship != null) {
				deleteValues.add(symptomRelationship);
			}
			globalPersistence.batchPutDelete(
					"SymptomProblemDefinition", null, null, deleteValues, true);
		}
	}
	
	@Override
	public void createAlertDefinition(AlertDefinitionData alertDefinitionData) {
		// CREATE_ONLY with both version and symptom checks on, so an existing definition or any
		// missing symptom fails the call.
		createOrUpdateAlertDefinition(alertDefinitionData, Constants.CreationFlag.CREATE_ONLY, true, true);
	}
	
	@Override
	public void updateAlertDefinition(AlertDefinitionData updatedData) {
		createOrUpdateAlertDefinition(updatedData, Constants.CreationFlag.UPDATE_ONLY, true, true);
	}
	
	@Override
	public void createOrUpdateAlertDefinition(AlertDefinitionData alertDefinitionData, Constants.CreationFlag flag) {
		createOrUpdateAlertDefinition(alertDefinitionData, flag, true, true);
	}
	
	@Override
	public void createOrUpdateAlertDefinition(AlertDefinitionData alertDefinitionData,
			Constants.CreationFlag flag, boolean doversionCheck, boolean doSymptomCheck) {
		if (alertDefinitionData == null) {
			throw new IllegalArgumentException("Null alert definition data. Cannot update alert definition");
		}
		
		validateWildCardDefinitionRestrictions(alertDefinitionData);
		
		Set<SymptomRelationship> finalSymptomRelationships = null;
		
		Set<String> newSymptoms = alertDefinitionData.getSymptoms();
		
		// 1st check for an existing definition
		AlertDefinitionData existingData = getAlertDefinition(alertDefinitionData.getUniqueKey());
		if (existingData == null) {
			// Update-type flags require an existing definition, even a soft-deleted one.
			if (flag == Constants.CreationFlag.UPDATE_ONLY || flag == Constants.CreationFlag.UPDATE_IF_NOT_DIRTY) {
				throw new RuntimeException("Cannot update alert definition " + alertDefinitionData.getAlertDefinitionId() + " because it does not exist in the system");
			}

			// a new definition starts at version 0
			alertDefinitionData.setVersion(0L);
		} else {
			// CREATE_OR_SKIP leaves any stored definition untouched, deleted or not.
			if (flag == Constants.CreationFlag.CREATE_OR_SKIP) {
				logger.debug("Skip creating alert definition " + existingData.getId());
				return;
			}
			
			if (flag == Constants.CreationFlag.CREATE_ONLY) {
				throw new LocalizedRuntimeException(LocalizedMsg._tr("Alert definition %1 already exists", 
						new Object[]{StringUtils.isBlank(alertDefinitionData.getName())?alertDefinitionData.getAlertDefinitionId() : alertDefinitionData.getName()}));
			}
			
			// UPDATE_IF_NOT_DIRTY protects user edits; the other flags that reach this point
			// overwrite them with only a warning.
			if (existingData.isModifiedByUser() && flag == Constants.CreationFlag.UPDATE_IF_NOT_DIRTY) {
				throw new DefinitionModifiedException(LocalizedMsg._tr( "Alert Definition %1 is modified by user and will not be updated",
						new Object[]{StringUtils.isBlank(alertDefinitionData.getName())?alertDefinitionData.getAlertDefinitionId() : alertDefinitionData.getName()}));
				
			}
			
			if (existingData.isModifiedByUser()) {
				logger.warn("Clobbering the user modified definition " + existingData.getAlertDefinitionId() + " with a pristine one");
			}
		}
		
		// 2nd check for missing symptoms
		if (existingData == null ||
				existingData.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
			// this alert definition is new or was deleted.
			// We just need to verify that all symptoms are available
			Set<SymptomRelationship> newSymptomRelationships = new HashSet<SymptomRelationship>();
			// A new or soft-deleted definition has no live links, so every listed symptom is
			// linked afresh instead of being diffed against the stored copy.
			Set<String> missingSymptoms = new HashSet<String>();
			if (!getSymptomRelationships(newSymptoms,
					newSymptomRelationships, missingSymptoms)) {
				// With the check off, the alert is still saved, linked to whichever symptoms
				// exist, and parked with the missing ones until fixAlertsWithDanglingSymptoms
				// links them.
				if (doSymptomCheck) {
					String msg = "Cannot create alert definition " + alertDefinitionData.getAlertDefinitionId() + " because dependent symptoms " + missingSymptoms.toString() + " are not available";
					logger.error(msg);
					throw new RuntimeException(msg);
				} else {
					String msg = "Creating alert definition " 
							+ alertDefinitionData.getAlertDefinitionId() + " without setting up dependency on Symptoms " 
							+ missingSymptoms + " becaues they are not yet available";
					
					logger.warn(msg);
					synchronized (alertsWithDanglingSymptoms) {
						alertsWithDanglingSymptoms.put(alertDefinitionData, missingSymptoms);
					}
				}
			}
			
			// link the found symptom relationships to this alert definition
			for (SymptomRelationship sr : newSymptomRelationships) {
				// Each found relationship gets this alert's unique key added to its problem-id
				// set.
				sr.addProblemId(alertDefinitionData.getUniqueKey());
			}
			
			if (existingData != null) {
				// If there is an existing deleted data then set version
				alertDefinitionData.setVersion(existingData.getVersion());
			}
			finalSymptomRelationships = newSymptomRelationships;
		} else {
			// now compare the symptoms
			Set<String> oldSymptoms = existingData.getSymptoms();
			
			// Diffs old and new symptom ids, e.g. old {S1,S2} and new {S2,S3} give removed {S1}
			// and added {S3}. S2's relationship is not touched or rewritten.
			Set<String> removedSymptoms = MiscUtils.setDifference(oldSymptoms, newSymptoms);
			Set<String> addSymptoms = MiscUtils.setDifference(newSymptoms, oldSymptoms);
			
			// we need to modify the symptom relationships for the removed and added symptoms to account for the change in this alert def
			Set<SymptomRelationship> removedSymptomRelationships = new HashSet<SymptomRelationship>();
			Set<SymptomRelationship> addSymptomRelationships = new HashSet<SymptomRelationship>();
			
			Set<String> missingSymptoms = new HashSet<String>();
			// Both lookups share one missingSymptoms set, so the error lists gaps from either
			// side. A removed symptom whose relationship no longer exists also counts as missing.
			boolean getRemoveSymptoms = getSymptomRelationships(removedSymptoms, 
					removedSymptomRelationships, missingSymptoms);
			
			boolean getAddSymptoms = getSymptomRelationships(addSymptoms, 
					addSymptomRelationships, missingSymptoms);
			
			if (getRemoveSymptoms && getAddSymptoms) {
				
				for (SymptomRelationship srs : removedSymptomRelationships) {
					srs.removeProblemId(alertDefinitionData.getAlertDefinitionId());
				}
				
				for (SymptomRelationship srs : addSymptomRelationships) {
					srs.addProblemId(alertDefinitionData.getAlertDefinitionId());
				}
				
				// Set the version of the updated alert definition
				alertDefinitionData.setVersion(existingData.getVersion());
				
				// Only relationships that changed are put in the batch; those of symptoms kept on
				// both sides are left out.
				finalSymptomRelationships = new HashSet<SymptomRelationship>(); 
				finalSymptomRelationships.addAll(removedSymptomRelationships);
				finalSymptomRelationships.addAll(addSymptomRelationships);
				
				logger.info("Verified that alert definition " + alertDefinitionData.getAlertDefinitionId() + " exists. Updating it");
			} else {
				// we had some missing symptoms
				if (doSymptomCheck) {
					String msg = "Cannot update alert definition " + alertDefinitionData.getAlertDefinitionId() + " because dependent symptoms " + missingSymptoms.toString() + " are not available";
					logger.error(msg);
					throw new RuntimeException(msg);
				} else {
					String msg = "Creating alert definition " 
							+ alertDefinitionData.getAlertDefinitionId() + " without setting up dependency on Symptoms " 
							+ missingSymptoms + " becaues they are not yet available";
					
					logger.warn(msg);

					synchronized (alertsWithDanglingSymptoms) {
						alertsWithDanglingSymptoms.put(alertDefinitionData, missingSymptoms);
					}
				}
			}
		}
		
		// save the alert definition together with its symptom relationships
		saveAlertDefinition(alertDefinitionData, finalSymptomRelationships, doversionCheck);
		
	}
	
	/*
	 *  Validates the restrictions specific to a wild card definition
	 *  1. If any field of ad (adapterKind, resourceKind) is wild card then both must be wild cards
	 *  2. A wild card definition cannot contain symptom definitions not of type SELF in it
	 *  3. A wild card definition cannot contain symptoms which are not wild card.
	 */

	private void validateWildCardDefinitionRestrictions(AlertDefinitionData alertDefinitionData) {
		// The wildcard markers differ in case: the adapter kind must be "ALL" and the resource
		// kind "All". A definition with neither marker is not a wildcard and returns here
		// unchecked.
		if (!(alertDefinitionData.getAdapterKind().equals("ALL") ||
			  alertDefinitionData.getResourceKind().equals("All"))) {
			return;
		}
		
		// A definition with exactly one wildcard field is rejected, e.g. adapter kind "ALL" with
		// resource kind "Host".
		if ((alertDefinitionData.getAdapterKind().equals("ALL") &&
				 !alertDefinitionData.getResourceKind().equals("All")) ||
				 !alertDefinitionData.getAdapterKind().equals("ALL") &&
				  alertDefinitionData.getResourceKind().equals("All")) {
			throw new IllegalArgumentException(String.format("Resourcekind should be \"%s\" when adapterkind is \"%s\"",
															"All",
															"ALL"));
		}
		
		// This is the definition's own map from symptom id to relation type, not the store lookup
		// of the same name.
		Map<String, Constants.RelationTypeEnum> symptomRelationships = alertDefinitionData.getSymptomRelationships();
		for (Map.Entry<String, Constants.RelationTypeEnum> entry : symptomRelationships.entrySet()) {
			if (entry.getValue() != Constants.RelationTypeEnum.SELF) {
				throw new RuntimeException("Invalid definition. " +
										   "Wild card definitions can only contain Symptom Definitions on SELF");
			}
		}
		
		// Symptom definitions are fetched through a service looked up from Spring, not through
		// this class's store access.
		Collection<SymptomDefinitionData> defs = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_DEFINITION,
				ISymptomDefinitionDataService.class).getSymptomDefinitions(symptomRelationships.keySet());
		
		for (SymptomDefinitionData def: defs) {
			if (!def.getAdapterKind().equals("ALL") && 
				  !def.getResourceKind().equals("All")) {
				throw new RuntimeException("Invalid definition. " +
										   "Wild card definitions can only contain wild card Symptom Definitions");
			}
		}

	}

	@Override
	public void saveAlertDefinition(AlertDefinitionData alertDefinitionData, Set<SymptomRelationship> relations,
			boolean doVersionCheck) {
		
		if (alertDefinitionData == null) {
			String msg = "Cannot save null AlertDefinition";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}

		if (relations == null) {
			globalPersistence.putWithMetadata("SymptomProblemDefinition",
					alertDefinitionData, createProblemMetaData(alertDefinitionData), false);
		}
		else {
			Map<IGlobalSerializable, Map <String, String>> putValuesWithMetadata 
				= new HashMap <IGlobalSerializable, Map<String, String>>();
			
			putValuesWithMetadata.put(alertDefinitionData, createProblemMetaData(alertDefinitionData));
			
			for (SymptomRelationship s : relations) {
				putValuesWithMetadata.put(s, null);
			}
			
			globalPersistence.batchPutDelete("SymptomProblemDefinition", 
					putValuesWithMetadata, null, doVersionCheck);
		}

	}
	
	@SuppressWarnings("unchecked")
	private static <T> Set<T> convertToType(Map<String, IGlobalSerializable> resultMap) {
		Set<T> resultSet = new HashSet<T>(resultMap.size());
		for (IGlobalSerializable value : resultMap.values()) {
			T ad = (T) value;
			if (ad != null) {
				resultSet.add(ad);
			}
		}

		return resultSet;
	}
	
	@Override
	public Set<AlertDefinitionData> getAlertDefinitions(Set<String> uniqueKeys) {
		if (uniqueKeys == null || uniqueKeys.isEmpty()) {
			String msg = "Invalid Input. Cannot retrieve AlertDefinition";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		Map<String, IGlobalSerializable> batchResults = 
				globalPersistence.batchGet("SymptomProblemDefinition", uniqueKeys);
		return convertToType(batchResults);
		
	}

	@Override
	public Set<AlertDefinitionData> getAllAlertDefinitions() {
		Map <String, IGlobalSerializable> queryResults = 
				globalPersistence.queryStartsWith("SymptomProblemDefinition", 
						AlertDefinitionData.class.getName(), "AlertDefinition-");
		if (queryResults == null || queryResults.isEmpty()) {
			return Collections.emptySet();
		}

		return convertToType(queryResults);
	}

	@Override
	public boolean getSymptomRelationships(Set<String> symptoms,
			Set<SymptomRelationship> symptomRelationships) {
		Set<String> missingSymptoms = new HashSet<String>();
		return getSymptomRelationships(symptoms, symptomRelationships, missingSymptoms);

	}

	@Override
	public boolean getSymptomRelationships(Set<String> symptoms,
			Set<SymptomRelationship> symptomRelationships, Set<String> missingSymptoms) {
		if (symptoms == null || symptomRelationships == null || missingSymptoms == null) {
			return false;
		}
		
		Set<String> relations = new HashSet<String>();
		for (String symptom : symptoms) {
			relations.add(SymptomRelationship.constructUniqueKey(symptom));
		}
		symptomRelationships.addAll(getSymptomRelationships(relations));
		
		// check for existing symptoms
		Set<String> result = new HashSet<String>();
		// Iterates the whole output set, so relationships the caller put there beforehand also
		// count as found.
		for (SymptomRelationship relationship : symptomRelationships) {
			result.add(relationship.getSymptomId());
		}

		for (String symptom : symptoms) {
			if (!result.contains(symptom)) {
				missingSymptoms.add(symptom);
			}
		}		

		if (!missingSymptoms.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public AlertDefinitionData getAlertDefinition(String uniqueKey) {
		try {
			Set<AlertDefinitionData> dataResults = getAlertDefinitions(Sets.newHashSet(new String[]{uniqueKey}));
			if (dataResults == null || dataResults.isEmpty()) {
				return null;
			}
			if (dataResults.size() != 1) {
				logger.error("Persistence store is in a invalid state. Multiple alert definitions found for id " + uniqueKey);
				return null;
			}
			return dataResults.iterator().next();
		} catch (Exception e) {
			throw new RuntimeException("Cannot retrieve the alert definition " + uniqueKey, e);
		}
		
	}

	@Override
	public Set<AlertDefinitionData> getAlertDefinitionsForAdapter(String adapterKind) {
		Set<AlertDefinitionData> result = getAllAlertDefinitions();
		Iterator<AlertDefinitionData> iter = result.iterator();
		while (iter.hasNext()) {
			AlertDefinitionData ad = iter.next();
			if (ad.getAdapterSource() != null && ad.getAdapterSource().equals(adapterKind)) {
				continue;
			}
			iter.remove();
		}
		return result;
	}

	@Override
	public void deleteAlertDefinitions(Set<AlertDefinitionData> alertDefinitions, boolean markAsDeleted) {
		
		Map<String, SymptomRelationship> symptomRelationships = new HashMap<String, SymptomRelationship>();
		for (AlertDefinitionData data : alertDefinitions) {
			Set<String> symptoms = data.getSymptoms();
			Set<SymptomRelationship> removedSymptoms = new HashSet<SymptomRelationship>();
			boolean success = getSymptomRelationships(symptoms, removedSymptoms);
			if (!success) {
				logger.warn("Cannot fetch all symptom relation objects related to Alert definition " + data.getAlertDefinitionId());
			}
			for (SymptomRelationship srs : removedSymptoms) {
				// if we already modified this relationship, update that copy instead
				SymptomRelationship relationship = symptomRelationships.get(srs.getSymptomId());
				if (relationship != null) {
					relationship.removeProblemId(data.getAlertDefinitionId());
				} else {
					srs.removeProblemId(data.getAlertDefinitionId());
					symptomRelationships.put(srs.getSymptomId(), srs);
				}
			}
			// Set for hard deletes too; with markAsDeleted, createProblemMetaData turns it into
			// the "Deleted" tag.
			data.setStatus(Constants.DefinitionStatusEnum.STATUS_DELETED);
		}
		deleteAlertDefinitions(alertDefinitions, new HashSet<SymptomRelationship>(symptomRelationships.values()), markAsDeleted);
	}
	
	@Override
	public boolean deleteAlertDefinitions(Set<AlertDefinitionData> alertDefinitions,
			Set<SymptomRelationship> symptomRelationships, boolean markAsDeleted) {
		if (alertDefinitions == null || alertDefinitions.isEmpty()) {
			String msg = "Invalid Input. Cannot delete AlertDefinitions";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		if (markAsDeleted) {
			Map<IGlobalSerializable, Map <String, String>> putValuesWithMetadata 
			= new HashMap <IGlobalSerializable, Map<String, String>>();
			for (AlertDefinitionData def : alertDefinitions) {
				putValuesWithMetadata.put(def, createProblemMetaData(def));
			}
			
			for (SymptomRelationship s : symptomRelationships) {
				putValuesWithMetadata.put(s, null);
			}
			
			globalPersistence.batchPutDelete(
					"SymptomProblemDefinition", putValuesWithMetadata, null, true);
		} else {
			Set<IGlobalSerializable> deleteValues = new HashSet<IGlobalSerializable>(alertDefinitions);
			Set<IGlobalSerializable> putValues = new HashSet<IGlobalSerializable>(symptomRelationships);
			
			globalPersistence.batchPutDelete(
					"SymptomProblemDefinition", putValues, null, deleteValues, true);
		}
		return true;
	}

	
	@Override
	public Set<SymptomRelationship> getSymptomRelationships(Set<String> uniqueKeys) {
		if (uniqueKeys == null) {
			String msg = "Invalid Input. Cannot retrieve symptomRelationship";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		if (uniqueKeys.isEmpty()) {
			return new HashSet<SymptomRelationship>();
		}
		Map<String, IGlobalSerializable> batchResults = 
				globalPersistence.batchGet("SymptomProblemDefinition", uniqueKeys);
		if (uniqueKeys.size() != batchResults.size()) {
			logger.error("Could not retrieve all the requested symptom relationships.\nRequested: " + uniqueKeys + "\nRetrieved: " + batchResults.values());
		}
		return convertToType(batchResults);
	}

	@Override
	public void createNamespace(String namespace) {
		globalPersistence.createNamespace(namespace);
	}

	@Override
	public ResourceViolationInfo getResourceViolationInfo(String uniqueKey) {
		if (uniqueKey == null || uniqueKey.isEmpty()) {
			String msg = "Invalid Input. Cannot retrieve ResourceViolationInfo";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		return (ResourceViolationInfo)globalPersistence.get("ResourceViolation", uniqueKey);
	}

	@Override
	public void deleteResourceViolationInfo(String uniqueKey) {
		if (uniqueKey == null || uniqueKey.isEmpty()) {
			String msg = "Invalid Input. Cannot delete ResourceViolationInfo";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		// Deletes through batchAction with only the delete argument non-null.
		globalPersistence.batchAction("ResourceViolation", null, null, Collections.singleton(uniqueKey), false);
		return;
	}

	@Override
	public void saveResourceViolationInfo(ResourceViolationInfo info) {
		if (info == null) {
			throw new IllegalArgumentException("Null Resource Violation Info. Cannot save.");
		}
		
		Set<IGlobalSerializable> putValues = new HashSet<IGlobalSerializable>();
		putValues.add(info);
		
		// Saves through batchAction with only the put argument non-null.
		globalPersistence.batchAction("ResourceViolation", putValues, null, null, false);
	}

	@Override
	public Node exportAlertDefinitions(Collection<String> alertIds) {
		
		Collection<AlertDefinitionData> problems = getAlertDefinitions(new HashSet<String>(alertIds));
		
		Node node = DescribeConversionUtil.makeProblemDefinitionXMLElement(problems);
		
		return node;
	}
	
	/**
	 * Maps alerts saved while some symptoms were missing to those missing ids. The map is kept
	 * only in memory, is filled by createOrUpdateAlertDefinition and is drained by
	 * fixAlertsWithDanglingSymptoms.
	 */
	private Map<AlertDefinitionData, Set<String>> alertsWithDanglingSymptoms = new HashMap<AlertDefinitionData, Set<String>>();
}
