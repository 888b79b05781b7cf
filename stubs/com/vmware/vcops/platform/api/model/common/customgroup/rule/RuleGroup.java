// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.customgroup.rule;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Rules on the resources of one resource kind.
 */
public class RuleGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private ResourceKindKey resourceKindKey;

    private List<Rule> rules;

    public RuleGroup(ResourceKindKey resourceKindKey, List<Rule> rules) {
        this.resourceKindKey = resourceKindKey;
        this.rules = rules == null ? new ArrayList<Rule>() : new ArrayList<Rule>(rules);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RuleGroup)) {
            return false;
        }
        RuleGroup other = (RuleGroup) obj;
        return Objects.equals(resourceKindKey, other.resourceKindKey) && Objects.equals(rules, other.rules);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceKindKey, rules);
    }

    @Override
    public String toString() {
        return "RuleGroup[" + resourceKindKey + ", " + rules + "]";
    }
}
