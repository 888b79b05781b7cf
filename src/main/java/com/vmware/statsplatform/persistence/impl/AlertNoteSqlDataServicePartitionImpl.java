/*
 * Serves alert notes from SQL storage for one partition and converts each stored row into an
 * AlertNoteData through a resource caching service. Queries go from an AlertNoteQuerySpec through
 * AlertNoteSqlQueryBuilder to the DAO, then through a permission filter that drops notes on
 * resources the session may not see. Single-resource reads and writes instead call
 * FilterUtil.assertAccessGranted before touching the DAO. The DAO must be injected through
 * setAlertNoteDao before any call, while the caching service and the sharding client are looked up
 * from Spring on first use and then reused.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteData;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteDataSqlImpl;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteSearchResult;
import com.vmware.statsplatform.persistence.alertnote.IAlertNoteDataService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.filter.FilterUtil;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteFilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alarm.query.QueryField;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class AlertNoteSqlDataServicePartitionImpl extends BasicSqlService implements IAlertNoteDataService {

	private static Logger logger = LoggerFactory.getLogger(AlertNoteSqlDataServicePartitionImpl.class);
	private AlertNoteSqlDataDao alertNoteDao;
	/**
	 * Resolved lazily by getResourceDataCachingSrv; use that method rather than this field, which
	 * stays null until the first conversion.
	 */
	private IResourceDataCachingService resourceDataCachSrv = null;
	/**
	 * Resolved from Spring on the first copyAndUpdateResource call and reused after that.
	 */
	private IAlertNoteDataService alertNoteShardingClient = null;


	public AlertNoteSqlDataServicePartitionImpl() {
		super();
	}

	public void setAlertNoteDao(AlertNoteSqlDataDao alertNoteDao) {
		this.alertNoteDao = alertNoteDao;
	}

	private IResourceDataCachingService getResourceDataCachingSrv() {
		if (resourceDataCachSrv == null) {
			// getInstance is called before getBean, and its return value is discarded.
			SpringService.getInstance();
			resourceDataCachSrv = (IResourceDataCachingService)SpringService.getBean(
					SpringService.Beans.DataService.LOCAL_CACHING, ResourceDataCachingService.class);
		}
		return resourceDataCachSrv;
	}


	@Override
	@Transactional(readOnly = true)
	public AlertNoteSearchResult queryAlertNotes(AlertNoteQuerySpec spec) {
		// A null spec yields null, not an empty result, so callers must check for it.
		if (spec == null) {
			return null;
		}

		AlertNoteSqlQueryBuilder qb = new AlertNoteSqlQueryBuilder(spec, alertNoteDao.getConverter());
		// No resource ids in the spec means no query is sent to the database; the result is empty
		// with a total of 0.
		if (qb.getResourceIdSet() == null || qb.getResourceIdSet().isEmpty()) {
			// empty result set
			List<AlertNoteData> emptyList = new ArrayList<AlertNoteData>();
			return new AlertNoteSearchResult(PlatformEnvironment.getShardInstanceName(), emptyList, Integer.valueOf(0));
		}

		// For paged queries, total counts every matching row, not the page. With 250 matches and a
		// page of 50, the list holds at most 50 notes and total is 250. The list can be shorter
		// still after the permission filter in toAlertNoteDataList.
		if (qb.isPaginatedQuery()) {
			// run count query
			int total = alertNoteDao.queryCount(qb.getCountQuery(), qb.getVars());

			// run paginated fetch query
			List<AlertNoteDataSqlImpl> alertNotesSql = alertNoteDao.queryAlertNotes(qb.getQuery(), qb.getVars());
			List<AlertNoteData> alertNotes = toAlertNoteDataList(alertNotesSql);
			return new AlertNoteSearchResult(PlatformEnvironment.getShardInstanceName(),
					alertNotes, Integer.valueOf(total));
		}
		else {
			// run fetch query
			List<AlertNoteDataSqlImpl> alertNotesSql = alertNoteDao.queryAlertNotes(qb.getQuery(), qb.getVars());
			List<AlertNoteData> alertNotes = toAlertNoteDataList(alertNotesSql);
			// Here total is the size after permission filtering and after null conversions are
			// dropped, so it can be lower than the number of rows fetched.
			return new AlertNoteSearchResult(PlatformEnvironment.getShardInstanceName(), alertNotes, Integer.valueOf(alertNotes.size()));
		}
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void updateIfNewer(AlertNoteData data) {
		if (data == null) {
			return;
		}

		// Access to the note's resource is asserted before any read or insert; a denial throws
		// before storage is touched.
		FilterUtil.assertAccessGranted(data.getResourceID(), "cannot update alert note");

		// A null id means a brand-new note, and insert assigns it a generated id.
		if (data.getId() == null) {
			insert(data);
		}
		else {
			// If a note with this id already exists it is left unchanged; only missing notes are
			// inserted.
			AlertNoteData alertNoteFetched = fetchById(data.getId());
			if (alertNoteFetched == null) {
				// never seen this alert note before
				insert(data);
			}
		}
	}

	private List<AlertNoteData> toAlertNoteDataList(List<AlertNoteDataSqlImpl> alertNotesSql) {
		return toAlertNoteDataList(alertNotesSql, true);
	}

	/**
	 * Returns an empty list for null or empty input. Otherwise the result is at most the input
	 * size, because notes that convert to null are dropped and, when checkPermission is true, so
	 * are notes on resources outside the session's allowed set.
	 */
	private List<AlertNoteData> toAlertNoteDataList(List<AlertNoteDataSqlImpl> alertNotesSql, boolean checkPermission) {
		if (alertNotesSql == null || alertNotesSql.isEmpty()) {
			return Collections.emptyList();
		}
		else {
			List<AlertNoteData> result = new ArrayList<AlertNoteData>(alertNotesSql.size());
			if(checkPermission) {
				// The allowed set is read once per call. A null set means no per-note resource
				// filter is applied.
				Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
				for (AlertNoteDataSqlImpl alertNote : alertNotesSql) {
					if (allowedResources != null && !FilterUtil.isResourceGranted(alertNote.getResource_id(), allowedResources)) {
						// permission violation, skip on
						continue;
					}

					AlertNoteData alertNoteData = alertNote.toAlertNoteData(getResourceDataCachingSrv());
					if (alertNoteData != null) {
						result.add(alertNoteData);
					}
				}
			} else {
				for (AlertNoteDataSqlImpl alertNote : alertNotesSql) {

					AlertNoteData alertNoteData = alertNote.toAlertNoteData(getResourceDataCachingSrv());
					if (alertNoteData != null) {
						result.add(alertNoteData);
					}
				}
			}
			return result;
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<AlertNoteData> fetchByUuid(Collection<UUID> ids, ObjectType obj) {
		// A null or empty id collection returns an empty list without calling the DAO.
		if(ids == null || ids.isEmpty()) return Collections.emptyList();
		List<AlertNoteDataSqlImpl> list = alertNoteDao.fetchByUuid(ids);
		return toAlertNoteDataList(list);
	}

	@Override
	public List<AlertNoteData> fetchByUuidPrimaryAndRedundant(Collection<UUID> ids,
			ObjectType obj) {
		// The object type is only passed through, and fetchByUuid does not use it.
		return fetchByUuid(ids, obj);
	}

	/**
	 * Unlike fetchById, a note on an ungranted resource gives null here instead of an exception,
	 * because it is run through the permission filter.
	 */
	public AlertNoteData fetchByUuid(UUID id, ObjectType obj) {

		AlertNoteDataSqlImpl alertNoteData = alertNoteDao.fetchByUuid(id);
		if (alertNoteData != null) {
			List<AlertNoteData> result = toAlertNoteDataList(Collections.singletonList(alertNoteData));
			if (result != null && !result.isEmpty()) {
				return result.get(0);
			}
		}
		return null;
	}

	public List<AlertNoteData> fetchByAlertId(Collection<UUID> ids) {
		if(ids==null || ids.isEmpty()) return Collections.emptyList();
		AlertNoteFilterGroup.AlertNoteFilterGroupBuilder builder = AlertNoteFilterGroup.builder();
		// Builds one EQ filter on alertId over all the given ids. The spec is never null, so
		// queryAlertNotes returns a result rather than null.
		builder.addFilter(new Filter((QueryField) AlertNoteField.alertId, QueryCompareOperator.EQ, new ArrayList<UUID>(ids)));
		AlertNoteQuerySpec spec = new AlertNoteQuerySpec(builder.build());
		AlertNoteSearchResult searchResult = queryAlertNotes(spec);
		return searchResult.alertNotes;
	}

	@Override
	@Transactional(readOnly = true)
	public List<XDBDocumentID> getDocIdByResourceId(Integer resourceId) {
		FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alert notes");
		return alertNoteDao.getDocIdByResourceId(resourceId);
	}

	@Override
	@Transactional(readOnly = true)
	public List<UUID> getByResourceId(Integer resourceId) {
		FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alert notes");
		return alertNoteDao.getByResourceId(resourceId);
	}

	@Override
	public int truncateByResource(Integer resourceId) {
		FilterUtil.assertAccessGranted(resourceId, "cannot truncate alert notes");
		// Returns the count the DAO reports for the resource after access is asserted.
		return alertNoteDao.truncateByResource(resourceId);
	}

	@Override
	@Transactional(readOnly = true)
	public AlertNoteData fetchById(XDBDocumentID id) {
		if (id == null) {
			return null;
		}

        AlertNoteDataSqlImpl alertNote = alertNoteDao.fetchById(id);
		if (alertNote == null) {
			return null;
		}

		// Access is asserted on the stored note's resource, so an ungranted note throws instead of
		// returning null.
		FilterUtil.assertAccessGranted(alertNote.getResource_id(), "cannot retrieve alert note");
		return alertNote.toAlertNoteData(getResourceDataCachingSrv());
	}

	@Override
	public AlertNoteData fetchById(int resourceId, XDBDocumentID id) {
		// The resource id is ignored; the lookup uses the document id alone.
		return fetchById(id);
	}

	@Override
	public List<AlertNoteData> fetchByIdSet(Set<XDBDocumentID> ids) {
		//TODO: to implement this function, if needed
		return null;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public XDBDocumentID insert(AlertNoteData alertNote) {
		if (alertNote == null) {
			return null;
		}

		// The generated id is an ALERT_NOTE document id built from a random UUID. It is written
		// back onto the caller's object, so the returned id and alertNote.getId() match.
		if (alertNote.getId() == null) {
			alertNote.setId(PersistenceService.createXDBDocumentID(ObjectType.ALERT_NOTE, UUID.randomUUID().toString()));
		}

		alertNoteDao.insert(new AlertNoteDataSqlImpl(alertNote));
		return alertNote.getId();
	}

	@Override
	public void insertIfNotExist(Collection<AlertNoteData> data) {
		// Each note is checked and inserted on its own, and the returned ids are discarded.
		for (AlertNoteData note : data) {
			insertIfNotExisted(note);
		}
	}

	public XDBDocumentID insertIfNotExisted(AlertNoteData alertNote) {
		if (alertNote == null) {
			return null;
		}

		// A null id makes fetchById return null, so the note is inserted with a new id. An
		// existing note on an ungranted resource throws from fetchById.
		if (fetchById(alertNote.getId()) == null) {
			return insert(alertNote);
		}
		return null;
	}

	@Override
	public XDBDocumentID insertAlertNote(int resourceId, AlertNoteData alertNote) {
		// resourceId is not used; the note's own resource applies.
		return insert(alertNote);
	}

	@Override
	public XDBDocumentID insertOrUpdate(AlertNoteData obj) {
		return null;
	}

	@Override
	public XDBDocumentID insertOnly(AlertNoteData data) {
		return null;
	}

	@Override
	public void update(AlertNoteData obj) {
	}

	@Override
	public boolean delete(XDBDocumentID id) {
		return false;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void truncate() {
	    alertNoteDao.truncate();
	}

	@Override
	public void deleteAlertNote(UUID alertNoteId) {
		if (alertNoteId != null) {
			// The existence check goes through the permission filter, so a note that is missing or
			// not visible to the session is silently not deleted.
			AlertNoteData alertNote = fetchByUuid(alertNoteId, ObjectType.ALERT_NOTE);
			if (alertNote != null) {
				alertNoteDao.deleteById(alertNoteId);
			}
		}
	}

	@Override
	public int deleteByIdCollection(Collection<XDBDocumentID> ids) {
		return 0;
	}

	@Override
	@Transactional(readOnly = true)
	public List<AlertNoteData> getAlertNotesInWindow(Integer resourceId, long start, long end) {
		if (resourceId == null) {
			return Collections.emptyList();
		}

		// Access is asserted once for the whole resource, so the per-note permission check is
		// skipped with false on the next lines.
		FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alert notes");
		List<AlertNoteDataSqlImpl> alertNoteDataSqlImplList = alertNoteDao.getAlertNotesInWindow(resourceId, start, end);
		return toAlertNoteDataList(alertNoteDataSqlImplList, false);
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void updateByResource(int sourceResourceId, int targetResourceId) {
		// Both the source and the target resource must be granted before any row is re-pointed.
		FilterUtil.assertAccessGranted(sourceResourceId, "cannot update alert notes");
		FilterUtil.assertAccessGranted(targetResourceId, "cannot update alert notes");
		alertNoteDao.updateResource(sourceResourceId, targetResourceId);
	}

	@Override
	public void copyAndUpdateResource(int sourceResourceId,
			int targetResourceId, String targetShard) {
		// The copy is delegated entirely to the sharding client looked up under
		// ALERT_NOTE_SHARDING_CLIENT; this class does no copying itself.
		if (alertNoteShardingClient == null) {
			alertNoteShardingClient = SpringService.getBean(SpringService.Beans.DataService.ALERT_NOTE_SHARDING_CLIENT, IAlertNoteDataService.class);
		}
		alertNoteShardingClient.copyAndUpdateResource(sourceResourceId, targetResourceId, targetShard);
		
	}
}
