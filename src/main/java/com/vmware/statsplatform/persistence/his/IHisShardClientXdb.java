package com.vmware.statsplatform.persistence.his;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;

@Deprecated
public interface IHisShardClientXdb extends IHisShardClient, IHistoricalDataServiceXdb {
   /**
    * Synchronize just the change logs for a particular UUID, from one source
    * shard to another target shard.
    * 
    * @param uuid The resource UUID.
    * @param recipe The serialization recipe.
    * @param source The source database to read changelogs.
    * @param target The target database into which to write changelogs.
    */
   public void syncChangelogs(String uuid, HisResourceSyncState.Recipe recipe, String source, String target);
   
   /**
    * Update a historical data changelog entry to its database.
    *
    * @param ch The changelog
    * @return The document ID.
    */
   @Override
   public XDBDocumentID updateHisChangeLog(HisChangeLogDb ch);

   /**
    * Update historical data changelog entries to the database.
    *
    * @param distantUUID The target distant UUID.
    * @param changelogs The changelogs.
    * @return The document IDs.
    */
   @Override
   public List<XDBDocumentID> updateHisChangeLogs(String distantUUID, List<HisChangeLogDb> changelogs);
}
