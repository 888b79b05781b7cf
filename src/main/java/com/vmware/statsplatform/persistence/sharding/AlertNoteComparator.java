/*
 * Sorts alert notes by an ordered list of criteria. The fields include the note, resource, alert
 * and user ids, the creation time, the note type and the user name. compare checks each criterion
 * in turn, and the first one that separates the two notes decides the result, negated when that
 * criterion is descending. Id strings are parsed to UUIDs before comparing. The null-aware helpers
 * place null keys after non-null keys in ascending order, and user names are compared without
 * regard to case.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alertnote.AlertNoteData;
import com.vmware.vcops.platform.api.model.alarm.query.AlertAndNoteField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteField;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * compares 2 alert notes based on the sort criteria specified
 *
 */
public class AlertNoteComparator implements Comparator<AlertNoteData> {

    /**
     * Sort criteria in priority order. A null list makes every pair compare equal.
     */
    private final List<SortCriteria<AlertAndNoteField<?>>> criterias;

    @Override
    public int compare(AlertNoteData alertNote1, AlertNoteData alertNote2) {
        // A null note sorts first, before the direction of any criterion is applied.
        if (alertNote1 == alertNote2) return 0;
        if (alertNote1 == null) return -1;
        if (alertNote2 == null) return 1;
        // These checks run only when assertions are enabled. The note id and alert id branches
        // dereference these values directly.
        assert alertNote1.getId() != null;
        assert alertNote2.getId() != null;
        assert alertNote1.getAlertID() != null;
        assert alertNote2.getAlertID() != null;
        int order = 0;
        if (criterias == null) return 0;
        
        for (SortCriteria<AlertAndNoteField<?>> criteria : criterias) {
            // a null or unknown sort field leaves the order unchanged
            AlertAndNoteField<?> field = criteria.getSortBy();
            String fieldName = "";
            if (field != null) fieldName = field.getFieldName();
            
            if (fieldName.equals(AlertNoteField.alertNoteId.getFieldName())) {
                order = compare(getUUID(alertNote1.getId().getUUID()),
                        getUUID(alertNote2.getId().getUUID()));
            }
            else if (fieldName.equals(AlertField.resourceId.getFieldName())) {
                // The resourceId criterion is matched by AlertField's field name, since the
                // criteria type spans both alert and note fields.
                order = compare(getUUID(alertNote1.getResourceID().getUUID()),
                        getUUID(alertNote2.getResourceID().getUUID()));
            }
            else if (fieldName.equals(AlertNoteField.alertId.getFieldName())) {
                order = compare(getUUID(alertNote1.getAlertID().getUUID()),
                        getUUID(alertNote2.getAlertID().getUUID()));
            }
            else if (fieldName.equals(AlertNoteField.creationTime.getFieldName())) {
                // The creation time is a primitive, so it is compared with compareValues and has
                // no null case.
                order = compareValues(alertNote1.getCreationTimeUTC(), alertNote2.getCreationTimeUTC());
            }
            else if (fieldName.equals(AlertNoteField.alertNoteType.getFieldName())) {
                // Note types are compared as numbers through compareValues.
                order = compareValues(alertNote1.getAlertNoteType(), alertNote2.getAlertNoteType());
            }
            else if (fieldName.equals(AlertNoteField.userId.getFieldName())) {
                order = compare(getUUID(alertNote1.getUserID()), getUUID(alertNote2.getUserID()));
            }
            else if (fieldName.equals(AlertNoteField.userName.getFieldName())) {
            	// User names tie when they differ only by case, and a null name sorts after named
            	// users in ascending order.
            	order = compareIgnoreCase(alertNote1.getUserName(), alertNote2.getUserName());
            }
            
            // For example, with [creationTime descending], times 10 and 20 give -1, which is
            // flipped to 1, so the newer note comes first.
            if (order != 0) {
                if (!criteria.isAscending()) order *= -1;
                return order;
            }
        }

        // Every criterion tied or was unknown, so order is still 0.
        return order;
    }

    // Converting back to UUID to do a logical compare
    private UUID getUUID(String uuidStr) {
        // A null id stays null, so compare can sort it last. A malformed string makes
        // UUID.fromString throw IllegalArgumentException.
        if (uuidStr == null) return null;
        return UUID.fromString(uuidStr);
    }
    
    public AlertNoteComparator(List<SortCriteria<AlertAndNoteField<?>>> criterias) {
		// Keeps the caller's list reference as given.
		this.criterias = criterias;
	}

	public List<SortCriteria<AlertAndNoteField<?>>> getCriterias() {
		return criterias;
	}

    /**
     * Compare two objects
     */
    private <T extends Comparable<T>> int compare(T object1, T object2) {
        // A non-null value sorts before null, and two nulls are equal because the identity check
        // catches them.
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
        // Has the same null order as compare. Non-null strings use compareToIgnoreCase.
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
        // Gives -1, 0 or 1 without subtracting, so widely separated values such as 0 and
        // Long.MAX_VALUE keep the right sign.
        return(value1 < value2 ? -1 : (value1 == value2 ? 0 : 1));
    }
}
