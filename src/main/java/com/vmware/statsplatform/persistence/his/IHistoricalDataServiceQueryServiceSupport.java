/*
 * Query-service helpers over historical data: property rows for a set of resource UUIDs within a
 * long time range, and narrowing a list of document ids by a filter string.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.impl.HistoricalDataSqlDao;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IHistoricalDataServiceQueryServiceSupport {

    /**
     * Classifies each property name in the propertyQueryTypes map as a resource property, a
     * property instance or a resource element.
     */
    public enum PropertyQueryType {
        RESOURCE_PROPERTY,
        RESOURCE_PROPERTY_INSTANCE,
        RESOURCE_ELEMENT;
    }

    List<HistoricalDataSqlDao.ResourcePropertyRow> retrieveHistoricalResourcePropertiesQS(
            Set<UUID> resourceKeys, Map<String, PropertyQueryType> propertyQueryTypes,
            long timeBegin, long timeEnd);

    List<XDBDocumentID> retrieveResourceDocumentIDsUsingFilterQS(
            List<XDBDocumentID> localResults, String filter);

}
