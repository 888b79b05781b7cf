// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.recommendation;

import java.io.Serializable;
import java.util.Objects;

/**
 * An action a recommendation offers: the action adapter, the target adapter and resource kind,
 * and the method to run.
 */
public class RecommendedAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String actionAdapterKey;

    private String targetAdapterKey;

    private String targetResourceKind;

    private String methodName;

    private String localizedMethodName;

    public RecommendedAction() {
    }

    public RecommendedAction(String actionAdapterKey, String targetAdapterKey, String targetResourceKind,
            String methodName) {
        this.actionAdapterKey = actionAdapterKey;
        this.targetAdapterKey = targetAdapterKey;
        this.targetResourceKind = targetResourceKind;
        this.methodName = methodName;
    }

    public String getActionAdapterKey() {
        return actionAdapterKey;
    }

    public String getTargetAdapterKey() {
        return targetAdapterKey;
    }

    public String getTargetResourceKind() {
        return targetResourceKind;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setLocalizedMethodName(String localizedMethodName) {
        this.localizedMethodName = localizedMethodName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecommendedAction)) {
            return false;
        }
        RecommendedAction other = (RecommendedAction) obj;
        return Objects.equals(actionAdapterKey, other.actionAdapterKey)
                && Objects.equals(targetAdapterKey, other.targetAdapterKey)
                && Objects.equals(targetResourceKind, other.targetResourceKind)
                && Objects.equals(methodName, other.methodName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actionAdapterKey, targetAdapterKey, targetResourceKind, methodName);
    }
}
