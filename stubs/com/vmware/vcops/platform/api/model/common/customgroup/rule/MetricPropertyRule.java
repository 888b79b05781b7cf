// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.customgroup.rule;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.RuleCondition;

import java.util.Objects;

/**
 * Rule on the value of a metric or property.
 */
public class MetricPropertyRule extends Rule {

    private static final long serialVersionUID = 1L;

    private MetricKey key;

    private RuleCondition condition;

    public MetricPropertyRule(MetricKey key, RuleCondition condition) {
        this.key = key;
        this.condition = condition;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MetricPropertyRule)) {
            return false;
        }
        MetricPropertyRule other = (MetricPropertyRule) obj;
        return Objects.equals(key, other.key) && Objects.equals(condition, other.condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, condition);
    }

    @Override
    public String toString() {
        return key + " " + condition;
    }
}
