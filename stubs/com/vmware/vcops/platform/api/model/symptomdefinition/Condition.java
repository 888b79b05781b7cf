// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.integrien.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * The condition of a symptom state: its kind, operator (0 for none), metric key, target key and
 * whether it applies to each instance. Conditions of the same class with equal fields are equal.
 */
public abstract class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Constants.ConditionTypeEnum type;

    private int operator;

    private MetricKey key;

    private MetricKey targetKey;

    private boolean instanced;

    protected Condition(Constants.ConditionTypeEnum type, int operator, MetricKey key, MetricKey targetKey,
            boolean instanced) {
        this.type = type;
        this.operator = operator;
        this.key = key;
        this.targetKey = targetKey;
        this.instanced = instanced;
    }

    public Constants.ConditionTypeEnum getType() {
        return type;
    }

    public int getOperator() {
        return operator;
    }

    public MetricKey getKey() {
        return key;
    }

    public MetricKey getTargetKey() {
        return targetKey;
    }

    public boolean isInstanced() {
        return instanced;
    }

    /** The fields of the subclass that take part in equals and hashCode. */
    protected Object[] ownFields() {
        return new Object[0];
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Condition other = (Condition) obj;
        return type == other.type && operator == other.operator && instanced == other.instanced
                && Objects.equals(key, other.key) && Objects.equals(targetKey, other.targetKey)
                && Arrays.equals(ownFields(), other.ownFields());
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, operator, key, targetKey, instanced) * 31 + Arrays.hashCode(ownFields());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", operator=" + operator + ", key=" + key
                + ", targetKey=" + targetKey + ", instanced=" + instanced + ", " + Arrays.toString(ownFields()) + "]";
    }
}
