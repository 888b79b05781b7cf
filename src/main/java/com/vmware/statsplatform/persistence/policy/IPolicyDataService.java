/*
 * Declares policy storage operations: creating returns the new UUID, the rest update, delete,
 * fetch by UUID, list all, or read and replace the default.
 */
package com.vmware.statsplatform.persistence.policy;

import java.util.Collection;
import java.util.UUID;

/**
 * The interface of the policy data service 
 *
 */
public interface IPolicyDataService {
	UUID createPolicy(PolicyData policyData);
	void updatePolicy(PolicyData policyData);
	void deletePolicy(UUID policyId);
	PolicyData getPolicy(UUID policyId);
	Collection<PolicyData> getAllPolicies();
	void updateDefaultPolicy(PolicyData policyData);
	PolicyData getDefaultPolicy();
}
