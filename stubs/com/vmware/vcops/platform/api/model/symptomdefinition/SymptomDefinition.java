// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * A symptom definition: on which resource kind, the states with their conditions, the wait and
 * cancel cycles and where it comes from. Ids start with "SymptomDefinition-".
 */
public class SymptomDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ID_PREFIX = "SymptomDefinition-";

    private String id;

    private String adapterKind;

    private String resourceKind;

    private String name;

    private int waitCycle;

    private int cancelCycle;

    private String adapterSource;

    private String solutionSource;

    private String solutionSourceName;

    private Set<SymptomState> symptomStates;

    private String unit;

    private String targetUnit;

    private Constants.DefinitionStatusEnum status = Constants.DefinitionStatusEnum.STATUS_ACTIVE;

    private boolean disableInBasePolicy;

    public SymptomDefinition() {
    }

    public SymptomDefinition(String id, String adapterKind, String resourceKind, String name, int waitCycle,
            int cancelCycle) {
        this.id = id;
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
        this.name = name;
        this.waitCycle = waitCycle;
        this.cancelCycle = cancelCycle;
    }

    /** For "A-CpuHigh" this gives "SymptomDefinition-A-CpuHigh". */
    public static String constructId(String id) {
        return ID_PREFIX + id;
    }

    /** Takes over everything but the id and the base policy flag. */
    public void update(SymptomDefinition other) {
        if (other == null) {
            return;
        }
        this.adapterKind = other.adapterKind;
        this.resourceKind = other.resourceKind;
        this.name = other.name;
        this.waitCycle = other.waitCycle;
        this.cancelCycle = other.cancelCycle;
        this.adapterSource = other.adapterSource;
        this.solutionSource = other.solutionSource;
        this.solutionSourceName = other.solutionSourceName;
        this.symptomStates = other.symptomStates;
        this.unit = other.unit;
        this.targetUnit = other.targetUnit;
        this.status = other.status;
    }

    public String getId() {
        return id;
    }

    /** The key the definition is stored under: its id. */
    public String getUniqueKey() {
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

    public int getWaitCycle() {
        return waitCycle;
    }

    public int getCancelCycle() {
        return cancelCycle;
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

    public String getSolutionSourceName() {
        return solutionSourceName;
    }

    public void setSolutionSourceName(String solutionSourceName) {
        this.solutionSourceName = solutionSourceName;
    }

    public Set<SymptomState> getSymptomStates() {
        return symptomStates;
    }

    public void setSymptomStates(Set<SymptomState> symptomStates) {
        this.symptomStates = symptomStates;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void SetTargetUnit(String targetUnit) {
        this.targetUnit = targetUnit;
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
        if (!(obj instanceof SymptomDefinition)) {
            return false;
        }
        SymptomDefinition other = (SymptomDefinition) obj;
        return waitCycle == other.waitCycle && cancelCycle == other.cancelCycle
                && disableInBasePolicy == other.disableInBasePolicy && Objects.equals(id, other.id)
                && Objects.equals(adapterKind, other.adapterKind) && Objects.equals(resourceKind, other.resourceKind)
                && Objects.equals(name, other.name) && Objects.equals(adapterSource, other.adapterSource)
                && Objects.equals(solutionSource, other.solutionSource)
                && Objects.equals(symptomStates, other.symptomStates) && status == other.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, adapterKind, resourceKind, name, waitCycle, cancelCycle, adapterSource,
                solutionSource, symptomStates, status, disableInBasePolicy);
    }

    @Override
    public String toString() {
        return "SymptomDefinition[id=" + id + ", adapterKind=" + adapterKind + ", resourceKind=" + resourceKind
                + ", name=" + name + ", waitCycle=" + waitCycle + ", cancelCycle=" + cancelCycle + ", adapterSource="
                + adapterSource + ", solutionSource=" + solutionSource + ", status=" + status + ", states="
                + symptomStates + "]";
    }
}
