/*
 * Sorts alerts by an ordered list of sort criteria. The constructor keeps the criteria and a map
 * of problem names, and gets the resource caching service. It also loads resource kind display
 * names, but only when some criterion sorts by resource kind. For each pair of alerts, compare
 * walks the criteria in order, and the first criterion that tells the two apart decides the
 * result, flipped for descending criteria. Derived sort keys come from small helpers: UUIDs,
 * numeric levels, problem names and resource names from the cache. Null keys go through null-aware
 * helpers, which put null values after non-null ones in ascending order.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * compares 2 alerts based on the sort criteria specified
 *
 */
public class AlertComparator implements Comparator<AlertData> {

    /**
     * Sort criteria in priority order, where an earlier entry wins over a later one. When this is
     * null, compare treats every pair of alerts as equal.
     */
    private final List<SortCriteria<AlertField<?>>> criterias;

    /**
     * Stays null unless the constructor finds a resource_kind criterion. Only getResourceKindName
     * reads it.
     */
    private ResourceKindNames resourceKindNames;

    private IResourceDataCachingService resourceDataCachingService;
    
    /**
     * Maps an alert definition id to its problem name for problem_name sorting. It may be null,
     * and then every problem name counts as null.
     */
    private final Map<String, String> problemNames;
    
    public AlertComparator(List<SortCriteria<AlertField<?>>> criterias,
    		                Map<String, String> problemNames) {
        this.criterias = criterias;
        this.problemNames = problemNames;
        SpringService.getInstance();
        resourceDataCachingService = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING,
                ResourceDataCachingService.class);
        for (SortCriteria<AlertField<?>> criteria : criterias) {
            AlertField<?> field = criteria.getSortBy();
            // The empty default lets a criterion with no field fall through every name test
            // without a null check.
            String fieldName = "";
            if (field != null) fieldName = field.getFieldName();
            if (fieldName.equals(AlertField.resource_kind.getFieldName())) {
                IAdapterKindDescribeDataService adapterService = SpringService.getBean(
                        SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class);
                // The ICondition cast gives the third null argument a type for overload
                // resolution. All resource kind names are loaded here once, not on each
                // comparison.
                resourceKindNames = adapterService.getResourceKindNames(null, null, (ICondition) null);
                // One load covers any number of resource_kind criteria.
                break;
            }
        }
    }

    @Override
    public int compare(AlertData alert1, AlertData alert2) {
        // A null alert sorts before any non-null alert, whatever the criteria's direction, because
        // this check runs before any sign flip.
        if (alert1 == alert2) return 0;
        if (alert1 == null) return -1;
        if (alert2 == null) return 1;
        // These checks run only when assertions are enabled. The alertID, resourceId and
        // alert_type branches dereference these values directly.
        assert alert1.getId() != null;
        assert alert2.getId() != null;
        assert alert1.getResourceID() != null;
        assert alert2.getResourceID() != null;
        assert alert1.getType() != null;
        assert alert2.getType() != null;
        int order = 0;
        if (criterias == null) return 0;
        for (SortCriteria<AlertField<?>> criteria : criterias) {
            // a null or unknown sort field leaves the order unchanged
            AlertField<?> field = criteria.getSortBy();
            String fieldName = "";
            if (field != null) fieldName = field.getFieldName();
            if (fieldName.equals(AlertField.alertID.getFieldName())) {
                // IDs are parsed back into UUIDs, so the order follows UUID.compareTo, which
                // compares two signed longs, and not the string text.
                order = compare(getUUID(alert1.getId().getUUID()),
                        getUUID(alert2.getId().getUUID()));
            } else if (fieldName.equals(AlertField.resourceId.getFieldName())) {
                order = compare(getUUID(alert1.getResourceID().getUUID()),
                        getUUID(alert2.getResourceID().getUUID()));
            } else if (fieldName.equals(AlertField.start_time.getFieldName())) {
                // Times are primitive longs, so there is no null case, and compareValues gives -1,
                // 0 or 1.
                order = compareValues(alert1.getStartTimeUTC(), alert2.getStartTimeUTC());
            } else if (fieldName.equals(AlertField.update_time.getFieldName())) {
                order = compareValues(alert1.getUpdateTimeUTC(), alert2.getUpdateTimeUTC());
            } else if (fieldName.equals(AlertField.cancel_time.getFieldName())) {
                order = compareValues(alert1.getCancelTimeUTC(), alert2.getCancelTimeUTC());
            } else if (fieldName.equals(AlertField.alert_type.getFieldName())) {
                order = compare(alert1.getType(), alert2.getType());
            } else if (fieldName.equals(AlertField.alert_subType.getFieldName())) {
                order = compare(alert1.getSubType(), alert2.getSubType());
            } else if (fieldName.equals(AlertField.alert_level.getFieldName())) {
                // Compares numeric criticality levels rather than enum order, so an alert with no
                // level sorts after all levels in ascending order.
                order = compare(getCriticality(alert1.getAlertLevel()),
                        getCriticality(alert2.getAlertLevel()));
            } else if (fieldName.equals(AlertField.problem_name.getFieldName())) {
                // Sorts on the problem name looked up through the definition id, ignoring case. An
                // id that is missing from the map gives null, which sorts last in ascending order.
                order = compareIgnoreCase(getProblemName(alert1.getAlertDefinitionId()),
                		getProblemName(alert2.getAlertDefinitionId()));
            } else if (fieldName.equals(AlertField.control_state.getFieldName())) {
                order = compare(getControlState(alert1.getControlState()),
                        getControlState(alert2.getControlState()));
            } else if (fieldName.equals(AlertField.status.getFieldName())) {
                order = compare(getStatus(alert1.getStatus()), getStatus(alert2.getStatus()));
            } else if (fieldName.equals(AlertField.suspend_util.getFieldName())) {
                order = compareValues(alert1.getSuspendUntilUTC(), alert2.getSuspendUntilUTC());
            } else if (fieldName.equals(AlertField.alertDefinitionId.getFieldName())) {
                order = compareIgnoreCase(alert1.getAlertDefinitionId(), alert2.getAlertDefinitionId());
            } else if (fieldName.equals(AlertField.impact.getFieldName())) {
                order = compare(getImpact(alert1.getImpact()),
                        getImpact(alert2.getImpact()));
            } else if (fieldName.equals(AlertField.owner.getFieldName())) {
                order = compare(getUUID(alert1.getUserAccountID()),
                        getUUID(alert2.getUserAccountID()));
            }
            else if(fieldName.equals(AlertField.attributeId.getFieldName())){
				order = compare(alert1.getAttributeKeyID(),alert2.getAttributeKeyID());
            }
            else if(fieldName.equals(AlertField.resource_name.getFieldName())){
            	// Both names come from the resource cache. An unknown resource or a missing key
            	// gives null, which sorts after named resources.
            	order = compareIgnoreCase(getResourceName(alert1.getResourceID()), getResourceName(alert2.getResourceID()));
            }
            else if(fieldName.equals(AlertField.resource_kind.getFieldName())){
                order = compareIgnoreCase(getResourceKindName(alert1.getResourceID()), getResourceKindName(alert2.getResourceID()));
            }
            // For example, with [alert_level descending, start_time ascending] and equal levels,
            // the first pass leaves order at 0. Start times 100 and 200 then give -1, which is
            // returned unflipped.
            if (order != 0) {
                if (!criteria.isAscending()) order *= -1;
                return order;
            }
        }
        // Reaching here means every criterion tied, or none matched, so order is 0.
        return order;
    }

    public List<SortCriteria<AlertField<?>>> getCriterias() {
        return criterias;
    }

    // Converting back to UUID to do a logical compare
    private UUID getUUID(String uuidStr) {
        // A null id stays null, so compare can sort it last. A malformed string makes
        // UUID.fromString throw IllegalArgumentException.
        if (uuidStr == null) return null;
        return UUID.fromString(uuidStr);
    }

    /**
     * Level of the criticality, null if none
     */
    private Integer getCriticality(EventConstants.AlertCriticalityEnum alertCriticality) {
        if (alertCriticality == null) return null;
        return alertCriticality.getLevel();
    }

    /**
     * Numeric status, null if none
     */
    private Integer getStatus(EventConstants.AlertStatusEnum status) {
        if (status == null) return null;
        return status.getStatus();
    }

    /**
     * Numeric control state, null if none
     */
    private Integer getControlState(CommonConstants.AlertStateEnum controlState) {
        if (controlState == null) return null;
        return controlState.getState();
    }


    /*
     * Level of the impact with the given name, null if none or unknown
     */
    private Integer getImpact(String impact){
    	// A missing impact name maps to null, and so does a name for which fromName returns null.
    	if(impact == null){
    	    return null;
    	}
    	Alert.AlertImpact alertImpact = Alert.AlertImpact.fromName(impact);
    	if(alertImpact == null){
    	    return null;
    	}
    	return alertImpact.getLevel();
    }
    
    private String getResourceName(XDBDocumentID resourceID) {
    	String resourceName = null;
    	if(resourceID != null) {
    		// The resource key is read from the caching service. A null key leaves the name null.
    		ResourceKey key = resourceDataCachingService.getResourceKey(resourceID);
    		if(key != null) {
    			resourceName = key.getResourceName();
    		}
    	}
    	return resourceName;
    }
    
    // sort on resource kind name, not resource kind key
    private String getResourceKindName(XDBDocumentID resourceID) {
        String resourceKindName = null;
        if(resourceID != null) {
            ResourceKey resourceKey = resourceDataCachingService.getResourceKey(resourceID);
            if (resourceKey != null) {
                // The kind name is looked up by adapter kind and resource kind together. This
                // method is reached only from the resource_kind branch, and the constructor loads
                // resourceKindNames when that criterion is in the same list.
                ResourceKindKey resourceKindKey = new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind());
                resourceKindName = resourceKindNames.getResourceKindName(resourceKindKey);
            }
        }
        return resourceKindName;
    }
    
    private String getProblemName(String id) {
    	String problemName = null;
    	// Works when the problem name map was not supplied, since a null map or a null id gives a
    	// null name.
    	if(problemNames != null && id != null) {
    		problemName = problemNames.get(id);
    	}
    	return problemName;
    }

    /**
     * Compare two objects
     */
    private <T extends Comparable<T>> int compare(T object1, T object2) {
        // This order puts nulls last: non-null against null gives -1 and null against non-null
        // gives 1. A descending criterion flips the result, which puts nulls first.
        if (object1 == object2) {
            return 0;
        }
        if (object1 != null) {
            if (object2 != null) {
                return object1.compareTo(object2);
            } else {
                return -1;
            }
        }
        return 1;
    }

    /**
     * Compare two strings ignoring case
     */
    private int compareIgnoreCase(String object1, String object2) {
        // Has the same null order as compare. Non-null strings use compareToIgnoreCase, so "Host"
        // and "host" tie and "abc" sorts before "ABD".
        if (object1 == object2) {
            return 0;
        }
        if (object1 != null) {
            if (object2 != null) {
                return object1.compareToIgnoreCase(object2);
            } else {
                return -1;
            }
        }
        return 1;
    }

    /**
     * Compare raw values
     */
    private int compareValues(long value1, long value2) {
        // Gives -1, 0 or 1 by direct comparison instead of subtracting, so values far apart, such
        // as 0 and Long.MAX_VALUE, still get the right sign.
        return(value1 < value2 ? -1 : (value1 == value2 ? 0 : 1));
    }
}
