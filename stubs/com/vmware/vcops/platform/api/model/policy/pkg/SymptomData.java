// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy.pkg;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.Pair;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.ResourceKindBadge;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Objects;

/**
 * Policy package entry of a symptom: its state and, when overridden, its threshold. Badge symptoms
 * have ids made by {@link #composeBadgeSymptomId}:
 * "BadgeSymptom|severity|adapter kind|resource kind|badge metric key".
 */
public class SymptomData extends PackageEntry {

    private static final long serialVersionUID = 1L;

    public static final String BADGE_SYMPTOM_PREFIX = "BadgeSymptom|";

    private boolean overrideThreshold;

    private SymptomThreshold threshold;

    public SymptomData() {
    }

    public SymptomData(String id, ObjectState state, boolean overrideThreshold, SymptomThreshold threshold) {
        super(id, state);
        this.overrideThreshold = overrideThreshold;
        this.threshold = threshold;
    }

    public static String composeBadgeSymptomId(ResourceKindKey resourceKindKey, String badgeMetricKey,
            EventConstants.AlertCriticalityEnum severity) {
        return BADGE_SYMPTOM_PREFIX + severity.name() + "|" + resourceKindKey.adapterKind + "|"
                + resourceKindKey.resourceKind + "|" + badgeMetricKey;
    }

    public static boolean isBadgeSymptom(String id) {
        return id != null && id.startsWith(BADGE_SYMPTOM_PREFIX);
    }

    /** The badge of the resource kind and the severity of a badge symptom id; null for other ids. */
    public static Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum> getBadgeSymptomInfoById(String id) {
        if (!isBadgeSymptom(id)) {
            return null;
        }
        String[] parts = id.substring(BADGE_SYMPTOM_PREFIX.length()).split("\\|", 4);
        if (parts.length != 4) {
            return null;
        }
        EventConstants.AlertCriticalityEnum severity = EventConstants.AlertCriticalityEnum.valueOf(parts[0]);
        ResourceKindBadge badge = new ResourceKindBadge(new ResourceKindKey(parts[1], parts[2]),
                Badge.fromMetricKey(parts[3]));
        return new Pair<ResourceKindBadge, EventConstants.AlertCriticalityEnum>(badge, severity);
    }

    /** The threshold set by the policy, or null. */
    public SymptomThreshold getThreshold() {
        return threshold;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        SymptomData other = (SymptomData) obj;
        return overrideThreshold == other.overrideThreshold && Objects.equals(threshold, other.threshold);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hash(overrideThreshold, threshold);
    }
}
