// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.param;

import com.integrien.alive.common.PlatformConstants;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Resource search: the fields searched and sorted on, the fields to fetch and the search keys.
 */
public class ResourceSearchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The fields of a resource that searches look at and sort on. */
    public enum ResourceField {
        RESOURCE_UUID,
        RESOURCE_ID,
        RESOURCE_NAME,
        ADAPTER_KIND,
        RESOURCE_KIND,
        RESOURCE_IDENTIFIER1,
        RESOURCE_IDENTIFIER2,
        RESOURCE_IDENTIFIER3,
        RESOURCE_IDENTIFIER4,
        RESOURCE_IDENTIFIER5,
        RESOURCE_CREATION_TIME,
        RESOURCE_STATE,
        RESOURCE_DESCRIPTION,
        CREDENTIAL_NAME
    }

    /** Optional fields of a found resource that are fetched only when asked for. */
    public enum SelectiveFieldsEnum {
        RESOURCE_KEY,
        CREDENTIAL_UUID,
        CREDENTIAL_NAME,
        COLLECTOR_ID,
        COLLECTOR_NAME,
        TYPE,
        SUB_TYPE,
        ADAPTER_KIND_NAME,
        RESOURCE_KIND_NAME
    }

    /** Advanced fields of a found resource, read from the database when asked for. */
    public enum AdvancedFieldEnum {
        DT_ENABLED,
        MONITORING_INTERVAL,
        EARLY_WARNING_ENABLED,
        LATITUDE,
        LONGITUDE,
        FLAG,
        LAST_MAINTENANCE_TIME,
        MAINT_EXPIRATION_TIME,
        DESCRIPTION,
        TRUSTED_CERTIFICATE_IDS,
        MAINTENANCE_UUID
    }

    /**
     * One search string, tested on one field (or on all when searchFor is null) by its condition.
     */
    public static class SearchKey implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String searchString;

        public final ResourceField searchFor;

        public final StringValueCondition.StringConditionOperator conditionOperator;

        /** False when the key must not match. */
        public final boolean isPositiveCheck;

        public final ICondition<String> condition;

        public SearchKey(String searchString, ResourceField searchFor,
                StringValueCondition.StringConditionOperator conditionOperator, boolean isPositiveCheck) {
            this.searchString = searchString;
            this.searchFor = searchFor;
            this.conditionOperator = conditionOperator;
            this.isPositiveCheck = isPositiveCheck;
            final ICondition<String> test = StringValueCondition.createCondition(searchString, conditionOperator);
            this.condition = isPositiveCheck ? test : new ICondition<String>() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean isTrue(String value) {
                    return !test.isTrue(value);
                }
            };
        }
    }

    /** Search keys joined by one operator. */
    public static class SearchKeys implements Serializable {

        private static final long serialVersionUID = 1L;

        public final List<SearchKey> searchKeyFilters = new ArrayList<SearchKey>();

        public PlatformConstants.ConjuctiveOperator conjunctiveOperator;
    }
}
