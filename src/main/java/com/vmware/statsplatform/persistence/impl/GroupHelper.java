/*
 * Holds an XQuery predicate that excludes resources whose summary|config|istemplate string
 * property is 'true', with the property name compared in lower case.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;

public class GroupHelper {
    private static final String XQUERY_RESOURCE_PROPERTY_FILTER =
            "fn:not(ResourceProperty["
                            + "fn:lower-case(@PropertyName)='summary|config|istemplate' and "
                            + "@PropertyType = '" + ResourcePropertyType.STRING + "' and "
                            + "@PropertyValue = 'true'])";
}
