/*
 * Declares SQL-backed storage for RootCauseData keyed by UUID and tagged with an int resource id.
 * It offers lookups by resource and by time window, top-N symptom and resource queries, and
 * separate per-record rows of resource and symptom statistics.
 */
package com.vmware.statsplatform.persistence.rootcause;

import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;

public interface RootCauseSqlDao
{
    RootCauseData get( UUID id );

    List<RootCauseData> get( Collection<UUID> ids );

    /**
     * Declares Spring's DuplicateKeyException, which signals a primary key or unique constraint
     * violation, so callers may catch it when the id is already stored.
     */
    void insert( UUID id, int resourceId, RootCauseData rootCauseData ) throws DuplicateKeyException;

    void update( UUID id, RootCauseData rootCauseData );

    boolean delete( UUID id );

    int delete( Collection<UUID> ids );

    int deleteByResourceId( int resourceId );

    List<UUID> getByResourceId( int resourceId );

    List<RootCauseData> getRootCauseInWindow( int resourceId, long startTime, long endTime );

    List<SymptomAffectSize> getTopNSymptoms( Collection<Integer> resourceIds,
            Long startTimeSeconds, Long endTimeSeconds, int topN );

    List<ResourceRootCause> getTopNResources( Collection<Integer> resourceIds,
            Long startTimeSeconds, Long endTimeSeconds, int topN );

    void insertResourceStats( UUID id, List<RootCauseResourceStats> stats );

    void insertSymptomStats( UUID id, List<RootCauseSymptomStats> stats );

    void deleteResourceStats( UUID id );

    void deleteSymptomStats( UUID id );
}
