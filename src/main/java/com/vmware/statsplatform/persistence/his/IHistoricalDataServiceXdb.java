/*
 * Deprecated extension of IHistoricalDataService that adds change-log updates returning
 * XDBDocumentIDs.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Date;
import java.util.List;

@Deprecated
public interface IHistoricalDataServiceXdb extends IHistoricalDataService {

    XDBDocumentID updateHisChangeLog(HisChangeLogDb inChangeLog);

    List<XDBDocumentID> updateHisChangeLogs(String resourceKey,
            List<HisChangeLogDb> inChangeLogs);

    @Override
    Collection<XdbVersionDescription<XDBDocumentID>> retrieveHistoricalResourceVersionDescriptions(
            String resourceKey, Date purgeTime, Date endDate);

    /**
     * A separate type from IHistoricalDataService.RelationshipAction despite identical constants;
     * the inherited handleRelationshipAction still takes the parent's enum.
     */
    enum RelationshipAction {
        ADD, DELETE, SET;
    }

}
