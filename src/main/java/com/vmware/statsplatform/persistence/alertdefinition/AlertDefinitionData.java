/*
 * Extends AlertDefinition with four persisted properties: version, nameKey, modifiedByUser and
 * allowMultipleAlertsPerResource. It supplies the unique key and version that IGlobalSerializable
 * requires. convertToAlertDefinition builds a plain AlertDefinition back, using localized text
 * looked up by nameKey when a lookup table is given. The collection helpers union symptom ids,
 * recommendation ids and symptom relationships across every AlertState. update copies another
 * instance's state into this one, and equals and hashCode cover both the superclass state and the
 * four extra fields.
 */
package com.vmware.statsplatform.persistence.alertdefinition;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AbstractSymptomSet;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomRef;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class AlertDefinitionData extends AlertDefinition implements
		IGlobalSerializable, Serializable {
	
	private static final long serialVersionUID = 2011598933862228894L;
	
	private static Logger logger = Logger.getLogger(AlertDefinitionData.class);
	
	/**
	 * These fields live only here, not in AlertDefinition. The copy constructor leaves them at
	 * these defaults, so a wrapped definition starts at version 0 with no nameKey.
	 */
	private long version = 0L;
	private Integer nameKey = null;
	private boolean modifiedByUser = false;
	private boolean allowMultipleAlertsPerResource = false;
	
	
	/**
	 * Copies the superclass fields through the super constructor, then adapter source, solution
	 * source and alert states through setters.
	 */
	public AlertDefinitionData(AlertDefinition alertDefinition) {
		super(alertDefinition.getId(), alertDefinition.getAdapterKind(),
				alertDefinition.getResourceKind(),
				alertDefinition.getDescription(),
				alertDefinition.getWaitCycles(),
				alertDefinition.getCancelCycles(),
				alertDefinition.getAlertType(),
				alertDefinition.getAlertSubType(),
				alertDefinition.getName());
		setAdapterSource(alertDefinition.getAdapterSource());
		setSolutionSource(alertDefinition.getSolutionSource());
		setAlertStates(alertDefinition.getAlertStates());
		
	}
	
	
	
	/**
	 * nameKey must be non-null: its toString() fills both description and name, so 42 gives the
	 * name "42" and the description "42". A null key throws NullPointerException before the body
	 * runs.
	 */
	public AlertDefinitionData(String alertDefinitionId, String adapterKind,
			String resourceKind, Integer nameKey,
			int waitCycles, int cancelCycles,
			String adapterKindSource, int type, int subType) {
		super(alertDefinitionId, adapterKind, resourceKind,
				nameKey.toString(),
				waitCycles, cancelCycles,
				type, subType, nameKey.toString());
		setAdapterSource(adapterKindSource);
		this.nameKey = nameKey;
	}

	/**
	 * Leaves nameKey null. Calling convertToAlertDefinition with a non-null lookup later fails
	 * inside its try block and falls back to this name and description.
	 */
	public AlertDefinitionData(String alertDefinitionId, String adapterKind,
			String resourceKind, String name, String description, int waitCycles, int cancelCycles,
			String adapterKindSource, int type, int subType) {
		super(alertDefinitionId, adapterKind, resourceKind,
				description,
				waitCycles, cancelCycles,
				type, subType, name);
		setAdapterSource(adapterKindSource);
	}
	
	
	/**
	 * Picks display text in this order. With no lookup, the stored name and description are used.
	 * A missing LocalizedName gives the id for both. A blank short description falls back to the
	 * stored name but keeps the long description. Any exception falls back to the stored values.
	 */
	public AlertDefinition convertToAlertDefinition(AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames) {
		String nameString;
		String descriptionString;
		if (localizedNames == null) {
			nameString = getName();
			descriptionString = getDescription();
		} else {
			// getNameKey().intValue() throws NullPointerException when nameKey is null; the catch
			// below turns that into the stored-text fallback.
			try {
				Integer intKey = getNameKey().intValue();
				LocalizedName lname = localizedNames.getLocalizedName(intKey);
				if (lname == null) {
					logger.error("Missing localized name and description for name key " + getNameKey() + " for alertdef " + this.getId());
					nameString = this.getId();
					descriptionString = this.getId();
				} else {
					nameString = lname.getShortDescription();
					// Only the name is checked for blank; a blank or null long description is
					// passed through as the description.
					if (StringUtils.isBlank(nameString)) {
						logger.error("Blank problem name for name key "+getNameKey()+" for alertdef "+this.getId());
						nameString = this.getName();
					}
					descriptionString = lname.getLongDescription();
				}
			} catch (Exception e) {
				nameString = getName();
				descriptionString = getDescription();
			}
		}
		// The result is a new AlertDefinition without version, nameKey or flags. The alert states
		// are handed over through the setter, not rebuilt here.
		AlertDefinition alertDef = new AlertDefinition(getAlertDefinitionId(), getAdapterKind(), getResourceKind(), descriptionString, getWaitCycles(), getCancelCycles(),
				getAlertType(), getAlertSubType(), nameString);
		alertDef.setAdapterSource(getAdapterSource());
		alertDef.setSolutionSource(getSolutionSource());
		alertDef.setAlertStates(getAlertStates());
		return alertDef;
	}


	/**
	 * The id doubles as the global unique key, so two definitions with the same id share one key.
	 */
	@Override
	public String getUniqueKey() {
		return this.getId();
	}

	@Override
	public long getVersion() {
		return version;
	}

	@Override
	public void setVersion(long v) {
		version = v;
	}
	
	public Integer getNameKey() { 
		return nameKey;
	}
	
	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	public boolean isAllowMultipleAlertsPerResource() {
		return allowMultipleAlertsPerResource;
	}

	public void setAllowMultipleAlertsPerResource(
			boolean allowMultipleAlertsPerResource) {
		this.allowMultipleAlertsPerResource = allowMultipleAlertsPerResource;
	}

	public boolean isModifiedByUser() {
		return modifiedByUser;
	}

	public void setModifiedByUser(boolean modifiedByUser) {
		this.modifiedByUser = modifiedByUser;
	}
	
	public String getAlertDefinitionId() {
		return this.getId();
	}
	
	//
	// Returns the unique set of symptomDefinition ids that
	// reside in symptomRefs
	//
	
	public Set<String> getSymptoms()
	{
		Set<String> symptoms = new HashSet<String>();
		
		// With no alert states the result is an empty set rather than null. The HashSet removes a
		// symptom id that appears in several states.
		if (this.getAlertStates() == null)
			return symptoms;
		
		for (AlertState state : this.getAlertStates()) {
			AbstractSymptomSet sr = state.getSymptoms();
			symptoms.addAll(sr.getSymptoms());
		}
		return symptoms;
	}
	
	public Set<String> getRecommendations() {
		Set<String> recommendations = new HashSet<String>();
		
		if (this.getAlertStates() == null)
			return recommendations;
		
		for (AlertState state : this.getAlertStates()) {
			recommendations.addAll(state.getRecommendationIds());
		}
		return recommendations;
	}
	
	
	/**
	 * putAll means a later state overwrites an earlier one for the same symptom id. If state 1
	 * maps S1 to X and state 2 maps S1 to Y, the result holds S1 to Y.
	 */
	public Map<String, Constants.RelationTypeEnum> getSymptomRelationships() {
		 Map<String, Constants.RelationTypeEnum> symptomRelationships = new HashMap<String, Constants.RelationTypeEnum>();
		 
		 if (this.getAlertStates() == null)
				return symptomRelationships;
		 
		 for (AlertState state : this.getAlertStates()) {
			 symptomRelationships.putAll(state.getSymptoms().getSymptomRelationships());
		 }
		return symptomRelationships;
	}
	
	
	@Deprecated
	public Set<SymptomRef> getSymptomRefs()
	{
		Set<SymptomRef> symptomRefs = new HashSet<SymptomRef>();
		
		if (this.getAlertStates() == null)
			return symptomRefs;
		
		for (AlertState state : this.getAlertStates()) {
			AbstractSymptomSet sr = state.getSymptoms();
			symptomRefs.addAll(sr.getSymptomRefList());
		}
		return symptomRefs;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		// The instanceof test runs before the identity check, so null returns false. Superclass
		// equality is folded in through appendSuper, and the four local fields are then compared.
		if(!(obj instanceof AlertDefinitionData))
			return false;
		
		if(this == obj)
			return true;
		
		AlertDefinitionData rhs = (AlertDefinitionData)obj;
		
		EqualsBuilder equals = new EqualsBuilder().appendSuper(super.equals(rhs)).append(version, rhs.getVersion())
				.append(modifiedByUser, rhs.isModifiedByUser())
				.append(nameKey, rhs.getNameKey())
				.append(allowMultipleAlertsPerResource, rhs.isAllowMultipleAlertsPerResource());
		
		return equals.isEquals();
	}
	
	@Override
	public int hashCode() {
		// Combines the superclass hash with the same four fields used in equals, so equal
		// instances hash alike.
		HashCodeBuilder hash = new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(version).append(modifiedByUser).append(nameKey).append(allowMultipleAlertsPerResource);
		return hash.toHashCode();
	}
	
	@Override
	 public String toString() {
	        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).appendSuper(super.toString())
	                .append("Version", version)
	                .append("modifiedByUser", modifiedByUser)
	                .append("nameKey", nameKey)
	                .append("allowMultipleAlertsPerResource", allowMultipleAlertsPerResource)
	                .toString();
	  }
	
	/**
	 * A null argument leaves this object unchanged. Otherwise super.update copies the inherited
	 * state, and then nameKey, modifiedByUser, version, disableInBasePolicy and
	 * allowMultipleAlertsPerResource are copied in that order. Version is overwritten, never
	 * incremented.
	 */
	public void update(AlertDefinitionData other) {
		if (other == null) {
			return;
		}
		super.update(other);
		this.setNameKey(other.getNameKey());
		this.setModifiedByUser(other.isModifiedByUser());
		this.setVersion(other.getVersion());
		setDisableInBasePolicy(other.isDisableInBasePolicy());
		this.setAllowMultipleAlertsPerResource(other.isAllowMultipleAlertsPerResource());
	}
	
}
