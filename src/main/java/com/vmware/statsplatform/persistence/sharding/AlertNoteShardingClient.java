/*
 * Fans alert note operations out to shards and merges what comes back, standing in for the alert
 * note data service. queryAlertNotes runs on every shard and keeps only the successful replies,
 * putting them in shard-name order. It sums the reported counts and either merges the pages by the
 * requested sort or joins them end to end. insertAlertNote, deleteAlertNote and truncate dispatch
 * through the inherited executors, while getSyncState reads the local alert note service that init
 * fetches lazily from Spring. The per-resource and UUID lookups, window reads and update
 * operations throw a RuntimeException instead.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteData;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteSearchResult;
import com.vmware.statsplatform.persistence.alertnote.IAlertNoteDataService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteQuerySpec;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang.Validate;

public class AlertNoteShardingClient
        extends
        EmbeddedShardingClient<AlertNoteData>
        implements IAlertNoteDataService {
    /**
     * Local alert note service. It stays null until init runs, and both places that read it call
     * init first.
     */
    private IAlertNoteDataService alertNoteService;

    public AlertNoteShardingClient() {
        // Hands the base class the two remote interface types that the inherited executors
        // dispatch to.
        super(AlertNoteShardServerInterface.class, AlertNoteShardingSupportServerInterface.class);
    }

    @Override
    public AlertNoteSearchResult queryAlertNotes(AlertNoteQuerySpec spec) {
        // A null list means the sharded call as a whole failed. A single failing shard instead
        // shows up as an unsucceeded Result, which getOrderedResult drops.
        List<?> results = executeOnAll("queryAlertNotes", Result.class, spec);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        // Stays null unless at least one shard reports a count, so callers can tell no count from
        // zero. For example, counts 5, null and 7 give 12.
        Integer totalCount = null;
        List<List<AlertNoteData>> alertNotes = new ArrayList<List<AlertNoteData>>(results.size());
        for (AlertNoteSearchResult alertNoteSearchRslt : getOrderedResult((List<Result<AlertNoteSearchResult>>) results)) {
            if (alertNoteSearchRslt.alertNotes != null) {
                alertNotes.add(alertNoteSearchRslt.alertNotes);
            }

            if (alertNoteSearchRslt.allAlertNotesCount != null) {
                if (totalCount == null) {
                    totalCount = new Integer(0);
                }
                totalCount += alertNoteSearchRslt.allAlertNotesCount;
            }
        }

        List<AlertNoteData> merged = null;
        // The sorted merge runs only when sort criteria exist, from is not negative and count is
        // positive. Otherwise, for example with count 0, the pages are joined end to end in
        // shard-name order.
        if (spec.getSortCriterias() != null && !spec.getSortCriterias().isEmpty() && spec.getFrom() >= 0 && spec.getCount() > 0) {
            // Turns the zero-based offset into the bounds passed to the merger: from=20 and
            // count=10 give start 21 and end 30.
            int start = spec.getFrom() + 1;
            int end = spec.getFrom() + spec.getCount();

            AlertNoteComparator alertNoteComparator = new AlertNoteComparator(spec.getSortCriterias());
            MergeHelper<AlertNoteData, AlertNoteComparator> merger = new MergeHelper<AlertNoteData, AlertNoteComparator>(alertNoteComparator);

            merged = merger.merge(alertNotes, start, end);
        }
        else {
            merged = new ArrayList<>();
            for (List<AlertNoteData> alertNoteList : alertNotes) {
                merged.addAll(alertNoteList);
            }
        }

        return new AlertNoteSearchResult(merged, totalCount);
    }

    /**
     * Drops failed or null replies and sorts the rest by shard name in a TreeMap. A reply without
     * a shard name is keyed by its list index, and keys compare as strings, so "10" sorts before
     * "2". A later reply with the same key replaces an earlier one.
     */
    private List<AlertNoteSearchResult> getOrderedResult(List<Result<AlertNoteSearchResult>> results) {
        // order the result set by shard name string such that it produces the same order for the same set of alertnotes
        TreeMap<String, AlertNoteSearchResult> tm = new TreeMap<String, AlertNoteSearchResult>();
        for (int i = 0; i < results.size(); i++) {
            Result<AlertNoteSearchResult> result = results.get(i);
            if (result.isSucceeded() && result.getValue() != null) {
                AlertNoteSearchResult alertNoteSearchRslt = result.getValue();

                String key = alertNoteSearchRslt.shardName;
                if (key == null) { // in case alertnote result returns without shard name
                    key = Integer.toString(i);
                }

                tm.put(key, alertNoteSearchRslt);
            }
        }

        List<AlertNoteSearchResult> orderedList = new ArrayList<AlertNoteSearchResult>(tm.size());
        for (Map.Entry<String, AlertNoteSearchResult> entry : tm.entrySet()) {
            orderedList.add(entry.getValue());
        }

        return orderedList;
    }

    @Override
    protected void updateDataForMerge(List<AlertNoteData> data,
            int resourceId) {
        // Points every note at resourceId by giving it a fresh XDBDocumentID whose internal id is
        // that value.
        for (AlertNoteData alertNoteData : data) {
            XDBDocumentID xdbId = new XDBDocumentID();
            xdbId.setInternalId(resourceId);
            alertNoteData.setResourceID(xdbId);
        }

    }

    @Override
    protected int getResourceId(AlertNoteData data) {
        return ShardingGemfireFunctionExecutor.getInternalResourceId(data.getResourceID());
    }

    @Override
    protected ObjectType getObjectType() {
        return ObjectType.ALERT_NOTE;
    }

    /**
     * Looks the bean up once. The unlocked check skips the lock after the first success, and the
     * second check inside the lock keeps two racing callers from both doing the lookup.
     */
    private void init() {
        if (alertNoteService != null) {
            return;
        }

        synchronized (this) {
            if (alertNoteService == null) {
                alertNoteService = (IAlertNoteDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ALERT_NOTE);
            }
        }
    }

    @Override
    protected IEmbeddedAbstractDataService<AlertNoteData> getDataService() {
        init();
        return alertNoteService;
    }

    @Override
    public ShardSyncState getSyncState(Integer resourceId, long startTime,
            long endTime) {
        // init must come first because the window query below reads alertNoteService directly.
        init();

        Validate.notNull(resourceId, "resourceId cannot be null");

        // Taking the minimum moves a late start back to now - START_TIME_CAP, so the window always
        // reaches at least that far into the past. A start that is already earlier is kept.
        long now = System.currentTimeMillis();
        // cap the window start by a fixed retrieval offset
        long startTimeCapped = Math.min(now - START_TIME_CAP, startTime);
        if (logger.isDebugEnabled()) {
            logger.debug("getting sync state for resource=" + resourceId + " [" + startTimeCapped + ", " + endTime + "]");
        }

        AlertNoteSyncState results = new AlertNoteSyncState(resourceId, startTimeCapped, endTime);
        // The window is empty only when endTime lies before the capped start. The state is then
        // built with no notes and the service is not queried.
        if (startTimeCapped > endTime) {
            List<AlertNoteData> alertNotes = Collections.emptyList();
            results.addAlertNotes(alertNotes);
        }
        else {
            List<AlertNoteData> alertNotes = alertNoteService.getAlertNotesInWindow(resourceId, startTimeCapped, endTime);
            results.addAlertNotes(alertNotes);
        }

        return results;
    }

    /**
     * Like the other unsupported operations here, it throws at once without reaching any shard.
     */
    @Override
    public void updateIfNewer(AlertNoteData data) {
        throw new RuntimeException("updateIfNewer not supported across shards");
    }

    @Override
    public List<AlertNoteData> fetchByUuid(Collection<UUID> ids,
            ObjectType obj) {
        throw new RuntimeException("fetchByUuid not supported across shards");
    }

    @Override
    public List<AlertNoteData> fetchByUuidPrimaryAndRedundant(
            Collection<UUID> ids, ObjectType obj) {
        throw new RuntimeException("fetchByUuidPrimaryAndRedundant not supported across shards");
    }

    @Override
    public List<XDBDocumentID> getDocIdByResourceId(Integer id) {
        throw new RuntimeException("getDocIdByResourceId not supported across shards");
    }

    @Override
    public List<UUID> getByResourceId(Integer resourceId) {
        throw new RuntimeException("getByResourceId not supported across shards");
    }

    @Override
    public int truncateByResource(Integer resourceId) {
        throw new RuntimeException("truncateByResource not supported across shards");
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public void truncate() {
        // Shard failures are only logged, so truncate returns normally even when some shards
        // failed. Only a null result list throws.
        List<?> truncateResults = executeOnAll("truncate", PlatformResult.class);
        if (truncateResults == null) {
            throw new RuntimeException("sharded call failed");
        }
        for (PlatformResult result : (List<PlatformResult>) truncateResults) {
            if (result.anyFailure()) {
                logger.error(result.formatErrorMessage("Truncate failed: "));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public XDBDocumentID insertAlertNote(int resourceId,
            AlertNoteData alertNote) {
        if (alertNote == null) {
            return null;
        }

        // injectId runs once on the client before the shard call, so the note is sent with
        // whatever id it sets.
        injectId(alertNote);
        List<?> results = executeOnAllResourceShards("insertAlertNote", Result.class, resourceId, resourceId, alertNote);
        // Returns the first successful non-null id in result order. If none succeeds, the method
        // returns null rather than throwing.
        for (Result<XDBDocumentID> result : (List<Result<XDBDocumentID>>) results) {
            if (result.isSucceeded() && result.getValue() != null) {
                return (XDBDocumentID) result.getValue();
            }
        }
        return null;
    }

    @Override
    public void deleteAlertNote(UUID alertNoteId) {
        List<?> results = executeOnAll("deleteAlertNote", PlatformResult.class, alertNoteId);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        // Stops at the first failing shard: that failure is logged and a RuntimeException is
        // raised without looking at the remaining results.
        for (PlatformResult result : (List<PlatformResult>) results) {
            if (result.anyFailure()) {
                logger.error(result.formatErrorMessage("Delete alert note failed: "));
                throw new RuntimeException("Failed to delete alert notes on all nodes");
            }
        }
    }

    @Override
    public List<AlertNoteData> getAlertNotesInWindow(Integer resourceId,
            long start, long end) {
        throw new RuntimeException("getAlertNotesInWindow not supported across shards");
    }

    @Override
    public void updateByResource(int sourceResourceId, int targetResourceId) {
        throw new RuntimeException("updateByResource not supported across shards");
    }

    @Override
    public void insertIfNotExist(Collection<AlertNoteData> data) {
        throw new RuntimeException("insertIfNotExist not supported across shards");
    }
}
