/*
 * Declares the storage contract for alert records (AlertData) and their linked metric violation
 * and resource health data, on top of the generic embedded data service it extends. Callers read
 * alerts by resource, by time window, by status or through query specs. They write alerts per
 * shard, cancel or truncate them, and move them from one resource ID to another. The nested
 * AlertsField enum ties each countable alert state to a DataCountsParam data type, so a count
 * request phrased in data types can become the field set that getAlertCounts takes.
 */
package com.vmware.statsplatform.persistence.alert;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.api.model.alarm.query.AlertGroupQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.AlertQuerySpec;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IAlertDataService extends IEmbeddedAbstractDataService<AlertData> {

   /**
    * Each constant carries the DataCountsParam data type it answers to, and getAlertFields uses
    * that link to map requested data types back to constants.
    */
   enum  AlertsField {
        ACTIVE (DataCountsParam.DataTypeEnum.ALERTS_ACTIVE),
        SUSPENDED (DataCountsParam.DataTypeEnum.ALERTS_SUSPENDED);

        public final DataCountsParam.DataTypeEnum dataField;
        AlertsField(final DataCountsParam.DataTypeEnum dataField) {
            this.dataField = dataField;
        }
        /**
         * Returns null, not an empty set, when the input is null or empty, so callers must check
         * for null. Otherwise it adds each constant whose dataField is in the input and ignores
         * data types with no constant. Example: {ALERTS_SUSPENDED} gives {SUSPENDED}, while a set
         * holding only unmatched types gives an empty set.
         */
        public static Set<AlertsField> getAlertFields(final Set<DataCountsParam.DataTypeEnum> dataFields) {
            if (dataFields == null || dataFields.isEmpty()) {
                return null;
            }
            Set<AlertsField> result = new HashSet<AlertsField>();
            for (AlertsField af : AlertsField.values()) {
                if (dataFields.contains(af.dataField)) {
                    result.add(af);
                }
            }
            return result;
        }
    }

   /**
    * Both overloads return the same map shape keyed by XDBDocumentID, so lookups for several
    * alerts can be made in one call.
    */
   public Map<XDBDocumentID, MetricViolationData> getMetricViolations(AlertData alert);
   public Map<XDBDocumentID, MetricViolationData> getMetricViolations(Set<AlertData> alerts);

   public Map<XDBDocumentID, ResourceHealthData> getResourceHealth(AlertData alert);
   public Map<XDBDocumentID, ResourceHealthData> getResourceHealth(Set<AlertData> alerts);

   public List<AlertData> getSuspendedAlerts(long timeUTC);

   public void truncate();

   /**
    * Given a list of resource IDs, gets all of the active alerts corresponding to those resources.
    *
    * @param resourceIDList list of resource IDs to lookup
    * @param listAlertTypes the alert types to filter for
    * @return Map of resource document ID -> Set of active alerts for that resource
    */
   public Map<XDBDocumentID, Set<AlertData>> getAllActiveAlerts(List<XDBDocumentID> resourceIDList,
         Collection<CommonConstants.AlertTypeEnum> listAlertTypes);

   public List<AlertData> getAllActiveAlerts();

   public List<AlertData> getCanceledAlerts(long startTimeUTC);

   public int truncateCanceledAlertsWithRootCauses(long startTimeUTC);

   public AlertSearchResult queryAlerts(AlertQuerySpec querySpec);

   public AlertGroupSearchResult queryAlertGroups(AlertGroupQuerySpec groupQuerySpec);

   public AlertSearchResult queryAlertsSortByProblemName(AlertQuerySpec query, Map<String, String> suppplementalSortKeys);

   public List <AlertData> getAlertsInWindow(Integer resourceId, long startTime, long endTime);

   /**
    * The returned map is keyed by AlertsField, the same type as the requested field set;
    * getAlertFields can build that set from DataCountsParam types.
    */
   public Map<IAlertDataService.AlertsField, Integer> getAlertCounts (Collection<Integer> resourceId, Set<IAlertDataService.AlertsField> alertsFields);

   public List<XDBDocumentID> insert(int shardID, List<AlertData> itemList);

   AlertData getAlertByResource(int analyticsCollectionID, XDBDocumentID currResourceID);

   public XDBDocumentID generateIdForAlert(UUID alertUUID, Integer resourceId, Long age);

   void cancelForMerge(int numUnusedChildren);

   boolean cancelAlerts(int shardId, List<UUID> listAlertUUIDs, long cancelTime);

   public void updateByResource(int oldResourceId, int newResourceId);

   public void insertIfNotExist(Collection<AlertData> listNewAlertData);

   public void copyAndUpdateResource(int oldResourceID, int mergedResourceID, String oldResourceSchema);

   public ResourceIdSearchResult getAlertResourceIds(AlertQuerySpec quey);
}
