/*
 * Builds and repairs the attribute groups that hold group population metrics on a resource kind.
 * For each population entry it looks up a group keyed by the entry's badge metric name, ignoring
 * case. A missing group is built from scratch with badge state children and handed to
 * ResKndAttrGrpDescriber for insertion. An existing group has its name key forced to the entry's
 * value and its child groups merged with freshly built badge state groups. Each freshly built
 * badge state group carries one integer Total Count attribute, and only newly built Health, Risk
 * and Efficiency groups also get a float Population Average attribute.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.PlatformConstants;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomGroupAttrGroupsCreator {

    private static Logger logger = LoggerFactory.getLogger(CustomGroupAttrGroupsCreator.class);

    /*
     * Makes sure the resource kind has an attribute group for every population entry, each holding one child group
     * per badge state with a 'Total Count' attribute.
     */
    public static void ensureExistenceOfGroupMetrics(ResourceKind resourceKind) {

        Map<String, ResourceKindAttrGroup> resKndAttrGroups = new TreeMap<String, ResourceKindAttrGroup>(
                String.CASE_INSENSITIVE_ORDER);

        // A null group list is replaced and stored back on the resource kind before the loop, so
        // groups added below land on the kind rather than on a detached list.
        List<ResourceKindAttrGroup> peerGroups = resourceKind.getResourceGroups();
        if (peerGroups == null) {
            peerGroups = new ArrayList<ResourceKindAttrGroup>();

            resourceKind.setResourceGroups(peerGroups);
        }
        for (ResourceKindAttrGroup resKndAttrGroup : peerGroups) {
            // Indexed ignoring case, so an existing group keyed "ABC" is found for a badge metric
            // name "abc" and no second group is created.
            resKndAttrGroups.put(resKndAttrGroup.getKey(), resKndAttrGroup);
        }

        // for each population type, which is one of PopulationEntry
        for (PlatformConstants.PopulationEntry populationEntry : PlatformConstants.PopulationEntry.values()) {
            ResourceKindAttrGroup resourceKindAttrGroup = resKndAttrGroups.get(populationEntry.badgeMetric.name);

            if (resourceKindAttrGroup == null) {

                // Not found: the full group, with its children and attributes, is built before
                // insertion.
                resourceKindAttrGroup = CustomGroupAttrGroupsCreator.constructPopulationEntryAttrGroup(populationEntry);
                ResKndAttrGrpDescriber.addNewResourceAttrGroup(null, peerGroups, resourceKindAttrGroup);
            } else {
                // existing group: enforce the expected name key and merge in the badge state groups
                if (resourceKindAttrGroup.getNameKey().intValue() != populationEntry.nameKey) {
                    logger.warn(String
                            .format("ResourceGroup key %s (resourceKind: %s) in the system using name key %d, changing to use %d.",
                                    resourceKindAttrGroup.getKey(), resourceKind.getKey(),
                                    resourceKindAttrGroup.getNameKey(), populationEntry.nameKey));
                    // The mismatch is logged at warn level and then overwritten, so the stored
                    // name key ends up equal to the entry's.
                    resourceKindAttrGroup.setNameKey(populationEntry.nameKey);
                }

                // A fresh set of badge state groups is built for each existing group and merged,
                // so badge states missing from it are supplied.
                List<ResourceKindAttrGroup> badgeStateAttrGroups = constructBadgeStateAttrGroups();

                addChildGroupsToParentGroup(resourceKindAttrGroup, badgeStateAttrGroups);
            }

        }

    }

    /**
     * Merges the given child groups into the parent's child list through ResKndAttrGrpDescriber,
     * scoped by the parent group's key.
     */
    private static void addChildGroupsToParentGroup(ResourceKindAttrGroup group, List<ResourceKindAttrGroup> childGroups) {
        assert childGroups != null && !childGroups.isEmpty();
        List<ResourceKindAttrGroup> existingGrps = group.getChildGroups();
        // A null child list is replaced and stored on the group, so the describer works on a list
        // the group owns.
        if (existingGrps == null) {
            existingGrps = new ArrayList<ResourceKindAttrGroup>();

            group.setChildGroups(existingGrps);
        }

        // Fresh groups enter the set first; HashSet.addAll keeps an element already present, so
        // where equals matches a fresh and an existing group, the fresh instance is the one passed
        // on.
        Set<ResourceKindAttrGroup> newAttrsGrps = new HashSet<ResourceKindAttrGroup>(childGroups);

        newAttrsGrps.addAll(existingGrps);

        ResKndAttrGrpDescriber resKndAttrGrpDescriber = new ResKndAttrGrpDescriber(group.getKey(), existingGrps,
                newAttrsGrps);
        resKndAttrGrpDescriber.updateResourceKindAttributeGroups();
    }

    /**
     * Builds a non-instanced group keyed by the entry's badge metric name, carrying the entry's
     * name key and one fresh badge state child per BadgeState value.
     */
    private static ResourceKindAttrGroup constructPopulationEntryAttrGroup(PlatformConstants.PopulationEntry populationEntry) {
        ResourceKindAttrGroup attrGroup = new ResourceKindAttrGroup();
        attrGroup.setInstanced(false);
        attrGroup.setNameKey(populationEntry.nameKey);
        attrGroup.setKey(populationEntry.badgeMetric.name);

        List<ResourceKindAttrGroup> badgeStateAttrGroups = constructBadgeStateAttrGroups();
        attrGroup.setChildGroups(badgeStateAttrGroups);

        if (populationEntry == PlatformConstants.PopulationEntry.HEALTH
                || populationEntry == PlatformConstants.PopulationEntry.RISK
                || populationEntry == PlatformConstants.PopulationEntry.EFFICIENCY) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating population average attribute for " + populationEntry.badgeMetric.name);
            }
            // Population Average attribute exists only for the Health, Risk and Efficiency group metrics
            ResourceKindAttribute popAvgAttr = constructPopulationAverageAttribute();
            attrGroup.addChildAttribute(popAvgAttr);
        }

        return attrGroup;
    }

    /**
     * Returns one non-instanced group per BadgeState value, in enum order, keyed by the state's
     * name; each gets its own new Total Count attribute, so no two groups share an attribute
     * object.
     */
    private static List<ResourceKindAttrGroup> constructBadgeStateAttrGroups() {
        BadgeThresholdSettings.BadgeState[] badgeStates = BadgeThresholdSettings.BadgeState.values();

        List<ResourceKindAttrGroup> badgeStateGroups = new ArrayList<ResourceKindAttrGroup>(badgeStates.length);

        for (BadgeThresholdSettings.BadgeState badgeState : badgeStates) {
            ResourceKindAttrGroup bagdeStateGrp = new ResourceKindAttrGroup();
            bagdeStateGrp.setInstanced(false);
            bagdeStateGrp.setNameKey(badgeState.getNameKey());
            bagdeStateGrp.setKey(badgeState.getName());

            badgeStateGroups.add(bagdeStateGrp);

            ResourceKindAttribute totalCountAttr = constructTotalCountAttribute();
            bagdeStateGrp.addChildAttribute(totalCountAttr);
        }
        return badgeStateGroups;
    }

    /**
     * Integer count attribute, monitored by default, with rated, discrete, impact and key
     * attribute all off.
     */
    private static ResourceKindAttribute constructTotalCountAttribute() {
        ResourceKindAttribute totalCountAttr = new ResourceKindAttribute();
        totalCountAttr.setDataType(CommonConstants.DataType.INTEGER);
        totalCountAttr.setDefaultMonitored(true);
        totalCountAttr.setRated(false);
        totalCountAttr.setDiscrete(false);
        totalCountAttr.setImpact(false);
        totalCountAttr.setNameKey(PlatformConstants.TOTAL_COUNT_POPULATION_METRIC_NEMA_KEY);
        totalCountAttr.setKey(PlatformConstants.TOTAL_COUNT_POPULATION_METRIC);
        totalCountAttr.setKeyAttribute(false);

        return totalCountAttr;
    }

    /**
     * Same flags as the Total Count attribute but with a float data type, since it holds an
     * average.
     */
    private static ResourceKindAttribute constructPopulationAverageAttribute() {
        ResourceKindAttribute popAvgAttr = new ResourceKindAttribute();
        popAvgAttr.setDataType(CommonConstants.DataType.FLOAT);
        popAvgAttr.setDefaultMonitored(true);
        popAvgAttr.setRated(false);
        popAvgAttr.setDiscrete(false);
        popAvgAttr.setImpact(false);
        popAvgAttr.setNameKey(PlatformConstants.GROUP_POPULATION_AVG_METRIC_NAMEKEY);
        popAvgAttr.setKey(PlatformConstants.GROUP_POPULATION_AVG_METRIC);
        popAvgAttr.setKeyAttribute(false);
        return popAvgAttr;
    }
}
