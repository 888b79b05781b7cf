/*
 * Keeps policy records in the "Policy" namespace of a global persistence store and builds a fixed
 * default policy for seven VMWARE resource kinds. Each stored record carries metadata under
 * "name". Only the default policy also gets "default_policy"="true". createPolicy and updatePolicy
 * query the name entry to keep names unique, while getDefaultPolicy and updateDefaultPolicy query
 * the default flag. Non-default policies get a priority equal to the number of stored records at
 * creation time, the default gets Integer.MAX_VALUE, and deletePolicy closes the gap by shifting
 * higher priorities down by one. The constructor creates the namespace, so every other call relies
 * on it having run first.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.policy.CapacityDetermination;
import com.vmware.statsplatform.persistence.policy.CapacityTimeRemainingSettings;
import com.vmware.statsplatform.persistence.policy.EnabledThresholdPair;
import com.vmware.statsplatform.persistence.policy.IPolicyDataService;
import com.vmware.statsplatform.persistence.policy.IdleSettings;
import com.vmware.statsplatform.persistence.policy.LogicOperator;
import com.vmware.statsplatform.persistence.policy.ObjectTypeSettings;
import com.vmware.statsplatform.persistence.policy.PolicyData;
import com.vmware.statsplatform.persistence.policy.PoweredOffSettings;
import com.vmware.statsplatform.persistence.policy.StressedSettings;
import com.vmware.statsplatform.persistence.policy.UnderusedSettings;
import com.vmware.statsplatform.persistence.policy.UsableCapacitySettings;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IPolicyDataService over one IGlobalPersistence instance and holds no cached policies,
 * so every read goes back to the store; store failures are logged and rethrown as RuntimeException
 * with the store error as cause, and bad arguments become IllegalArgumentException.
 */
public class PolicyDataService implements IPolicyDataService {

    /**
     * Namespace passed to every persistence call in this class; the constructor creates it before
     * any read or write.
     */
    private static final String POLICY_NAME_SPACE = "Policy";
    /**
     * Metadata key holding the policy name; createPolicy and updatePolicy query by it to reject a
     * name already held by another record.
     */
    private static final String POLICY_NAME_METADATA_KEY = "name";
    /**
     * Metadata key written only for default policies by createMetaData; getDefaultPolicy and
     * updateDefaultPolicy find the default by querying this key with the value below.
     */
    private static final String POLICY_DEFAULT_POLICY_METADATA_KEY = "default_policy";
    private static final String POLICY_DEFAULT_POLICY_METADATA_VALUE = "true";
    private static Logger logger = LoggerFactory.getLogger(PolicyDataService.class);

    /**
     * Store behind all operations; it must be non-null, because the constructor calls
     * createNamespace on it straight away.
     */
    private IGlobalPersistence globalPersistence = null;

    /**
     * Creating the namespace here means later put, get, query and batch calls all target a
     * namespace that this constructor has already asked the store to create.
     */
    public PolicyDataService(IGlobalPersistence globalPersistence) {
        this.globalPersistence = globalPersistence;
        globalPersistence.createNamespace(POLICY_NAME_SPACE);
    }

