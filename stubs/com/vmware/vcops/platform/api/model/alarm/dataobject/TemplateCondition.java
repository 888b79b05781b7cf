// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;
import java.util.Objects;

/**
 * When an email template applies: the notification plugin and the alert type and subtype.
 * Used as a map key, so equal conditions pick the same template.
 */
public class TemplateCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String notificationPluginId;

    private Integer alertType;

    private Integer alertSubType;

    public TemplateCondition() {
    }

    public TemplateCondition(String notificationPluginId, Integer alertType, Integer alertSubType) {
        this.notificationPluginId = notificationPluginId;
        this.alertType = alertType;
        this.alertSubType = alertSubType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TemplateCondition)) {
            return false;
        }
        TemplateCondition other = (TemplateCondition) obj;
        return Objects.equals(notificationPluginId, other.notificationPluginId)
                && Objects.equals(alertType, other.alertType) && Objects.equals(alertSubType, other.alertSubType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(notificationPluginId, alertType, alertSubType);
    }

    @Override
    public String toString() {
        return "TemplateCondition[" + notificationPluginId + ", " + alertType + ", " + alertSubType + "]";
    }
}
