/*
 * Holds one policy as kept in the repository: its identity, name and description, default flag,
 * priority, parent link, last-modified fields and a settings map keyed by resource kind. Its
 * repository key is "Policy." followed by the id string. getUniqueKey creates a random id first
 * when none is set, so asking for the key also assigns identity. equals and hashCode use only the
 * id, so the id must be set before instances are compared or placed in hash collections.
 */
package com.vmware.statsplatform.persistence.policy;

import com.vmware.statsplatform.persistence.globaldata.AbstractGlobalData;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Map;
import java.util.UUID;

/**
 * The policy data object, which is persisted in the repository
 *
 */
public class PolicyData extends AbstractGlobalData {
	private static final long serialVersionUID = -534707292051661031L;
	
	/**
	 * The largest int value, so no other policy priority can be greater than the default's.
	 */
	public static final int DEFAULT_POLICY_PRIORITY = Integer.MAX_VALUE; // 2147483647
	public static final String KEY = "Policy";
	
	private UUID id;
	private String name;
	private String description;
	/**
	 * A new instance is not the default policy unless setDefaultPolicy(true) is called.
	 */
	private boolean defaultPolicy = false;
	private int priority;
	private UUID parentPolicyId;
	private String lastModifiedByUser;
	private long lastModifiedTime;
	
	// The settings for each object type
	private Map<ResourceKindKey,ObjectTypeSettings> objectTypeSettingMap;
	
	/**
	 * Example: a policy id string "abc" gives the key "Policy.abc".
	 */
	public static String constructUniqueKey(String policyId){
		return KEY+"."+policyId;
	}
	
	/**
	 * Copies content fields only: id, priority and the default flag keep their current values.
	 */
	public void assign(PolicyData rhs) {
		this.name = rhs.name;
		this.description = rhs.description;
		this.parentPolicyId = rhs.parentPolicyId;
		// The settings map is shared, not copied, so a later change through either object affects
		// both.
		this.objectTypeSettingMap = rhs.objectTypeSettingMap;
		this.lastModifiedByUser = rhs.lastModifiedByUser;
		this.lastModifiedTime = rhs.lastModifiedTime;
	}
	
	@Override
	public String getUniqueKey() {
		if(id == null) {
			// The key stays stable after this, because the id is only regenerated by an explicit
			// createUniqueId call.
			createUniqueId();
		}		
		return constructUniqueKey(id.toString());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof PolicyData)) {
			return false;
		}

		PolicyData rhs = (PolicyData) obj;
		// Two policies with the same id are equal whatever their names or settings differ in; a
		// null id on this side throws NullPointerException.
		if(this.id.equals(rhs.id)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// The hash changes if the id is set later, so an instance already in a hash set would no
		// longer be found there.
		return this.id.hashCode();
	}

	/**
	 * Replaces any existing id, so calling it on a stored policy changes both its repository key
	 * and its equality.
	 */
	public void createUniqueId() {
		this.id = UUID.randomUUID();
	}
		
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isDefaultPolicy() {
		return defaultPolicy;
	}

	public void setDefaultPolicy(boolean defaultPolicy) {
		this.defaultPolicy = defaultPolicy;
	}

	public Map<ResourceKindKey,ObjectTypeSettings> getObjectTypeSettingMap() {
		return objectTypeSettingMap;
	}

	public void setObjectTypeSettingMap(
			Map<ResourceKindKey,ObjectTypeSettings> objectTypeSettingMap) {
		this.objectTypeSettingMap = objectTypeSettingMap;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public UUID getParentPolicyId() {
		return parentPolicyId;
	}

	public void setParentPolicyId(UUID parentPolicyId) {
		this.parentPolicyId = parentPolicyId;
	}

	public String getLastModifiedByUser() {
		return lastModifiedByUser;
	}

	public void setLastModifiedByUser(String lastModifiedByUser) {
		this.lastModifiedByUser = lastModifiedByUser;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