    @Override
    public UUID createPolicy(PolicyData policy) {
        if (policy == null) {
            String msg = "createPolicy got null policy";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // The name check runs before createUniqueId, so a rejected call never reaches the id,
        // priority or timestamp steps.
        Map<String, IGlobalSerializable> policyMap =
                globalPersistence.queryByMetadata(POLICY_NAME_SPACE, POLICY_NAME_METADATA_KEY, policy.getName());
        // Any record with this name blocks creation, the default policy included.
        if (policyMap.size() > 0) {
            String msg = "Policy with name " + policy.getName() + " already exist";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        policy.createUniqueId();
        // The default sits at Integer.MAX_VALUE, above every count-based priority, which is why
        // deletePolicy can skip it when shifting others down.
        if (policy.isDefaultPolicy()) {
            policy.setPriority(Integer.MAX_VALUE);
        } else {
            // Priority is the count of all stored records, default included: with non-default
            // priorities 0 and 1 plus a default stored, the size is 3 and the new policy gets 3.
            Collection<PolicyData> allPolicies = getAllPolicies();
            policy.setPriority(allPolicies.size());
        }
        // Milliseconds since the epoch at the moment of writing.
        policy.setLastModifiedTime(new Date().getTime());
        try {
            // The metadata built here is what lets later name and default-flag queries find this
            // record.
            globalPersistence.putWithMetadata(POLICY_NAME_SPACE, policy, createMetaData(policy), true);
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to create policy with name "
                    + policy.getName(), ex);
            throw new RuntimeException(ex);
        }
        return policy.getId();
    }

    @Override
    public void updatePolicy(PolicyData policy) {
        if (policy == null) {
            String msg = "updatePolicy got null policy";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        if (policy.getId() == null) {
            String msg = "updatePolicy got null policy id";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        if (policy.getName() == null) {
            String msg = "updatePolicy got null policy name";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        PolicyData savedPolicy = null;
        try {
            // Loads by the key PolicyData derives from the id string, the same key getPolicy and
            // deletePolicy use.
            savedPolicy = (PolicyData) globalPersistence.get(POLICY_NAME_SPACE,
                    PolicyData.constructUniqueKey(policy.getId().toString()));
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to get policy with id "
                    + policy.getId(), ex);
            throw new RuntimeException(ex);
        }
        // A null result is treated as no such record and reported as a bad argument rather than a
        // store failure.
        if (savedPolicy == null) {
            String msg = "updatePolicy non-exist policy id:" + policy.getId();
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        Map<String, IGlobalSerializable> policyMap = null;
        try {
            policyMap = globalPersistence.queryByMetadata(POLICY_NAME_SPACE, POLICY_NAME_METADATA_KEY, policy.getName());
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to queryByMetadata for policy with id "
                    + policy.getId(), ex);
            throw new RuntimeException(ex);
        }
        // Only the first record with this name is compared. For example, renaming policy A to B's
        // name finds B, whose id differs, and throws; saving A under its current name finds A
        // itself and passes.
        if (policyMap.size() > 0) {
            PolicyData sameNamedPolicy = (PolicyData) policyMap.values().iterator().next();
            if (!sameNamedPolicy.getId().equals(policy.getId())) {
                String msg = "Policy with name " + policy.getName() + " already exist";
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            }
        }
        // The stored record, not the caller's object, is what gets written, so any stored field
        // that assign leaves alone survives the update.
        savedPolicy.assign(policy);
        // Set after assign so the saved time is this write's time, whatever the merge copied.
        savedPolicy.setLastModifiedTime(new Date().getTime());
        try {
            // Metadata is rebuilt from the merged record, so the name entry follows a rename and
            // the default flag follows the merged record's state.
            globalPersistence.putWithMetadata(POLICY_NAME_SPACE, savedPolicy, createMetaData(savedPolicy), true);
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to update policy with id "
                    + policy.getId(), ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void deletePolicy(UUID policyId) {
        if (policyId == null) {
            String msg = "deletePolicy got null policyId";
            logger.info(msg);
            throw new IllegalArgumentException(msg);
        }
        // Looked up first so a missing id fails before any write is attempted.
        PolicyData toBeDeletedPolicy = getPolicy(policyId);
        if (toBeDeletedPolicy == null) {
            String msg = "deletePolicy non-exist policy id:" + policyId;
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // The list still contains the record being deleted, but its priority is never greater than
        // itself, so it is never put in the update set.
        Collection<PolicyData> allPolicies = getAllPolicies();
        Set<IGlobalSerializable> needAdjustedPriorityPolicySet = new HashSet<>();
        for (PolicyData policy : allPolicies) {
            // Skipping the default keeps it at Integer.MAX_VALUE; without this, deleting any
            // lower-priority policy would drop it to MAX_VALUE - 1.
            if (policy.isDefaultPolicy()) {
                continue;
            }
            if (policy.getPriority() > toBeDeletedPolicy.getPriority()) {
                // The loaded objects are changed in place and then written back as whole records.
                policy.setPriority(policy.getPriority() - 1);
                needAdjustedPriorityPolicySet.add(policy);
            }
        }
        try {
            // The priority updates and the removal of the deleted key go to the store in one
            // batchAction call rather than as separate writes.
            globalPersistence.batchAction(POLICY_NAME_SPACE, needAdjustedPriorityPolicySet, null,
                    Collections.singleton(PolicyData.constructUniqueKey(policyId.toString())), false);
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to delete policy "
                    + policyId, ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public PolicyData getPolicy(UUID policyId) {
        if (policyId == null) {
            String msg = "getPolicy got null policyId";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        try {
            return (PolicyData) globalPersistence.get(POLICY_NAME_SPACE,
                    PolicyData.constructUniqueKey(policyId.toString()));
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to get policy " + policyId, ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Collection<PolicyData> getAllPolicies() {
        try {
            Map<String, IGlobalSerializable> policyMap =
                    globalPersistence.queryStartsWith(POLICY_NAME_SPACE, null, "Policy.");
            // A null or empty result becomes an immutable empty list, so callers can iterate
            // without a null check.
            if (policyMap == null || policyMap.isEmpty()) {
                return Collections.emptyList();
            }
            // Sized to the value count so the list does not grow while copying.
            Collection<PolicyData> result = new ArrayList<>(policyMap.values().size());
            for (IGlobalSerializable v : policyMap.values()) {
                result.add((PolicyData) v);
            }
            return result;
        } catch (Exception e) {
            logger.error("IGlobalPersistence request failed, unable to get all policies", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateDefaultPolicy(PolicyData defaultPolicy) {
        Map<String, IGlobalSerializable> policyMap = null;
        try {
            policyMap =
                    globalPersistence.queryByMetadata(POLICY_NAME_SPACE, POLICY_DEFAULT_POLICY_METADATA_KEY,
                            POLICY_DEFAULT_POLICY_METADATA_VALUE);
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to queryByMetadata for default policy", ex);
            throw new RuntimeException(ex);
        }
        // Existence is judged by the flag query alone; the found record's id is not compared with
        // the caller's id here, only inside updatePolicy's own checks.
        if (policyMap.size() > 0) {
            updatePolicy(defaultPolicy);
        } else {
            // Only the name and object-type settings are copied into a fresh object; createPolicy
            // then gives it a new id, priority Integer.MAX_VALUE and a timestamp, and every other
            // field of the caller's object is dropped.
            PolicyData toBeCreatedDefaultPolicy = new PolicyData();
            toBeCreatedDefaultPolicy.setName(defaultPolicy.getName());
            toBeCreatedDefaultPolicy.setObjectTypeSettingMap(defaultPolicy.getObjectTypeSettingMap());
            toBeCreatedDefaultPolicy.setDefaultPolicy(true);
            createPolicy(toBeCreatedDefaultPolicy);
        }
    }

    @Override
    public PolicyData getDefaultPolicy() {
        Map<String, IGlobalSerializable> policyMap = null;
        try {
            policyMap =
                    globalPersistence.queryByMetadata(POLICY_NAME_SPACE, POLICY_DEFAULT_POLICY_METADATA_KEY,
                            POLICY_DEFAULT_POLICY_METADATA_VALUE);
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to queryByMetadata for default policy", ex);
            throw new RuntimeException(ex);
        }
        if (policyMap.size() > 0) {
            // If several records carry the flag, which one is returned depends on the map's
            // iteration order.
            return (PolicyData) policyMap.values().iterator().next();
        }
        // Built by createDefaultPolicy, so it is named "Default Policy"; if a non-default record
        // already holds that name, createPolicy throws here.
        PolicyData defaultPolicy = createDefaultPolicy();
        // stored only long enough to get an id and priority, then removed again
        UUID defaultPolicyId = createPolicy(defaultPolicy);
        // deletePolicy shifts only priorities greater than the removed one, and the removed one is
        // Integer.MAX_VALUE, so no other record changes. The returned object keeps the id and
        // priority that createPolicy set on it.
        deletePolicy(defaultPolicyId);
        return defaultPolicy;
    }

    /**
     * Builds an unsaved default policy with settings for seven resource kinds under the "VMWARE"
     * adapter. Each kind calls the factories afresh, so no two kinds share a settings object or
     * map, and changing one kind's thresholds leaves the others untouched. VirtualMachine uses the
     * VM stressed and VM time-remaining factories, Datastore uses the datastore time-remaining
     * factory, and the other five use the non-VM variants of both.
     */
    public static PolicyData createDefaultPolicy() {
        Map<ResourceKindKey, ObjectTypeSettings> objectTypeSettingMap =
                new HashMap<ResourceKindKey, ObjectTypeSettings>();
        // VMWARE_VirtualMachine
        ResourceKindKey vmObjectTypeKey = new ResourceKindKey("VMWARE", "VirtualMachine");
        IdleSettings vmIdleSettings = createDefaultIdleSettings();
        PoweredOffSettings vmPoweredOffSettings = createDefaultPoweredOffSettings();
        UnderusedSettings vmUnderusedSettings = createDefaultUnderusedSettings();
        // Only VirtualMachine gets this variant, where cpu|cpu-allocation is enabled and there is
        // no memory-allocation entry.
        StressedSettings vmStressedSettings = createDefaultVMStressedSettings();
        UsableCapacitySettings vmUsableCapacitySettings = createDefaultUsableCapacitySettings();
        CapacityTimeRemainingSettings vmCapacityTimeRemainingSettings = createDefaultVMCapacityTimeRemainingSettings();
        ObjectTypeSettings vmObjectTypeSettings =
                new ObjectTypeSettings(vmIdleSettings, vmPoweredOffSettings, vmUnderusedSettings, vmStressedSettings,
                        vmUsableCapacitySettings, vmCapacityTimeRemainingSettings);
        objectTypeSettingMap.put(vmObjectTypeKey, vmObjectTypeSettings);
        // VMWARE_HostSystem
        ResourceKindKey hoObjectTypeKey = new ResourceKindKey("VMWARE", "HostSystem");
        IdleSettings hoIdleSettings = createDefaultIdleSettings();
        PoweredOffSettings hoPoweredOffSettings = createDefaultPoweredOffSettings();
        UnderusedSettings hoUnderusedSettings = createDefaultUnderusedSettings();
        // Host, cluster, datacenter, adapter instance and world all take the same non-VM stressed
        // and non-VM time-remaining factories, so their settings start out equal.
        StressedSettings hoStressedSettings = createDefaultNonVMStressedSettings();
        UsableCapacitySettings hoUsableCapacitySettings = createDefaultUsableCapacitySettings();
        CapacityTimeRemainingSettings hoCapacityTimeRemainingSettings =
                createDefaultNonVMDatastoreCapacityTimeRemainingSettings();
        ObjectTypeSettings hoObjectTypeSettings =
                new ObjectTypeSettings(hoIdleSettings, hoPoweredOffSettings, hoUnderusedSettings, hoStressedSettings,
                        hoUsableCapacitySettings, hoCapacityTimeRemainingSettings);
        objectTypeSettingMap.put(hoObjectTypeKey, hoObjectTypeSettings);
        // VMWARE_ClusterComputeResource
        ResourceKindKey clObjectTypeKey = new ResourceKindKey("VMWARE", "ClusterComputeResource");
        IdleSettings clIdleSettings = createDefaultIdleSettings();
        PoweredOffSettings clPoweredOffSettings = createDefaultPoweredOffSettings();
        UnderusedSettings clUnderusedSettings = createDefaultUnderusedSettings();
        StressedSettings clStressedSettings = createDefaultNonVMStressedSettings();
        UsableCapacitySettings clUsableCapacitySettings = createDefaultUsableCapacitySettings();
        CapacityTimeRemainingSettings clCapacityTimeRemainingSettings =
                createDefaultNonVMDatastoreCapacityTimeRemainingSettings();
        ObjectTypeSettings clObjectTypeSettings =
                new ObjectTypeSettings(clIdleSettings, clPoweredOffSettings, clUnderusedSettings, clStressedSettings,
                        clUsableCapacitySettings, clCapacityTimeRemainingSettings);
        objectTypeSettingMap.put(clObjectTypeKey, clObjectTypeSettings);
        // VMWARE_Datacenter
        ResourceKindKey dcObjectTypeKey = new ResourceKindKey("VMWARE", "Datacenter");
        IdleSettings dcIdleSettings = createDefaultIdleSettings();
        PoweredOffSettings dcPoweredOffSettings = createDefaultPoweredOffSettings();
        UnderusedSettings dcUnderusedSettings = createDefaultUnderusedSettings();
        StressedSettings dcStressedSettings = createDefaultNonVMStressedSettings();
        UsableCapacitySettings dcUsableCapacitySettings = createDefaultUsableCapacitySettings();
        CapacityTimeRemainingSettings dcCapacityTimeRemainingSettings =
                createDefaultNonVMDatastoreCapacityTimeRemainingSettings();
        ObjectTypeSettings dcObjectTypeSettings =
                new ObjectTypeSettings(dcIdleSettings, dcPoweredOffSettings, dcUnderusedSettings, dcStressedSettings,
                        dcUsableCapacitySettings, dcCapacityTimeRemainingSettings);
        objectTypeSettingMap.put(dcObjectTypeKey, dcObjectTypeSettings);
        // VMWARE_VMwareAdapter Instance
        ResourceKindKey vcObjectTypeKey = new ResourceKindKey("VMWARE", "VMwareAdapter Instance");
        IdleSettings vcIdleSettings = createDefaultIdleSettings();
        PoweredOffSettings vcPoweredOffSettings = createDefaultPoweredOffSettings();
        UnderusedSettings vcUnderusedSettings = createDefaultUnderusedSettings();
        StressedSettings vcStressedSettings = createDefaultNonVMStressedSettings();
        UsableCapacitySettings vcUsableCapacitySettings = createDefaultUsableCapacitySettings();
        CapacityTimeRemainingSettings vcCapacityTimeRemainingSettings =
                createDefaultNonVMDatastoreCapacityTimeRemainingSettings();
        ObjectTypeSettings vcObjectTypeSettings =
                new ObjectTypeSettings(vcIdleSettings, vcPoweredOffSettings, vcUnderusedSettings, vcStressedSettings,
                        vcUsableCapacitySettings, vcCapacityTimeRemainingSettings);
        objectTypeSettingMap.put(vcObjectTypeKey, vcObjectTypeSettings);
        // VMWARE_Datastore
        ResourceKindKey dsObjectTypeKey = new ResourceKindKey("VMWARE", "Datastore");
        IdleSettings dsIdleSettings = createDefaultIdleSettings();
        PoweredOffSettings dsPoweredOffSettings = createDefaultPoweredOffSettings();
        UnderusedSettings dsUnderusedSettings = createDefaultUnderusedSettings();
        // Datastore still uses the non-VM stressed settings; only its time-remaining settings
        // differ from the other non-VM kinds.
        StressedSettings dsStressedSettings = createDefaultNonVMStressedSettings();
        UsableCapacitySettings dsUsableCapacitySettings = createDefaultUsableCapacitySettings();
        CapacityTimeRemainingSettings dsCapacityTimeRemainingSettings =
                createDefaultDatastoreCapacityTimeRemainingSettings();
        ObjectTypeSettings dsObjectTypeSettings =
                new ObjectTypeSettings(dsIdleSettings, dsPoweredOffSettings, dsUnderusedSettings, dsStressedSettings,
                        dsUsableCapacitySettings, dsCapacityTimeRemainingSettings);
        objectTypeSettingMap.put(dsObjectTypeKey, dsObjectTypeSettings);
        // vSphere World (VMware)
        ResourceKindKey wdObjectTypeKey = new ResourceKindKey("VMWARE", "vSphere World");
        IdleSettings wdIdleSettings = createDefaultIdleSettings();
        PoweredOffSettings wdPoweredOffSettings = createDefaultPoweredOffSettings();
        UnderusedSettings wdUnderusedSettings = createDefaultUnderusedSettings();
        StressedSettings wdStressedSettings = createDefaultNonVMStressedSettings();
        UsableCapacitySettings wdUsableCapacitySettings = createDefaultUsableCapacitySettings();
        CapacityTimeRemainingSettings wdCapacityTimeRemainingSettings =
                createDefaultNonVMDatastoreCapacityTimeRemainingSettings();
        ObjectTypeSettings wdObjectTypeSettings =
                new ObjectTypeSettings(wdIdleSettings, wdPoweredOffSettings, wdUnderusedSettings, wdStressedSettings,
                        wdUsableCapacitySettings, wdCapacityTimeRemainingSettings);
        objectTypeSettingMap.put(wdObjectTypeKey, wdObjectTypeSettings);

        // The result has no id or priority yet; those are set only if it is passed to
        // createPolicy.
        PolicyData result = new PolicyData();
        result.setName("Default Policy");
        result.setObjectTypeSettingMap(objectTypeSettingMap);
        // This flag is what makes createMetaData add the default metadata entry when the object is
        // stored.
        result.setDefaultPolicy(true);
        return result;
    }

    /**
     * Builds idle thresholds keyed by dimension, where a child dimension is written as parent,
     * "|", child, as in "cpu|cpu-allocation". All 18 entries are enabled: cpu and mem keys at
     * 100.0, disk, datastore and space keys at 20.0, network keys at 1.0, combined with AND and
     * the value 90.0.
     */
    private static IdleSettings createDefaultIdleSettings() {
        Map<String, EnabledThresholdPair> idleSettingsDimensionSettingMap =
                new HashMap<String, EnabledThresholdPair>();
        String cpuDimensionKey = "cpu";
        EnabledThresholdPair cpuDimensionPair = new EnabledThresholdPair(true, 100.0);
        idleSettingsDimensionSettingMap.put(cpuDimensionKey, cpuDimensionPair);
        String cpuAllocDimensionKey = cpuDimensionKey + "|" + "cpu-allocation";
        EnabledThresholdPair cpuAllocDimensionPair = new EnabledThresholdPair(true, 100.0);
        idleSettingsDimensionSettingMap.put(cpuAllocDimensionKey, cpuAllocDimensionPair);
        String memDimensionKey = "mem";
        EnabledThresholdPair memDimensionPair = new EnabledThresholdPair(true, 100.0);
        idleSettingsDimensionSettingMap.put(memDimensionKey, memDimensionPair);
        String memGuestDimensionKey = memDimensionKey + "|" + "guest";
        EnabledThresholdPair memGuestDimensionPair = new EnabledThresholdPair(true, 100.0);
        idleSettingsDimensionSettingMap.put(memGuestDimensionKey, memGuestDimensionPair);
        String memHostDimensionKey = memDimensionKey + "|" + "host";
        EnabledThresholdPair memHostDimensionPair = new EnabledThresholdPair(true, 100.0);
        idleSettingsDimensionSettingMap.put(memHostDimensionKey, memHostDimensionPair);
        String diskIODimensionKey = "disk-io";
        EnabledThresholdPair diskIODimensionPair = new EnabledThresholdPair(true, 20.0);
        idleSettingsDimensionSettingMap.put(diskIODimensionKey, diskIODimensionPair);
        String diskDimensionKey = "disk";
        EnabledThresholdPair diskDimensionPair = new EnabledThresholdPair(true, 20.0);
        idleSettingsDimensionSettingMap.put(diskDimensionKey, diskDimensionPair);
        String dsDimensionKey = "datastore";
        EnabledThresholdPair dsDimensionPair = new EnabledThresholdPair(true, 20.0);
        idleSettingsDimensionSettingMap.put(dsDimensionKey, dsDimensionPair);
        // The overload below adds the same enabled 20.0 pair, so these five datastore sub-keys and
        // "space" match the datastore value set inline above.
        createDefaultIdleSettings(dsDimensionKey + "|" + "oio", idleSettingsDimensionSettingMap);
        createDefaultIdleSettings(dsDimensionKey + "|" + "number_read", idleSettingsDimensionSettingMap);
        createDefaultIdleSettings(dsDimensionKey + "|" + "number_write", idleSettingsDimensionSettingMap);
        createDefaultIdleSettings(dsDimensionKey + "|" + "read", idleSettingsDimensionSettingMap);
        createDefaultIdleSettings(dsDimensionKey + "|" + "write", idleSettingsDimensionSettingMap);
        createDefaultIdleSettings("space", idleSettingsDimensionSettingMap);
        String networkIODimensionKey = "network-io";
        EnabledThresholdPair networkIODimensionPair = new EnabledThresholdPair(true, 1.0);
        idleSettingsDimensionSettingMap.put(networkIODimensionKey, networkIODimensionPair);
        String networkDimensionKey = "net";
        EnabledThresholdPair networkDimensionPair = new EnabledThresholdPair(true, 1.0);
        idleSettingsDimensionSettingMap.put(networkDimensionKey, networkDimensionPair);
        String networkTrDimensionKey = networkDimensionKey + "|" + "transmitted";
        EnabledThresholdPair networkTrDimensionPair = new EnabledThresholdPair(true, 1.0);
        idleSettingsDimensionSettingMap.put(networkTrDimensionKey, networkTrDimensionPair);
        String networkRcDimensionKey = networkDimensionKey + "|" + "received";
        EnabledThresholdPair networkRcDimensionPair = new EnabledThresholdPair(true, 1.0);
        idleSettingsDimensionSettingMap.put(networkRcDimensionKey, networkRcDimensionPair);
        return new IdleSettings(LogicOperator.AND, 90.0, idleSettingsDimensionSettingMap);
    }

    /**
     * Adds one enabled entry at 20.0; a key already in the map is replaced, since HashMap.put
     * overwrites.
     */
    private static void createDefaultIdleSettings(String key, Map<String, EnabledThresholdPair> map) {
        EnabledThresholdPair pair = new EnabledThresholdPair(true, 20.0);
        map.put(key, pair);
    }

    /**
     * Same value 90.0 for every kind, but each call returns its own instance.
     */
    private static PoweredOffSettings createDefaultPoweredOffSettings() {
        return new PoweredOffSettings(90.0);
    }

    /**
     * Builds underused thresholds: all 16 entries enabled at 30.0, combined with OR and the value
     * 1.0.
     */
    private static UnderusedSettings createDefaultUnderusedSettings() {
        Map<String, EnabledThresholdPair> underusedSettingsDimensionSettingMap =
                new HashMap<String, EnabledThresholdPair>();
        String cpuDimensionKey = "cpu";
        EnabledThresholdPair cpuDimensionPair = new EnabledThresholdPair(true, 30.0);
        underusedSettingsDimensionSettingMap.put(cpuDimensionKey, cpuDimensionPair);
        String cpuAllocDimensionKey = cpuDimensionKey + "|" + "cpu-allocation";
        EnabledThresholdPair cpuAllocDimensionPair = new EnabledThresholdPair(true, 30.0);
        underusedSettingsDimensionSettingMap.put(cpuAllocDimensionKey, cpuAllocDimensionPair);
        String memoryDimensionKey = "mem";
        EnabledThresholdPair memoryDimensionPair = new EnabledThresholdPair(true, 30.0);
        underusedSettingsDimensionSettingMap.put(memoryDimensionKey, memoryDimensionPair);
        createDefaultUnderusedSettings(memoryDimensionKey + "|" + "guest", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings(memoryDimensionKey + "|" + "host", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("disk", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("datastore", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("datastore|oio", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("datastore|number_read", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("datastore|number_write", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("datastore|read", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("datastore|write", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("space", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("net", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("net|transmitted", underusedSettingsDimensionSettingMap);
        createDefaultUnderusedSettings("net|received", underusedSettingsDimensionSettingMap);
        return new UnderusedSettings(LogicOperator.OR, 1.0, underusedSettingsDimensionSettingMap);
    }

    /**
     * Same enabled 30.0 pair as the inline entries above, so helper and inline entries differ only
     * in how they are written.
     */
    private static void createDefaultUnderusedSettings(String key, Map<String, EnabledThresholdPair> map) {
        EnabledThresholdPair pair = new EnabledThresholdPair(true, 30.0);
        map.put(key, pair);
    }

    /**
     * VM variant: 16 entries, all enabled at 70.0, combined with OR and the value 1.0.
     */
    private static StressedSettings createDefaultVMStressedSettings() {
        Map<String, EnabledThresholdPair> stressedSettingsDimensionSettingMap =
                new HashMap<String, EnabledThresholdPair>();
        String cpuDimensionKey = "cpu";
        EnabledThresholdPair cpuDimensionPair = new EnabledThresholdPair(true, 70.0);
        stressedSettingsDimensionSettingMap.put(cpuDimensionKey, cpuDimensionPair);
        String cpuAllocDimensionKey = cpuDimensionKey + "|" + "cpu-allocation";
        EnabledThresholdPair cpuAllocDimensionPair = new EnabledThresholdPair(true, 70.0);
        stressedSettingsDimensionSettingMap.put(cpuAllocDimensionKey, cpuAllocDimensionPair);
        String memoryDimensionKey = "mem";
        EnabledThresholdPair memoryDimensionPair = new EnabledThresholdPair(true, 70.0);
        stressedSettingsDimensionSettingMap.put(memoryDimensionKey, memoryDimensionPair);
        createDefaultStressedSettings(memoryDimensionKey + "|" + "guest", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings(memoryDimensionKey + "|" + "host", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("disk", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|oio", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|number_read", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|number_write", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|read", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|write", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("space", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("net", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("net|transmitted", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("net|received", stressedSettingsDimensionSettingMap);
        return new StressedSettings(LogicOperator.OR, 1.0, stressedSettingsDimensionSettingMap);
    }

    /**
     * Non-VM variant: the same 70.0 values as the VM one, but 17 entries, with cpu|cpu-allocation
     * and the extra memory-allocation key both disabled.
     */
    private static StressedSettings createDefaultNonVMStressedSettings() {
        Map<String, EnabledThresholdPair> stressedSettingsDimensionSettingMap =
                new HashMap<String, EnabledThresholdPair>();
        String cpuDimensionKey = "cpu";
        EnabledThresholdPair cpuDimensionPair = new EnabledThresholdPair(true, 70.0);
        stressedSettingsDimensionSettingMap.put(cpuDimensionKey, cpuDimensionPair);
        String cpuAllocationDimensionKey = cpuDimensionKey + "|" + "cpu-allocation";
        EnabledThresholdPair cpuAllocationDimensionPair = new EnabledThresholdPair(false, 70.0);
        stressedSettingsDimensionSettingMap.put(cpuAllocationDimensionKey, cpuAllocationDimensionPair);
        String memoryDimensionKey = "mem";
        EnabledThresholdPair memoryDimensionPair = new EnabledThresholdPair(true, 70.0);
        stressedSettingsDimensionSettingMap.put(memoryDimensionKey, memoryDimensionPair);
        // A top-level key without the "mem|" prefix, unlike mem|guest and mem|host below.
        String memoryAllocationDimensionKey = "memory-allocation";
        EnabledThresholdPair memoryAllocationDimensionPair = new EnabledThresholdPair(false, 70.0);
        stressedSettingsDimensionSettingMap.put(memoryAllocationDimensionKey, memoryAllocationDimensionPair);
        createDefaultStressedSettings(memoryDimensionKey + "|" + "guest", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings(memoryDimensionKey + "|" + "host", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("disk", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|oio", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|number_read", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|number_write", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|read", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("datastore|write", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("space", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("net", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("net|transmitted", stressedSettingsDimensionSettingMap);
        createDefaultStressedSettings("net|received", stressedSettingsDimensionSettingMap);
        return new StressedSettings(LogicOperator.OR, 1.0, stressedSettingsDimensionSettingMap);
    }

    /**
     * Enabled at 70.0; both stressed variants use it for their shared sub-keys.
     */
    private static void createDefaultStressedSettings(String key, Map<String, EnabledThresholdPair> map) {
        EnabledThresholdPair pair = new EnabledThresholdPair(true, 70.0);
        map.put(key, pair);
    }

    /**
     * All 19 entries are present but disabled at 10.0, while the boolean passed to
     * UsableCapacitySettings is true.
     */
    private static UsableCapacitySettings createDefaultUsableCapacitySettings() {
        Map<String, EnabledThresholdPair> usableCapacitySettingsDimensionSettingMap =
                new HashMap<String, EnabledThresholdPair>();
        String cpuDimensionKey = "cpu";
        EnabledThresholdPair cpuDimensionPair = new EnabledThresholdPair(false, 10.0);
        usableCapacitySettingsDimensionSettingMap.put(cpuDimensionKey, cpuDimensionPair);
        String cpuAllocDimensionKey = cpuDimensionKey + "|" + "cpu-allocation";
        EnabledThresholdPair cpuAllocDimensionPair = new EnabledThresholdPair(false, 10.0);
        usableCapacitySettingsDimensionSettingMap.put(cpuAllocDimensionKey, cpuAllocDimensionPair);
        String memoryDimensionKey = "mem";
        EnabledThresholdPair memoryDimensionPair = new EnabledThresholdPair(false, 10.0);
        usableCapacitySettingsDimensionSettingMap.put(memoryDimensionKey, memoryDimensionPair);
        String diskSpaceDimensionKey = "disk-space";
        EnabledThresholdPair diskSpaceDimensionPair = new EnabledThresholdPair(false, 10.0);
        usableCapacitySettingsDimensionSettingMap.put(diskSpaceDimensionKey, diskSpaceDimensionPair);
        String diskIODimensionKey = "disk-io";
        EnabledThresholdPair diskIODimensionPair = new EnabledThresholdPair(false, 10.0);
        usableCapacitySettingsDimensionSettingMap.put(diskIODimensionKey, diskIODimensionPair);
        String networkIODimensionKey = "network-io";
        EnabledThresholdPair networkIODimensionPair = new EnabledThresholdPair(false, 10.0);
        usableCapacitySettingsDimensionSettingMap.put(networkIODimensionKey, networkIODimensionPair);
        createDefaultUsableCapacitySettings(memoryDimensionKey + "|" + "guest",
                usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings(memoryDimensionKey + "|" + "host", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("disk", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("datastore", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("datastore|oio", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("datastore|number_read", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("datastore|number_write", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("datastore|read", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("datastore|write", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("space", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("net", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("net|transmitted", usableCapacitySettingsDimensionSettingMap);
        createDefaultUsableCapacitySettings("net|received", usableCapacitySettingsDimensionSettingMap);
        return new UsableCapacitySettings(true, usableCapacitySettingsDimensionSettingMap);
    }

    /**
     * Disabled pair at 10.0, matching the inline entries above.
     */
    private static void createDefaultUsableCapacitySettings(String key, Map<String, EnabledThresholdPair> map) {
        EnabledThresholdPair pair = new EnabledThresholdPair(false, 10.0);
        map.put(key, pair);
    }

    /**
     * VM time-remaining settings: 17 dimensions, all true, with CapacityDetermination.TOTAL, 30.0
     * and true.
     */
    private static CapacityTimeRemainingSettings createDefaultVMCapacityTimeRemainingSettings() {
        Map<String, Boolean> capacityTimeRemainingSettingsDimensionSettingMap = new HashMap<String, Boolean>();
        capacityTimeRemainingSettingsDimensionSettingMap.put("cpu", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("cpu|cpu-allocation", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("mem", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("disk-space", true);
        createDefaultTRSettings("mem|guest", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("mem|host", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("disk", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|oio", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|number_read", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|number_write", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|read", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|write", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("space", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("net", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("net|transmitted", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("net|received", capacityTimeRemainingSettingsDimensionSettingMap);
        return new CapacityTimeRemainingSettings(CapacityDetermination.TOTAL, 30.0, true,
                capacityTimeRemainingSettingsDimensionSettingMap);
    }

    /**
     * Datastore time-remaining settings: only disk- and datastore-related keys plus "space", 9 in
     * all, every one true.
     */
    private static CapacityTimeRemainingSettings createDefaultDatastoreCapacityTimeRemainingSettings() {
        Map<String, Boolean> capacityTimeRemainingSettingsDimensionSettingMap = new HashMap<String, Boolean>();
        capacityTimeRemainingSettingsDimensionSettingMap.put("disk-space", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("disk-io", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("disk-space-allocation", true);
        createDefaultTRSettings("datastore|oio", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|number_read", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|number_write", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|read", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|write", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("space", capacityTimeRemainingSettingsDimensionSettingMap);
        return new CapacityTimeRemainingSettings(CapacityDetermination.TOTAL, 30.0, true,
                capacityTimeRemainingSettingsDimensionSettingMap);
    }

    /**
     * Non-VM time-remaining settings: 23 keys, with memory-consumed the only false one;
     * "cpu-allocation" and "cpu|cpu-allocation" are two separate keys.
     */
    private static CapacityTimeRemainingSettings createDefaultNonVMDatastoreCapacityTimeRemainingSettings() {
        Map<String, Boolean> capacityTimeRemainingSettingsDimensionSettingMap = new HashMap<String, Boolean>();
        capacityTimeRemainingSettingsDimensionSettingMap.put("cpu", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("cpu|cpu-allocation", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("mem", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("memory-consumed", false);
        capacityTimeRemainingSettingsDimensionSettingMap.put("disk-io", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("disk-space", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("network-io", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("cpu-allocation", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("memory-allocation", true);
        capacityTimeRemainingSettingsDimensionSettingMap.put("disk-space-allocation", true);
        createDefaultTRSettings("mem|guest", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("mem|host", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("disk", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|oio", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|number_read", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|number_write", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|read", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("datastore|write", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("space", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("net", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("net|transmitted", capacityTimeRemainingSettingsDimensionSettingMap);
        createDefaultTRSettings("net|received", capacityTimeRemainingSettingsDimensionSettingMap);
        return new CapacityTimeRemainingSettings(CapacityDetermination.TOTAL, 30.0, true,
                capacityTimeRemainingSettingsDimensionSettingMap);
    }

    /**
     * Always stores true; unlike the threshold helpers it carries no numeric value.
     */
    private static void createDefaultTRSettings(String key, Map<String, Boolean> map) {
        map.put(key, true);
    }

    /**
     * Builds the metadata written with each record. The name entry is always present, and the
     * default entry is added only for default policies, so a non-default record has no
     * default_policy key and never matches the default query.
     */
    private Map<String, String> createMetaData(PolicyData policy) {
        Map<String, String> metadata = new HashMap<>();
        metadata.put(POLICY_NAME_METADATA_KEY, policy.getName());
        // The flag is read from the object being saved, so in updatePolicy it reflects the merged
        // record.
        if (policy.isDefaultPolicy()) {
            metadata.put(POLICY_DEFAULT_POLICY_METADATA_KEY, POLICY_DEFAULT_POLICY_METADATA_VALUE);
        }
        return metadata;
    }
}
