// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.integrien.alive.common.adapter3.events.EventConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A state of an alert definition: the symptoms that raise it, its severity, its impact and its
 * recommendations with their priorities.
 */
public class AlertState implements Serializable {

    private static final long serialVersionUID = 1L;

    private AbstractSymptomSet symptoms;

    private EventConstants.AlertCriticalityEnum severity;

    private Impact impact;

    private Map<String, Integer> recommendationPriorityMap;

    public AlertState() {
    }

    public AlertState(AbstractSymptomSet symptoms, EventConstants.AlertCriticalityEnum severity, Impact impact,
            Map<String, Integer> recommendationPriorityMap) {
        this.symptoms = symptoms;
        this.severity = severity;
        this.impact = impact;
        setRecommendationPriorityMap(recommendationPriorityMap);
    }

    public AbstractSymptomSet getSymptoms() {
        return symptoms;
    }

    public void setSymptoms(AbstractSymptomSet symptoms) {
        this.symptoms = symptoms;
    }

    public EventConstants.AlertCriticalityEnum getSeverity() {
        return severity;
    }

    public void setSeverity(EventConstants.AlertCriticalityEnum severity) {
        this.severity = severity;
    }

    public Impact getImpact() {
        return impact;
    }

    public void setImpact(Impact impact) {
        this.impact = impact;
    }

    /** Priority by recommendation id; the map is this state's own copy. */
    public Map<String, Integer> getRecommendationPriorityMap() {
        return recommendationPriorityMap;
    }

    public void setRecommendationPriorityMap(Map<String, Integer> recommendationPriorityMap) {
        this.recommendationPriorityMap = recommendationPriorityMap == null ? null
                : new LinkedHashMap<String, Integer>(recommendationPriorityMap);
    }

    /** The recommendation ids (a copy, so recommendations can be removed while iterating it). */
    public Collection<String> getRecommendationIds() {
        return recommendationPriorityMap == null ? new ArrayList<String>()
                : new ArrayList<String>(recommendationPriorityMap.keySet());
    }

    public void removeRecommendation(String recommendationId) {
        if (recommendationPriorityMap != null) {
            recommendationPriorityMap.remove(recommendationId);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AlertState)) {
            return false;
        }
        AlertState other = (AlertState) obj;
        return severity == other.severity && Objects.equals(symptoms, other.symptoms)
                && Objects.equals(impact, other.impact)
                && Objects.equals(recommendationPriorityMap, other.recommendationPriorityMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(symptoms, severity, impact, recommendationPriorityMap);
    }

    @Override
    public String toString() {
        return "AlertState[" + severity + ", " + symptoms + ", impact=" + impact + ", recommendations="
                + recommendationPriorityMap + "]";
    }
}
