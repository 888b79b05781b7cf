/*
 * Holds custom-group membership settings: rule groups, explicitly included and excluded resource
 * UUIDs, and whether membership may auto-resolve. Setters copy incoming collections into a new
 * ArrayList or HashSet, while getters hand back the stored collections themselves. The copying
 * constructor goes through those setters.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.RuleGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@XStreamAlias("GroupSettings")
public class GroupSettings implements Serializable {
    private static final long          serialVersionUID = 2732587733387347354L;

    @XStreamImplicit(itemFieldName = "RuleGroup")
    private List<RuleGroup>            groupRules;

    /**
     * Implicit set: each UUID is written as its own IncludingResourceId element with no wrapper.
     */
    @XStreamImplicit(itemFieldName = "IncludingResourceId")
    private Set<UUID>                  includingResourceIds;

    @XStreamImplicit(itemFieldName = "ExcludingResourceId")
    private Set<UUID>                  excludingResourceIds;

    @XStreamAlias("AutoResolveMembership")
    boolean                            autoResolveMembership = false;

    public GroupSettings() {
        // Empty default constructor
    }

    /**
     * Copies each collection one level deep through the setters, while the RuleGroup objects
     * themselves are shared; source must not be null.
     */
    public GroupSettings(GroupSettings source) {
        setRuleGroups(source.getRuleGroups());
        setAllowAutoResolveMembership(source.isAutoResolveMembershipAllowed());
        setIncludingResources(source.getIncludingResources());
        setExcludingResources(source.getExcludingResources());
    }

    public void setRuleGroups(List<RuleGroup> rules) {
        // The copy keeps order and duplicates. A null argument stores null rather than an empty
        // list, so getRuleGroups can return null.
        groupRules = (rules == null) ? null : new ArrayList<RuleGroup>(rules);
    }

    public List<RuleGroup> getRuleGroups() {
        return groupRules;
    }

    public void setIncludingResources(Set<UUID> resourceIds) {
        // The HashSet copy does not keep the source set's iteration order; null stays null.
        includingResourceIds = (resourceIds == null) ? null : new HashSet<UUID>(resourceIds);
    }

    /**
     * Returns the stored set itself, so a caller's changes go straight into these settings.
     */
    public Set<UUID> getIncludingResources() {
        return includingResourceIds;
    }

    public void setExcludingResources(Set<UUID> resourceIds) {
        excludingResourceIds = (resourceIds == null) ? null : new HashSet<UUID>(resourceIds);
    }

    public Set<UUID> getExcludingResources() {
        return excludingResourceIds;
    }

    /**
     * The flag defaults to false on a new instance.
     */
    public void setAllowAutoResolveMembership(boolean allow) {
        autoResolveMembership = allow;
    }

    public boolean isAutoResolveMembershipAllowed() {
        return autoResolveMembership;
    }
}
