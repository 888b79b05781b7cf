package com.vmware.statsplatform.persistence.symptomdefinition;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.events.EventConstants;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.Fault;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.ProblemEvent;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.FaultCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.MessageEventCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.xstreamconverter.MetricKeyConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Wrapper class around model style object {@linkplain SymptomDefinition}
 * 
 */
public class SymptomDefinitionData extends SymptomDefinition implements
        IGlobalSerializable,
        Serializable {

    private static final long serialVersionUID = 2011598382868598894L;
    private static Logger logger = Logger.getLogger(SymptomDefinitionData.class);
    public final static String KEY = SymptomDefinitionData.class.getName();

    // Version
    private long version = 0;

    private Integer nameKey = null;

    /*
     * Whether the symptom definition was last created / updated by a user.
     */
    private boolean modifiedByUser = false;

    public static XStream getXStream() {
        // create & return
        return getXStream(new StaxDriver());
    }

    public static XStream getXStream(final HierarchicalStreamDriver driver) {
        XStream xstream = new XStream(driver);
        xstream.processAnnotations(SymptomDefinitionData.class);
        // NO_REFERENCES writes a repeated object in full each time instead of as a back-reference,
        // so the XML has no reference paths and cyclic object graphs cannot be written.
        xstream.setMode(XStream.NO_REFERENCES);
        // MetricKey values are written through MetricKeyConverter instead of XStream's default
        // field reflection.
        xstream.registerConverter(new MetricKeyConverter());
        return xstream;
    }

    public SymptomDefinitionData(final String id,
            final String adapterKindKey,
            final String resourceKindKey,
            final Integer nameKey,
            final int waitCycles,
            final int cancelCycles,
            final String adapterSource) {
        // The numeric name key also becomes the superclass name, e.g. key 42 gives the name "42".
        // nameKey must not be null, because toString() is called on it.
        super(id, adapterKindKey, resourceKindKey, nameKey.toString(), waitCycles, cancelCycles);
        this.nameKey = nameKey;
        setAdapterSource(adapterSource);
    }

    public SymptomDefinitionData(final String id,
            final String adapterKindKey,
            final String resourceKindKey,
            final int waitCycles,
            final int cancelCycles,
            final String adapterSource,
            final String name) {
        // This constructor leaves nameKey null, so convertToSymptomDefinition cannot localize the
        // name and keeps the name given here.
        super(id, adapterKindKey, resourceKindKey, name, waitCycles, cancelCycles);
        setAdapterSource(adapterSource);

    }

    /**
     * Only id, kinds, name, cycles, adapter and solution sources and symptom states are taken
     * over. nameKey stays null, version stays 0 and modifiedByUser stays false.
     */
    public SymptomDefinitionData(final SymptomDefinition symptomDefinition) {
        super(symptomDefinition.getId(), symptomDefinition.getAdapterKind(), symptomDefinition.getResourceKind(),
                symptomDefinition.getName(), symptomDefinition.getWaitCycle(), symptomDefinition.getCancelCycle());

        setAdapterSource(symptomDefinition.getAdapterSource());
        setSymptomStates(symptomDefinition.getSymptomStates());
        setSolutionSource(symptomDefinition.getSolutionSource());
        setSolutionSourceName(symptomDefinition.getSolutionSourceName());
    }

    /**
     * Returns the severity of the first symptom state.
     */
    public EventConstants.AlertCriticalityEnum getSeverity() {
        // "First" follows the iteration order of getSymptomStates, so it is only well defined when
        // there is a single state.
        List<SymptomState> stateSet = new ArrayList<SymptomState>(getSymptomStates());

        // Assertions run only when the JVM is started with -ea. Without them, an empty state set
        // fails at get(0) with IndexOutOfBoundsException.
        assert (stateSet.size() > 0);
        return stateSet.get(0).getSeverity();
    }

    /**
     * Like getSeverity, this reads only the first state's condition.
     */
    public Constants.ConditionTypeEnum getType() {
        List<SymptomState> stateSet = new ArrayList<SymptomState>(getSymptomStates());

        assert (stateSet.size() > 0);
        return stateSet.get(0).getCondition().getType();
    }

    public int getOperator() {
        List<SymptomState> stateSet = new ArrayList<SymptomState>(getSymptomStates());

        assert (stateSet.size() > 0);
        return stateSet.get(0).getCondition().getOperator();
    }

    // Get metric keys from symptom definition. Assume single HT sub-condition
    public MetricKey getMetricKey() {
        // Requires at least one state. Callers that check the result for null still fail on an
        // empty state set.
        List<SymptomState> stateSet = new ArrayList<SymptomState>(getSymptomStates());
        assert (stateSet.size() > 0);
        return stateSet.get(0).getCondition().getKey();
    }

    public MetricKey getTargetKey() {
        Set<SymptomState> stateSet = getSymptomStates();

        // Unlike the other accessors, this returns null for a null or empty state set instead of
        // failing.
        if((stateSet != null) && (stateSet.iterator().hasNext())) {
            return stateSet.iterator().next().getCondition().getTargetKey();
        }

        return null;
    }

    public boolean isInstanced() {
        // Should only be one symptom state - assert this before accessing the state
        Set<SymptomState> stateSet = getSymptomStates();
        assert (stateSet.size() > 0);
        SymptomState state = stateSet.iterator().next();
        return state.getCondition().isInstanced();
    }

    public SymptomDefinition convertToSymptomDefinition(
            IAdapterKindDescribeDataService adkDescObj,
            AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames,
            Map<String, Map<MetricKey, String>> unitmap) {
        SymptomDefinition definition = new SymptomDefinition(getId(),
                getAdapterKind(),
                getResourceKind(),
                getName(),
                getWaitCycle(),
                getCancelCycle());
        definition.setAdapterSource(getAdapterSource());
        definition.setSolutionSource(getSolutionSource());
        definition.setSolutionSourceName(getSolutionSourceName());
        definition.setSymptomStates(getSymptomStates());

        // localize symptom name
        if(localizedNames != null) {
            try {

                // A null nameKey fails on unboxing here and goes to the catch below, which keeps
                // the unlocalized name. This is the user-defined case the debug message mentions.
                Integer intKey = Integer.valueOf(getNameKey());
                LocalizedName lname = localizedNames.getLocalizedName(intKey);
                // A name key with no non-blank short description falls back to the id as the
                // display name and is logged as an error.
                if((lname == null) || StringUtils.isBlank(lname.getShortDescription())) {
                    logger.error("Missing localized name for nameKey " + getNameKey() + " for symptom definition "
                            + getId());
                    definition.setName(getId());
                } else {
                    definition.setName(lname.getShortDescription());
                }
            } catch (Exception e) {
                logger.debug("Couldn't localize. Perhaps this was a user-defined Symptom Definition ?", e);
            }
        }

        // set unit
        if(unitmap != null) {
            // Units are looked up by resource kind, then by metric key. A missing entry at either
            // level leaves that unit unset.
            Map<MetricKey, String> metricUnit = unitmap.get(getResourceKind());
            if ((getMetricKey() != null) && (metricUnit != null)) {
                definition.setUnit(metricUnit.get(getMetricKey()));
            }
            if ((getTargetKey() != null) && (metricUnit != null)) {
                definition.SetTargetUnit(metricUnit.get(getTargetKey()));
            }
        }

        for(SymptomState ss : definition.getSymptomStates()) {

            // Set the localized fault key for each symptom condition
            // if the symptom type is Fault type
            if(ss.getCondition().getType() == Constants.ConditionTypeEnum.CONDITION_FAULT) {
                FaultCondition fc = (FaultCondition) ss.getCondition();

                // The adapter kind description is fetched once for every fault state. Fault keys
                // match case-insensitively, and a later matching fault overwrites names set by an
                // earlier one.
                AdapterKind adkDesc = adkDescObj.fetchWillNotModify(getAdapterKind());
                if(adkDesc != null) {
                    AdapterKindLanguageNamesUtil.FullFallBackNames localizedNamesForFaults = adkDesc.getLangNamesUtil().getFullFallBackNames();
                    List<Fault> faults = adkDesc.getFaults();
                    if((faults != null)) {
                        for(Fault f : faults) {
                            if(f.getKey().equalsIgnoreCase(fc.getFaultKey())) {
                                LocalizedName name = localizedNamesForFaults.getLocalizedName(f.getNameKey());
                                if((name == null) || StringUtils.isBlank(name.getShortDescription())) {
                                    // Falls back to the raw fault key when no localized short
                                    // description exists. Events below fall back to their event
                                    // key in the same way.
                                    fc.setFaultName(fc.getFaultKey());
                                } else {
                                    fc.setFaultName(name.getShortDescription());
                                }

                                Map<String, String> faultEventNames = new HashMap<String, String>();
                                // get event names for the selected event keys and
                                // localize
                                // if necessary.

                                for(ProblemEvent pe : f.getProblemEvents()) {
                                    // Only events selected in the condition get a name. A null
                                    // selection still replaces the event names with an empty map.
                                    if((fc.getFaultEvents() != null) && (fc.getFaultEvents().contains(pe.getKey()))) {

                                        LocalizedName eventName = localizedNamesForFaults.getLocalizedName(pe.getNameKey());
                                        if ((eventName == null) || StringUtils.isBlank(eventName.getShortDescription())) {
                                            faultEventNames.put(pe.getKey(), pe.getKey());
                                        } else {
                                            faultEventNames.put(pe.getKey(), eventName.getShortDescription());
                                        }
                                    }

                                }
                                fc.setFaultEventNames(faultEventNames);
                            }
                        }
                    }
                }
            }
            // if the symptom type is message event type, localize the event type and sub type
            if(ss.getCondition().getType() == Constants.ConditionTypeEnum.CONDITION_MSG_EVENT) {
                MessageEventCondition mec = (MessageEventCondition) ss.getCondition();
                mec.setLocalizedEventTypeSubType();

            }
        }
        return definition;
    }

    public String getInternalId() {
        return getId();
    }

    @Override
    public String getUniqueKey() {
        return getId();
    }

    public Integer getNameKey() {
        return nameKey;
    }

    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    /**
     * getType requires at least one symptom state. Any status other than STATUS_ACTIVE is reported
     * as "Deleted". "Badge" is added only for CONDITION_HT with a metric key that maps to a badge.
     */
    public Map<String, String> getMetadata() {
        Map<String, String> metaData = new HashMap<String, String>();
        metaData.put("AdapterKind", getAdapterKind());
        metaData.put("ResourceKind", getResourceKind());
        metaData.put("AdapterSource", getAdapterSource());
        metaData.put("Status", (getStatus() == Constants.DefinitionStatusEnum.STATUS_ACTIVE) ? "Active" : "Deleted");
        if (getType() == Constants.ConditionTypeEnum.CONDITION_HT) {
            if (getMetricKey() != null) {
                Badge badge = Badge.fromMetricKey(getMetricKey().getMetric());
                if (badge != null) {
                    metaData.put("Badge", badge.getName());
                }
            }
        }

        return metaData;
    }

    /**
     * hashCode and equals both add version and modifiedByUser to the superclass state, which keeps
     * them consistent. nameKey is part of neither, so definitions differing only in nameKey are
     * equal.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(this.version)
                .append(this.modifiedByUser)
                .toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // The instanceof test also makes equals(null) return false.
        if(!(obj instanceof SymptomDefinitionData)) {
            return false;
        }
        if(this == obj) {
            return true;
        }
        SymptomDefinitionData other = (SymptomDefinitionData) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(
                        this.version,
                        other.getVersion())
                        .append(this.modifiedByUser, other.isModifiedByUser())
                .isEquals();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
        .appendSuper(super.toString())
        .append("version", getVersion())
        .append("modifiedByUser", this.modifiedByUser)
        .toString();
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long v) {
        version = v;
    }

    public boolean isModifiedByUser() {
        return modifiedByUser;
    }

    public void setModifiedByUser(boolean modifiedByUser) {
        this.modifiedByUser = modifiedByUser;
    }

    public void update(SymptomDefinitionData other) {
        // A null argument leaves this object unchanged.
        if (other == null) {
            return;
        }
        super.update(other);

        // Non-user-editable fields
        this.setNameKey(other.getNameKey());
        // The version is copied from other as well, so after update this object reports other's
        // version.
        this.setVersion(other.getVersion());
        this.setDisableInBasePolicy(other.isDisableInBasePolicy());
        this.setModifiedByUser(other.isModifiedByUser());
    }

}
