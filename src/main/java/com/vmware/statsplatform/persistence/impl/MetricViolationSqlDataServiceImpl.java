/*
 * Implements IMetricViolationDataService with every method ignoring its arguments and touching no
 * storage. Lookups return an empty list or null, counts return 0, delete returns false, and
 * updateIfNewer and update return at once.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alert.IMetricViolationDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MetricViolationSqlDataServiceImpl implements IMetricViolationDataService {
    @Override
    public void updateIfNewer(MetricViolationData obj) {

    }

    @Override
    public List<MetricViolationData> fetchByUuid(Collection<UUID> uuids, ObjectType type) {
        // Collections.emptyList is immutable, so callers that try to add to any returned list get
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public List<MetricViolationData> fetchByUuidPrimaryAndRedundant(Collection<UUID> uuids, ObjectType type) {
        return Collections.emptyList();
    }

    @Override
    public List<XDBDocumentID> getDocIdByResourceId(Integer value) {
        return Collections.emptyList();
    }

    @Override
    public List<UUID> getByResourceId(Integer value) {
        return Collections.emptyList();
    }

    @Override
    public int truncateByResource(Integer value) {
        return 0;
    }

    @Override
    public MetricViolationData fetchById(XDBDocumentID id) {
        return null;
    }

    @Override
    public MetricViolationData fetchById(int value, XDBDocumentID id) {
        return null;
    }

    @Override
    public List<MetricViolationData> fetchByIdSet(Set<XDBDocumentID> ids) {
        return Collections.emptyList();
    }

    /**
     * The insert methods return null instead of an id, so callers that use the returned id must
     * handle null.
     */
    @Override
    public XDBDocumentID insert(MetricViolationData obj) {
        return null;
    }

    @Override
    public XDBDocumentID insertOrUpdate(MetricViolationData obj) {
        return null;
    }

    @Override
    public XDBDocumentID insertOnly(MetricViolationData obj) {
        return null;
    }

    @Override
    public void update(MetricViolationData obj) {

    }

    @Override
    public boolean delete(XDBDocumentID id) {
        return false;
    }

    @Override
    public int deleteByIdCollection(Collection<XDBDocumentID> ids) {
        return 0;
    }

    /**
     * The resource id and time window are not read, so the result is empty for any window.
     */
    @Override
    public List<MetricViolationData> getMetricViolationInWindow(Integer resourceId, long startTimeMillis, long endTimeMillis) {
        return Collections.emptyList();
    }
}
