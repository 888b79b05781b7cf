/*
 * Holds one recommendation as stored global data: id, description, optional action, adapter and
 * solution sources, a user-modified flag and an optional localization name key, written to XML
 * through one shared XStream instance. It is built from an API Recommendation and turned back into
 * one by convertToRecommendation. That conversion looks up adapter and solution display names and
 * replaces the description with localized text when a source and a name key are set. It then
 * checks the action against its action adapter, dropping it when the adapter, its action list, or
 * a matching action with a resolvable name is missing.
 */
package com.vmware.statsplatform.persistence.recommendation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamInclude;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.globaldata.AbstractGlobalData;
import com.vmware.statsplatform.persistence.globaldata.XStreamUtil;
import com.vmware.statsplatform.persistence.localization.LocalizationDataService;
import com.vmware.statsplatform.persistence.metadata.Action;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.ResourceContext;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.vcops.common.l10n.LocaleUtils;
import com.vmware.vcops.platform.api.model.recommendation.Recommendation;
import com.vmware.vcops.platform.api.model.utils.MiscUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Data structure to store a 'recommendation'. The recommendations are stored
 * as xml.
 *
 */

@XStreamAlias("RecommendationKVData")
@XStreamInclude( { RecommendedActionData.class })
public class RecommendationKVData extends AbstractGlobalData {
	private static Logger logger = Logger
			.getLogger(RecommendationKVData.class);
	private static final long serialVersionUID = 1L;
	// Built once at class load and shared by all instances for toXml.
	private static final XStream recommendationXStream = getXStream();

	public static XStream getXStream() {
		return XStreamUtil.getXStream(RecommendationKVData.class);
	}

	@XStreamAlias("RecommendationId")
	private String recommendationId = null;

	@XStreamAlias("Description")
	private String description = null;

	@XStreamAlias("Action")
	private RecommendedActionData action = null;
	// Not aliased; together with solutionSource it decides isUserDefined and which localization
	// path convertToRecommendation takes.
	private String adapterSource = null;
	private boolean modifiedByUser = false;

	// Left out of equals, hashCode and toString; when set and a source is present,
	// convertToRecommendation uses it to look up the localized description.
	private Integer nameKey = null;

	// The solution source to which this recommendation belongs.
	//
	private String solutionSource = null;

	/** Default recommendations for fault symptoms. */
	public static final Map<String, Integer> defaultFaultRecommendations = getDefaultFaultRecommendations();

	public RecommendationKVData() {
	}

	// The id is assigned directly, so the prefix check in setRecommendationId does not run here,
	// while the description goes through setDescription and its length check. Version is copied
	// only when non-null, keeping the inherited value otherwise, and a null action stays null.
	public RecommendationKVData(Recommendation recommendation) {

		this.recommendationId = recommendation.getRecommendationId();
		setDescription(recommendation.getDescription());
		if (recommendation.getAction() != null) {
			this.action = new RecommendedActionData(recommendation.getAction());
		}
		if (recommendation.getVersion() != null) {
			this.setVersion(recommendation.getVersion());
		}
		this.adapterSource = recommendation.getAdapterSource();
		this.solutionSource = recommendation.getSolutionSource();
	}

	/**
	 * @See com.vmware.statsplatform.persistence.globaldata.AbstractGlobalData
	 */
	@Override
	public String getUniqueKey() {
		// The recommendation id serves as the key for AbstractGlobalData, so two instances with
		// the same id share a key.
		return recommendationId;
	}

	public String toXml() {
		return recommendationXStream.toXML(this);
	}

	public String getRecommendationId() {
		return recommendationId;
	}

	public void setRecommendationId(String recommendationId) {
          // Only ids starting with one of the two prefixes pass; a null id makes startsWith throw
          // NullPointerException before the check is reached.
          if (!(recommendationId.startsWith("Recommendation-df-")) && !(recommendationId.startsWith("Recommendation-ud-"))) {
                throw new IllegalArgumentException("Invalid format of Recommendation Id: " + recommendationId + ". It should start with " + "Recommendation-df-" + " or " + "Recommendation-ud-");
          }

          this.recommendationId = recommendationId;
	}

