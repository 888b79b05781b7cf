/*
 * Runs alert-note calls that reach this shard on the local alert note data service. Each call goes
 * through the inherited result or run helper, so a service exception is logged and turned into a
 * failure result instead of being thrown. Query and insert return their value in a Result. Delete,
 * truncate and the resource-id calls return a PlatformResult.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteData;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteSearchResult;
import com.vmware.statsplatform.persistence.alertnote.IAlertNoteDataService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteQuerySpec;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.UUID;

/**
 * Serves {@link AlertNoteShardingClient} calls on this shard from the local alert note data service.
 */
public class AlertNoteShardServer extends EmbeddedShardServer<AlertNoteData, IAlertNoteDataService>
      implements AlertNoteShardServerInterface {

   /**
    * Selects the ALERT_NOTE bean and its interface so that service() and the inherited insert,
    * fetch, update and delete calls reach the alert note service for AlertNoteData.
    */
   public AlertNoteShardServer() {
      super(SpringService.Beans.DataService.ALERT_NOTE, IAlertNoteDataService.class);
   }

   @Override
   public Result<AlertNoteSearchResult> queryAlertNotes(AlertNoteQuerySpec query) {
      return result("queryAlertNotes", () -> service().queryAlertNotes(query));
   }

   @Override
   public Result<XDBDocumentID> insertAlertNote(int shardIndex, AlertNoteData alertNoteData) {
      // The caller supplies the shard index, which is forwarded to the service unchanged.
      return result("insertAlertNote", () -> service().insertAlertNote(shardIndex, alertNoteData));
   }

   @Override
   public PlatformResult deleteAlertNote(UUID alertNoteId) {
      return run("deleteAlertNote", () -> service().deleteAlertNote(alertNoteId));
   }

   @Override
   public PlatformResult truncate() {
      return run("truncate", () -> service().truncate());
   }

   @Override
   public PlatformResult updateByResource(int oldResourceId, int newResourceId) {
      return run("updateByResource", () -> service().updateByResource(oldResourceId, newResourceId));
   }

   @Override
   public PlatformResult insertIfNotExist(Collection<AlertNoteData> alertNotes) {
      return run("insertIfNotExist", () -> service().insertIfNotExist(alertNotes));
   }

   @Override
   public PlatformResult copyAndUpdateResource(int targetResourceId, int stagedRuntimeResourceId,
         String resourceIdentifier) {
      // Arguments keep the caller's order: the service receives the target id, the staged runtime
      // id and the identifier exactly as passed.
      return run("copyAndUpdateResource",
            () -> service().copyAndUpdateResource(targetResourceId, stagedRuntimeResourceId, resourceIdentifier));
   }
}
