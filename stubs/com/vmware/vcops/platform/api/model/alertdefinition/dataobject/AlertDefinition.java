// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * An alert definition: on which resource kind, its alert type and subtype, its states (symptom
 * sets with severity, impact and recommendations), the wait and cancel cycles and where it comes
 * from. Ids start with "AlertDefinition-".
 */
public class AlertDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ID_PREFIX = "AlertDefinition-";

    private String id;

    private String adapterKind;

    private String resourceKind;

    private String name;

    private String description;

    private int waitCycles;

    private int cancelCycles;

    private int alertType;

    private int alertSubType;

    private String adapterSource;

    private String solutionSource;

    private Set<AlertState> alertStates;

    private Constants.DefinitionStatusEnum status = Constants.DefinitionStatusEnum.STATUS_ACTIVE;

    private boolean disableInBasePolicy;

    public AlertDefinition() {
    }

    public AlertDefinition(String id, String adapterKind, String resourceKind, String description, int waitCycles,
            int cancelCycles, int alertType, int alertSubType, String name) {
        this.id = id;
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
        this.description = description;
        this.waitCycles = waitCycles;
        this.cancelCycles = cancelCycles;
        this.alertType = alertType;
        this.alertSubType = alertSubType;
        this.name = name;
    }

    /** For "A-P" this gives "AlertDefinition-A-P". */
    public static String constructId(String id) {
        return ID_PREFIX + id;
    }

    /** Takes over everything but the id and the base policy flag. */
    public void update(AlertDefinition other) {
        if (other == null) {
            return;
        }
        this.adapterKind = other.adapterKind;
        this.resourceKind = other.resourceKind;
        this.name = other.name;
        this.description = other.description;
        this.waitCycles = other.waitCycles;
        this.cancelCycles = other.cancelCycles;
        this.alertType = other.alertType;
        this.alertSubType = other.alertSubType;
        this.adapterSource = other.adapterSource;
        this.solutionSource = other.solutionSource;
        this.alertStates = other.alertStates;
        this.status = other.status;
    }

    public String getId() {
        return id;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public String getResourceKind() {
        return resourceKind;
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

    public int getWaitCycles() {
        return waitCycles;
    }

    public int getCancelCycles() {
        return cancelCycles;
    }

    public int getAlertType() {
        return alertType;
    }

    public int getAlertSubType() {
        return alertSubType;
    }

    public String getAdapterSource() {
        return adapterSource;
    }

    public void setAdapterSource(String adapterSource) {
        this.adapterSource = adapterSource;
    }

    public String getSolutionSource() {
        return solutionSource;
    }

    public void setSolutionSource(String solutionSource) {
        this.solutionSource = solutionSource;
    }

    public Set<AlertState> getAlertStates() {
        return alertStates;
    }

    public void setAlertStates(Set<AlertState> alertStates) {
        this.alertStates = alertStates;
    }

    public Constants.DefinitionStatusEnum getStatus() {
        return status;
    }

    public void setStatus(Constants.DefinitionStatusEnum status) {
        this.status = status;
    }

    public boolean isDisableInBasePolicy() {
        return disableInBasePolicy;
    }

    public void setDisableInBasePolicy(boolean disableInBasePolicy) {
        this.disableInBasePolicy = disableInBasePolicy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AlertDefinition)) {
            return false;
        }
        AlertDefinition other = (AlertDefinition) obj;
        return waitCycles == other.waitCycles && cancelCycles == other.cancelCycles && alertType == other.alertType
                && alertSubType == other.alertSubType && disableInBasePolicy == other.disableInBasePolicy
                && Objects.equals(id, other.id) && Objects.equals(adapterKind, other.adapterKind)
                && Objects.equals(resourceKind, other.resourceKind) && Objects.equals(name, other.name)
                && Objects.equals(description, other.description) && Objects.equals(adapterSource, other.adapterSource)
                && Objects.equals(solutionSource, other.solutionSource) && Objects.equals(alertStates, other.alertStates)
                && status == other.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, adapterKind, resourceKind, name, description, waitCycles, cancelCycles, alertType,
                alertSubType, adapterSource, solutionSource, alertStates, status, disableInBasePolicy);
    }

    @Override
    public String toString() {
        return "AlertDefinition[id=" + id + ", adapterKind=" + adapterKind + ", resourceKind=" + resourceKind
                + ", name=" + name + ", type=" + alertType + "/" + alertSubType + ", status=" + status + ", states="
                + alertStates + "]";
    }
}
