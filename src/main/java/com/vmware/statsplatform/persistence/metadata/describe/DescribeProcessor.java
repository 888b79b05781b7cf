/*
 * Merges a newly received adapter kind describe into the stored one for the same adapter kind.
 * processAdapterKindDescribe compares the two version numbers and the force flag to decide whether
 * to run updateAdapterKindDescribe. That method copies a few top-level fields, then hands both
 * adapters to a fixed sequence of describer classes, each of which updates one part of the
 * existing adapter in place. Localized names are processed on every call, and a revision pass
 * raises the existing adapter to revision 33 when it is below that. The merged result is read back
 * through getUpdatedAdapter.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ContentDescribeData;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescribeProcessor {
	static Logger logger = LoggerFactory.getLogger(DescribeProcessor.class);
	/**
	 * Incoming describe; set once in the constructor and only read afterwards.
	 */
	private AdapterKind newAdapterDescribe = null;
	/**
	 * Adapter that is updated in place; it is null for a first-time describe until
	 * processAdapterKindDescribe replaces it with a fresh AdapterKind.
	 */
	private AdapterKind existingAdapterDescribe = null;

	/**
	 * @param existingAdapterDescribe existing AdapterDescribe, may be null if the adapter kind is described for the first time
	 * @param newAdapterDescribe new AdapterDescribe
	 */
	public DescribeProcessor(AdapterKind existingAdapterDescribe, AdapterKind newAdapterDescribe) {
		this.existingAdapterDescribe = existingAdapterDescribe;
		// The assert is checked only when the JVM runs with assertions enabled; otherwise a null
		// here surfaces as a NullPointerException at the first getKey call in
		// processAdapterKindDescribe.
		assert(newAdapterDescribe != null);
		this.newAdapterDescribe = newAdapterDescribe;
	}

	/**
	 * Returns true only when the full describe update ran. The instance keeps state between calls:
	 * the first call replaces a null existing adapter and stamps its version and revision, so a
	 * repeated call on the same object compares against the already updated values.
	 */
	public boolean processAdapterKindDescribe(boolean forceDescribe, boolean forceUpdateContent, Set<String> forceUpdateLocalizedNames, ContentDescribeData contentDescribeData) {
		logger.info("new adapter kind key = " + newAdapterDescribe.getKey() + ", version = " + newAdapterDescribe.getVersion() + ", forceDescribe = " + forceDescribe + ", forceUpdateContent = " + forceUpdateContent + ", forceUpdateLocalizedNames = " + forceUpdateLocalizedNames);

		if (this.existingAdapterDescribe == null) {
			logger.info("Adapter with key \"" + this.newAdapterDescribe.getKey() + "\" does not exist, creating initial adapter for first time describe.");
			// A first-time describe starts from a skeleton holding the new adapter's key, name
			// key, names map and type. Version -1 lets any new version of 0 or more trigger the
			// describe, and revision -1 makes the revision step below always run on this path.
			this.existingAdapterDescribe = new AdapterKind(this.newAdapterDescribe.getKey(), this.newAdapterDescribe.getNameKey(), this.newAdapterDescribe.getNamesMap(), this.newAdapterDescribe.getType());
			this.existingAdapterDescribe.setVersion(-1);
			this.existingAdapterDescribe.setRevision(-1);
		}

		boolean generatedMetricsUpdated = false;
		// A describe runs when the stored version is null and the new one is not, or when both are
		// set and either forceDescribe is true or the stored version is lower. A null new version
		// never triggers it, even with forceDescribe. Example: stored 3 and new 5 runs; stored 5
		// and new 5, or stored 5 and new 3, run only with forceDescribe.
		boolean shouldDescribe = (this.existingAdapterDescribe.getVersion() == null && this.newAdapterDescribe.getVersion() != null)
				|| (this.newAdapterDescribe.getVersion() != null
				&& this.existingAdapterDescribe.getVersion() != null
				&& (forceDescribe || (this.existingAdapterDescribe.getVersion() < this.newAdapterDescribe.getVersion())));
		if (shouldDescribe) {
			logger.info("Newer version describe received for adapter kind \"" + this.newAdapterDescribe.getKey() + "\". Performing describe update.");

			updateAdapterKindDescribe(this.existingAdapterDescribe, this.newAdapterDescribe, forceUpdateContent, contentDescribeData);
			// Records that updateAdapterKindDescribe already ran its own RevisionDescriber pass,
			// so the revision block below must not repeat it.
			generatedMetricsUpdated = true;
		}

		// Runs whether or not the describe ran, so localized names are processed even when the new
		// version is equal or older.
		LanguageNamesDescriber.processLocalizedNamesDescribe(this.existingAdapterDescribe, this.newAdapterDescribe, forceUpdateLocalizedNames);
		// Revision 33 is the fixed target: an adapter below it gets the revision pass once and is
		// then stamped 33, so later calls take the debug branch.
		if (this.existingAdapterDescribe.getRevision() < 33) {
			// only update revision describe if describe was not previously send, above
			if (!generatedMetricsUpdated) {
				logger.info("Newer revision describe received for adapter kind \"" + this.newAdapterDescribe.getKey() + "\". Performing describe update.");
				// the revision is brought up to date even if the describe version # is the same.
				RevisionDescriber revDescribe = new RevisionDescriber(this.existingAdapterDescribe);
				revDescribe.processRevisionDescribe();
			}
			// Stamped even when the pass was skipped above, because on the describe path
			// RevisionDescriber already ran at the end of updateAdapterKindDescribe.
			this.existingAdapterDescribe.setRevision(33);
		}
		else {
			logger.debug("Adapter describe for adapter kind " + this.existingAdapterDescribe.getKey() + " has current revision.");
		}

		return shouldDescribe;
	}

	/**
	 * @param exAdapterDescribe existing AdapterDescribe
	 * @param newAdapterDescribe new AdapterDescribe which contains latest describe contents
	 */
	private void updateAdapterKindDescribe(AdapterKind exAdapterDescribe, AdapterKind newAdapterDescribe, boolean forceUpdateContent, ContentDescribeData contentDescribeData) {

		// Overwrites the name key and version with the new values, then runs each describer
		// against the pair in a fixed order; each one mutates exAdapterDescribe in place, and
		// RevisionDescriber runs last, on the adapter after all other parts are updated.
		exAdapterDescribe.setNameKey(newAdapterDescribe.getNameKey());
		exAdapterDescribe.setVersion(newAdapterDescribe.getVersion());
		CommonConstants.AdapterKindType type = newAdapterDescribe.getType();
		// An OPENAPI type in the new describe is not copied, so the existing adapter keeps the
		// type it already had; for a first-time describe that is the type the skeleton took from
		// the new adapter.
		if (type != CommonConstants.AdapterKindType.OPENAPI) {
			exAdapterDescribe.setType(type);
		}
		exAdapterDescribe.setHandleMultiCollection(newAdapterDescribe.getHandleMultiCollection());
		String adapterKindKey = newAdapterDescribe.getKey();

		// process credential kinds describe
		if(logger.isInfoEnabled()){logger.info("processing credential kinds describe for adapter \"" + adapterKindKey);}
		CredentialKindDescriber credKindsDescriber = new CredentialKindDescriber(exAdapterDescribe, newAdapterDescribe);
		credKindsDescriber.updateCredentialKinds();

		// process resource kinds describe
		if(logger.isInfoEnabled()){logger.info("processing resource kinds describe for adapter \"" + adapterKindKey);}
		ResourceKindDescriber resKndDescriber = new ResourceKindDescriber(exAdapterDescribe, newAdapterDescribe);
		resKndDescriber.updateResourceKinds();

		// process struct kinds describe
		if(logger.isInfoEnabled()){logger.info("processing struct kinds describe for adapter " + adapterKindKey);}
		StructKindDescriber structKindDescriber = new StructKindDescriber(exAdapterDescribe, newAdapterDescribe);
		structKindDescriber.updateStructKinds();

		// process actions describe
		if(logger.isInfoEnabled()){logger.info("processing actions describe for adapter \"" + adapterKindKey);}
		ActionDescriber actionDescriber = new ActionDescriber(exAdapterDescribe, newAdapterDescribe);
		// ActionDescriber is the only describer here that receives contentDescribeData.
		actionDescriber.updateActions(contentDescribeData);

		// process methods describe
		if(logger.isInfoEnabled()){logger.info("processing methods describe for adapter \"" + adapterKindKey);}
		MethodDescriber methodDescriber = new MethodDescriber(exAdapterDescribe, newAdapterDescribe);
		methodDescriber.updateMethods();

		// process action kind describe
		if(logger.isInfoEnabled()){logger.info("processing action kinds describe for adapter \"" + adapterKindKey);}
		ActionKindDescriber actionKndDescriber = new ActionKindDescriber(exAdapterDescribe, newAdapterDescribe);
		actionKndDescriber.updateActionKinds();

		// process discovery describe
		if(logger.isInfoEnabled()){logger.info("processing discovery describe for adapter \"" + adapterKindKey);}
		DiscoveryDescriber discDescriber = new DiscoveryDescriber(exAdapterDescribe, newAdapterDescribe);
		discDescriber.updateDiscoveryDescribe();

		// process fault state describe
		if(logger.isInfoEnabled()){logger.info("processing fault state describe for adapter \"" + adapterKindKey);}
		FaultDescriber faultDescriber = new FaultDescriber(exAdapterDescribe, newAdapterDescribe);
		faultDescriber.updateFaultStateDefinitions();

		// process capacity definition describe
		if(logger.isInfoEnabled()){logger.info("processing capacity definition describe for adapter \"" + adapterKindKey + "\"");}
		CapacityDefinitionDescriber capacityDescriber = new CapacityDefinitionDescriber(exAdapterDescribe, newAdapterDescribe);
		capacityDescriber.updateCapacityDefinitionDescribe();

		// process license config describe
		LicenseConfigDescriber licenseDescriber = new LicenseConfigDescriber(exAdapterDescribe, newAdapterDescribe);
		licenseDescriber.updateLicenseConfigDescribe();

		// process unit type describe
		if(logger.isInfoEnabled()){logger.info("processing unit type describe for adapter \"" + adapterKindKey + "\"");}
		UnitTypeDescriber unitTypeDescriber = new UnitTypeDescriber(exAdapterDescribe, newAdapterDescribe);
		unitTypeDescriber.updateUnitTypeDescribe();

		// process favorite groups describe
		if(logger.isInfoEnabled()){logger.info("processing favorite groups describe for adapter \"" + adapterKindKey);}
		FavoriteGroupsDescriber favoriteGroupsDescriber = new FavoriteGroupsDescriber(exAdapterDescribe, newAdapterDescribe);
		favoriteGroupsDescriber.updateFavoriteGroupsDescribe();

		// process policy describe
		if(logger.isInfoEnabled()){logger.info("processing policy describe for adapter \"" + adapterKindKey + "\"");}
		PolicyDescriber policyDescriber = new PolicyDescriber(exAdapterDescribe, newAdapterDescribe);
		policyDescriber.updatePolicies();

		// process launch configurations describe
		if(logger.isInfoEnabled()){logger.info("processing launch configuration describe for adapter \"" + adapterKindKey + "\"");}
		LaunchConfigurationsDescriber launchConfigurationsDescriberDescriber = new LaunchConfigurationsDescriber(exAdapterDescribe, newAdapterDescribe);
		launchConfigurationsDescriberDescriber.updateLaunchConfigurations();

		// process custom group metrics describe
		CustomGroupMetricDescriber customGrpMetricsDescriber = new CustomGroupMetricDescriber(exAdapterDescribe, newAdapterDescribe);
		customGrpMetricsDescriber.updateCustomGroupMetrics();

		// process update generated metrics
		if(logger.isInfoEnabled()){logger.info("processing generated metrics describe for adapter \"" + adapterKindKey + "\"");}
		RevisionDescriber revDescribe = new RevisionDescriber(exAdapterDescribe);
		revDescribe.processRevisionDescribe();
	}

	/**
	 * @param parentHierarchy
	 * @param childSlave
	 * @return "parent_key|child_key"
	 */
	public static String joinRKAttrSlaves(String parentHierarchy, String childSlave) {
		// Joins with a pipe only when both parts are present: ("a", "b") gives "a|b", (null, "b")
		// gives "b", and a null child gives null whatever the parent is.
		String result;
		if (parentHierarchy != null) {
			// existing parent hierarchy
			if (childSlave != null) {
				result = parentHierarchy + "|" + childSlave;
			}
			else {
				result = null;
			}
		}
		else if (childSlave != null) {
			result = childSlave;
		}
		else {
			result = null;
		}
		return result;
	}

	/**
	 * Returns the same object that processAdapterKindDescribe updated in place; before that call
	 * it is whatever the constructor received, which may be null.
	 */
	public AdapterKind getUpdatedAdapter() {
		return this.existingAdapterDescribe;
	}

}