	/**
	 * @return description not localized.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		MiscUtils.checkLength(this.description,
				10000);
	}

	/**
	 * @return action
	 */
	public RecommendedActionData getAction() {
		return action;
	}

	/**
	 * @param action
	 */
	public void setAction(RecommendedActionData action) {
	    this.action = action;
	}

	/**
	 * @return the adapterSource
	 */
	public String getAdapterSource() {
		return adapterSource;
	}

	/**
	 * @param adapterSource
	 *            the adapterSource to set
	 */
	public void setAdapterSource(String adapterSource) {
		this.adapterSource = adapterSource;
	}

	public String getSolutionSource() {
		return solutionSource;
	}

	public void setSolutionSource(String solutionSource) {
		this.solutionSource = solutionSource;
	}

	public boolean isUserDefined() {
		// True only when both sources are null; an empty string still counts as a source here,
		// unlike the isNotBlank test in convertToRecommendation.
		return adapterSource == null && solutionSource == null;
	}

	public boolean isModifiedByUser() {
		return modifiedByUser;
	}

	public void setModifiedByUser(boolean modifiedByUser) {
		this.modifiedByUser = modifiedByUser;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	@Override
	public int hashCode() {
		// Covers the same six fields as equals; nameKey and the inherited version are left out of
		// both, so instances differing only there compare equal.
		return new HashCodeBuilder(37, 11).append(recommendationId)
				.append(description).append(action).append(adapterSource)
				.append(modifiedByUser).append(solutionSource).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof RecommendationKVData)) {
			return false;
		}
		RecommendationKVData rhs = (RecommendationKVData) obj;
		return new EqualsBuilder().append(recommendationId, rhs.recommendationId)
				.append(description, rhs.description)
				.append(action, rhs.action)
				.append(adapterSource, rhs.adapterSource)
				.append(modifiedByUser, rhs.modifiedByUser)
				.append(solutionSource, rhs.solutionSource).isEquals();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("recommendationId", recommendationId)
				.append("description", description).append("action", action)
				.append("adapter source", adapterSource)
				.append("solution source", solutionSource)
				.append("Modified by user", modifiedByUser).toString();
	}

	/**
	 * Creates a Map containing the default recommendations for fault symptoms.
	 */
	private static Map<String, Integer> getDefaultFaultRecommendations() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		String defaultRecId = Recommendation.constructAdapterDefinedId(
				"vCenter Operations Adapter", "DefaultFaultRecommendation");
		result.put(defaultRecId, 1);
		return result;
	}

	/**
	 * Converts a <code>RecommendationKVData</code> object to a
	 * <code>Recommendation</code> object. The description is localized if the
	 * recommendation is not user defined.
	 *
	 * @return recommendation object.
	 */
	public Recommendation convertToRecommendation(
			IAdapterKindDescribeDataService describeDataService) {
		// Builds the base result from the stored fields, converting the action when present; the
		// steps below only adjust names, description and action on this object.
		Recommendation result = new Recommendation(recommendationId,
				description, action != null ? action
						.convertToRecommendedAction() : null, adapterSource,
				solutionSource, modifiedByUser, getVersion());
		// The adapter display name is set only for a non-blank source that the describe service
		// maps to a non-null name.
		if (StringUtils.isNotBlank(adapterSource)) {
			Map<String, String> akNames = describeDataService
					.getAdapterKindNames(adapterSource, (String) null);
			if (akNames.get(adapterSource) != null) {
				result.setAdapterSourceName(akNames.get(adapterSource));
			}
		}

		// Localization runs only when a source and a name key are both present. The solution
		// source wins when both sources are set, and an unknown adapter kind only logs a warning,
		// leaving the stored description.
		if ((adapterSource != null || solutionSource != null)
				&& nameKey != null) {
			AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = null;
			if (solutionSource != null) {
				LocalizationDataService locDataService = SpringService
						.getInstance()
						.getBean(
								SpringService.Beans.DataService.LOCALIZATION_DATA_SERVICE,
								LocalizationDataService.class);
				localizedNames = locDataService
						.getFullFallBackNames(
								LocaleUtils.LocalizationSourceKindEnum.SOLUTION,
								solutionSource);
				result.setSolutionSourceName(locDataService
						.getLocalizedSolutionName(solutionSource));
			} else {
				AdapterKind ak = describeDataService
						.fetchWillNotModify(adapterSource);
				if (ak != null) {
					localizedNames = ak.getLangNamesUtil()
							.getFullFallBackNames();
				} else {
					logger.warn("adapter kind is null for key = "
							+ adapterSource);
				}
			}
			if (localizedNames != null) {
				String description = null;
				// The long description is preferred over the short one; when the key has no entry
				// or both texts are null, the numeric key becomes the description, so key 42
				// yields "42".
				LocalizedName desc = localizedNames.getLocalizedName(nameKey);
				if (desc != null) {
					description = desc.getLongDescription();
					if (description == null) {
						description = desc.getShortDescription();
					}
				}

				if (description == null) {
					// Couldn't localize the description for whatever reason, so just add the namekey and log an error
					// so we get some hint about what happened.
					//
					logger.error("Failed to find description for namekey "
							+ nameKey + " for recommendation " + recommendationId);
					description = nameKey.toString();
				}
				// The chosen text is HTML-escaped before it replaces the stored description.
				result.setDescription(MiscUtils.escapeHtml(description));
			}
		}
		// With no action, or no action adapter key, processing ends here and the action is kept as
		// converted.
		if (action == null || (action != null && action.getActionAdapterKey() == null)) {
			return result;
		}

		// Info about action adapter
		AdapterKind actionAdapter = describeDataService.fetchWillNotModify(action.getActionAdapterKey());

		// If the action refers to a non-existing action adapter, we print an error and remove the action from
		// the recommendation object so we don't fail the fetch of the recommendation.
		//
		if (actionAdapter == null) {
			logger.error(String.format("Recommendation %s references action %s for a non-existing action adapter %s. Removing the invalid action",
					result.getRecommendationId(), action.getMethodName(), action.getActionAdapterKey()));
			// Next - Remove the invalid action.
			result.setAction(null);
			return result;
		}

		// Name table of the action adapter, used below to find a display name for the referenced
		// action.
		AdapterKindLanguageNamesUtil.FullFallBackNames localizedActionNames = actionAdapter.getLangNamesUtil().getFullFallBackNames();

		assert localizedActionNames != null;

		// Get info about the action
		List<Action> actions = actionAdapter.getActions();

		// If the action adapter defines no actions we should print an error and remove the action
		//
		if (actions == null || actions.isEmpty()) {
			logger.error(String.format("Recommendation %s references action '%s' from action adapter %s but it doesn't define any actions. Removing the invalid action",
					result.getRecommendationId(), action.getMethodName(), action.getActionAdapterKey()));
			// Next - Remove the invalid action.
			result.setAction(null);
			return result;
		}

		// Look for the referred action in the action adapter
		//
		boolean found = false;
		// The method name is matched case-insensitively against each action key; within a match,
		// the first resource context whose name key resolves supplies the localized short name. A
		// match whose contexts are missing or do not resolve leaves found false, so later actions
		// with the same key are still tried.
		for (Action actionDef : actions) {
			if (action.getMethodName().equalsIgnoreCase(actionDef.getKey())) {

				List<ResourceContext> resourceContexts = actionDef.getResourceContextCollection();
				if (resourceContexts != null && !resourceContexts.isEmpty()) {
					for (ResourceContext rc : resourceContexts) {
						LocalizedName lName = localizedActionNames.getLocalizedName(rc.getNameKey());
						if (lName != null) {
							result.getAction().setLocalizedMethodName(
									lName.getShortDescription());
							found = true;
							break;
						}
					}
				}
			}
			// Also leaves the outer loop once a localized name has been set.
			if (found) {
				break;
			}
		}

		// If we can't find the action and print an error entry and remove the action from the recommendation.
		if (!found) {
			// Reaching here means no action matched with a resolvable name, so the action is
			// dropped even when its key exists in the adapter.
			logger.error(String.format("Recommendation %s references a non-existing action '%s' from action adapter %s. Removing the invalid action",
					result.getRecommendationId(), action.getMethodName(), action.getActionAdapterKey()));
			// Next - Remove the invalid action.
			result.setAction(null);
			return result;
		}

		return result;
	}
}
