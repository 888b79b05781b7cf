/*
 * Spreads alarm storage operations over a set of shards and merges what the shards return. A call
 * for a single resource first asks the inherited sharding helper whether the resource is local; if
 * it is, the call goes straight to the alarm data service bean that init() fetches lazily, and if
 * not, the named server-interface function runs on the owning shard. Calls for many resources, or
 * for all data, fan out through the superclass executors and fold the per-shard Result values into
 * lists, sets, sums or top-N merges. Paged queries ask each shard for rows 1 up to the page end,
 * then merge by sort criteria. The protected overrides reconcile doubtful alarms against local
 * state and apply requested cancellations, setting the inherited synced flag when they write.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.TransactionAttribute;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmQuerySpec;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmCount;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmDuration;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingExecutionPlan;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.common.sharding.SimpleShardingExecutionPlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.springframework.dao.NonTransientDataAccessException;

/**
 * Ties the generic embedded sharding client to AlarmData. Methods that cannot be answered across
 * shards throw a RuntimeException instead of routing.
 */
public class AlarmShardingClient extends EmbeddedShardingClient<AlarmData>
		implements IAlarmDataService {
	/**
	 * Shared by instance methods and by the static mergeSort, which logs through it too.
	 */
	protected static final Logger logger = Logger
			.getLogger(AlarmShardingClient.class);

	/**
	 * Tracer names take the form AlarmShardingClient.<method>, for example
	 * AlarmShardingClient.getActiveAlarms. A shard's tracer is merged into one only on the remote
	 * path of the single-resource calls.
	 */
	private PlatformTracer newTracer(String methodName) {
		return new PlatformTracer(AlarmShardingClient.class.getSimpleName()
				+ "." + methodName);
	}

	/**
	 * Passes the shard server interface type and its support interface type to the superclass.
	 */
	public AlarmShardingClient() {
		super(AlarmShardServerInterface.class,
				AlarmShardingSupportServerInterface.class);
	}

	/**
	 * The local alarm data service bean. It stays null until init() runs, and processDoubtfulData
	 * and processRequestedCancellations read it directly, so init() must have run before them.
	 */
	private IAlarmDataService alarmService;

	/**
	 * Double-checked lazy lookup. The unlocked first check skips synchronization once the bean is
	 * set, and the second check inside the lock stops two threads from both fetching it.
	 */
	private void init() {
		if (alarmService != null) {
			return;
		}
		synchronized (this) {
			if (alarmService == null) {
				alarmService = (IAlarmDataService) SpringService.getInstance()
						.getBean(SpringService.Beans.DataService.ALARM);
			}
		}
	}

	/**
	 * Alarms are placed by the internal integer id that the executor helper derives from their
	 * resource document id.
	 */
	@Override
	protected int getResourceId(AlarmData data) {
		return ShardingGemfireFunctionExecutor.getInternalResourceId(data
				.getResourceId());
	}

	/**
	 * Returns the local bean, looking it up on first use. processRequestedCancellations relies on
	 * this being the bean rather than this sharding client.
	 */
	@Override
	protected IEmbeddedAbstractDataService<AlarmData> getDataService() {
		this.init();
		return this.alarmService;
	}

	@Override
	protected ObjectType getObjectType() {
		return ObjectType.ALARM;
	}

	/**
	 * Sends the query to the shards that own the given resources and concatenates the successful
	 * lists, so an alarm returned by two shards appears twice, unlike getAlarms, which dedupes.
	 * Returns null for a null or empty id collection or when the execution plan cannot be built.
	 * Throws when the sharded call as a whole returns null. Failed or valueless shard Results are
	 * skipped.
	 */
	@Override
	public List<AlarmData> getAllActiveAlarms(
			Collection<Integer> resourceIds,
			Collection<Integer> classifications) {
		if (resourceIds == null || resourceIds.isEmpty()) {
			return null;
		}

		ShardingExecutionPlan executionPlan = null;
		try {
			executionPlan = new SimpleShardingExecutionPlan(resourceIds, null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		List<Result<List<AlarmData>>> results = (List<Result<List<AlarmData>>>) executeForResourcesOnServer(
				"getAllActiveAlarms", Result.class, executionPlan, resourceIds,
				classifications);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		List<AlarmData> merged = new ArrayList<AlarmData>();
		for (Result<List<AlarmData>> result : results) {
			if (result.isSucceeded() && result.getValue() != null) {
				merged.addAll(result.getValue());
			}
		}

		return merged;
	}

	/**
	 * Returns null on any exception or unsuccessful Result, an empty list when the shard's value
	 * is null or empty, and a fresh ArrayList copy otherwise.
	 */
	@Override
	public List<AlarmData> getActiveAlarms(XDBDocumentID xdbResourceId,
			int attributeID, int eventClass, Boolean isLocal) {
		String funcName = "getActiveAlarms";
		String funcFullName = AlarmShardServerInterface.class.getSimpleName()
				+ "." + funcName;
		PlatformTracer tracer = newTracer(funcName);
		Result<List<AlarmData>> result = null;
		try {
			int resourceId = ShardingGemfireFunctionExecutor
					.getInternalResourceId(xdbResourceId);
			// A local resource is answered without a remote round trip, and the service's list is
			// returned as it is, without the empty-list or copy handling used for remote results.
			if (sharding.isLocalResource(resourceId)) {
				this.init();
				return this.alarmService.getActiveAlarms(xdbResourceId,
						attributeID, eventClass, isLocal);
			}
			result = (Result<List<AlarmData>>) sharding
					.executeForResourceOnServer(funcFullName, resourceId,
							xdbResourceId, attributeID, eventClass, isLocal);

			// The shard's tracer is nested inside this call's tracer, which then replaces it on
			// the Result.
			tracer.add(result.getTracer());
			result.setTracer(tracer);
		} catch (Exception e) {
			String errorMessage = funcName + " failed: " + e.getMessage();
			logger.error(errorMessage, e);
			return null;
		}
		tracer.end();
		if (!result.isSucceeded()) {
			return null;
		}
		if (result.getValue() == null || result.getValue().isEmpty()) {
			return Collections.emptyList();
		}
		return new ArrayList<AlarmData>(result.getValue());
	}
	
	/**
	 * Same flow as the document-id overload. The internal id is passed twice: first as the routing
	 * key, then as the first argument of the shard function.
	 */
	@Override
	public List<AlarmData> getActiveAlarms(Integer resourceInternalID,
			int attributeID, int eventClass, Boolean isLocal) {
		String funcName = "getActiveAlarms";
		String funcFullName = AlarmShardServerInterface.class.getSimpleName()
				+ "." + funcName;
		PlatformTracer tracer = newTracer(funcName);
		Result<List<AlarmData>> result = null;
		try {
			if (sharding.isLocalResource(resourceInternalID)) {
				this.init();
				return this.alarmService.getActiveAlarms(resourceInternalID,
						attributeID, eventClass, isLocal);
			}
			result = (Result<List<AlarmData>>) sharding
					.executeForResourceOnServer(funcFullName, resourceInternalID,
							resourceInternalID, attributeID, eventClass, isLocal);

			tracer.add(result.getTracer());
			result.setTracer(tracer);
		} catch (Exception e) {
			String errorMessage = funcName + " failed: " + e.getMessage();
			logger.error(errorMessage, e);
			return null;
		}
		tracer.end();
		if (!result.isSucceeded()) {
			return null;
		}
		if (result.getValue() == null || result.getValue().isEmpty()) {
			return Collections.emptyList();
		}
		return new ArrayList<AlarmData>(result.getValue());
	}

	/**
	 * Alarm UUIDs carry no resource, so every shard is asked. Successful lists go through a
	 * HashSet, so equal AlarmData objects from several shards appear once and the output order is
	 * not defined. Null or empty input returns null before any call.
	 */
	@Override
	public List<AlarmData> getAlarms(Collection<UUID> alarmIds) {
		if (alarmIds == null || alarmIds.isEmpty()) {
			return null;
		}
		List<Result<List<AlarmData>>> results = (List<Result<List<AlarmData>>>) executeOnAll(
				"getAlarms", Result.class, alarmIds);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		Set<AlarmData> merged = new HashSet<AlarmData>();
		for (Result<List<AlarmData>> result : results) {
			if (result.isSucceeded() && result.getValue() != null) {
				merged.addAll(result.getValue());
			}
		}
		return new ArrayList<AlarmData>(merged);
	}

	/**
	 * A null or empty tuple collection yields an empty list before any shard call. When
	 * resourceIds is null it is rebuilt from the tuples, so the plan covers every shard holding a
	 * requested alarm. For example, tuples for resources 4, 4 and 9 give [4, 4, 9]. Results are
	 * deduplicated through a HashSet.
	 */
	@Override
	public List<AlarmData> getAlarmsByResourceIDs(
			Collection<Integer> resourceIds,
			Collection<AlarmResourceTuple> alarmRedIds) {
		if (alarmRedIds == null || alarmRedIds.isEmpty()) {
			return Collections.<AlarmData> emptyList();
		}
		if (resourceIds == null) {
			resourceIds = new ArrayList<Integer>(alarmRedIds.size());
			for (AlarmResourceTuple tuple : alarmRedIds) {
				resourceIds.add(tuple.getResourceId());
			}
		}
		ShardingExecutionPlan executionPlan = null;
		try {
			executionPlan = new SimpleShardingExecutionPlan(resourceIds, null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}

		List<Result<List<AlarmData>>> results = (List<Result<List<AlarmData>>>) executeForResourcesOnServer(
				"getAlarmsByResourceIDs", Result.class, executionPlan,
				resourceIds, alarmRedIds);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		Set<AlarmData> merged = new HashSet<AlarmData>();

		for (Result<List<AlarmData>> result : results) {
			if (result.isSucceeded() && result.getValue() != null) {
				merged.addAll(result.getValue());
			}
		}
		return new ArrayList<AlarmData>(merged);
	}

	/**
	 * Routed like getActiveAlarms: local resources use the service directly; others run on the
	 * owning shard, with the same null, empty and copy rules for the result.
	 */
	@Override
	public List<AlarmData> getAlarmsBetween(XDBDocumentID xdbResourceId,
			long startTime, long endTime) {
		String funcName = "getAlarmsBetween";
		String funcFullName = AlarmShardServerInterface.class.getSimpleName()
				+ "." + funcName;
		PlatformTracer tracer = newTracer(funcName);
		Result<List<AlarmData>> result = null;
		try {
			int resourceId = ShardingGemfireFunctionExecutor
					.getInternalResourceId(xdbResourceId);
			if (sharding.isLocalResource(resourceId)) {
				this.init();
				return this.alarmService.getAlarmsBetween(xdbResourceId,
						startTime, endTime);
			}
			result = (Result<List<AlarmData>>) sharding
					.executeForResourceOnServer(funcFullName, resourceId,
							xdbResourceId, startTime, endTime);

			tracer.add(result.getTracer());
			result.setTracer(tracer);
		} catch (Exception e) {
			String errorMessage = funcName + " failed: " + e.getMessage();
			logger.error(errorMessage, e);
			return null;
		}
		tracer.end();
		if (!result.isSucceeded()) {
			return null;
		}
		if (result.getValue() == null || result.getValue().isEmpty()) {
			return Collections.emptyList();
		}
		return new ArrayList<AlarmData>(result.getValue());
	}

	/**
	 * Integer overload. The id both routes the call and is sent as the first argument.
	 */
	@Override
	public List<AlarmData> getAlarmsBetween(Integer resourceId, long startTime,
			long endTime) {
		String funcName = "getAlarmsBetween";
		String funcFullName = AlarmShardServerInterface.class.getSimpleName()
				+ "." + funcName;
		PlatformTracer tracer = newTracer(funcName);
		Result<List<AlarmData>> result = null;
		try {
			if (sharding.isLocalResource(resourceId)) {
				this.init();
				return this.alarmService.getAlarmsBetween(resourceId,
						startTime, endTime);
			}
			result = (Result<List<AlarmData>>) sharding
					.executeForResourceOnServer(funcFullName, resourceId,
							resourceId, startTime, endTime);

			tracer.add(result.getTracer());
			result.setTracer(tracer);
		} catch (Exception e) {
			String errorMessage = funcName + " failed: " + e.getMessage();
			logger.error(errorMessage, e);
			return null;
		}
		tracer.end();
		if (!result.isSucceeded()) {
			return null;
		}
		if (result.getValue() == null || result.getValue().isEmpty()) {
			return Collections.emptyList();
		}
		return new ArrayList<AlarmData>(result.getValue());
	}

	/**
	 * Routed like the other single-resource calls, but the shard's value is returned directly,
	 * without checking isSucceeded, so it may be null. Any exception yields null.
	 */
	@Override
	public AlarmData getActiveAlarmCancelOthers(XDBDocumentID xdbResourceId,
			int attributeId, MetricKey metricKey, int eventClass,
			long cancelTime) {
		String funcName = "getActiveAlarmCancelOthers";
		String funcFullName = AlarmShardServerInterface.class.getSimpleName()
				+ "." + funcName;
		PlatformTracer tracer = newTracer(funcName);
		Result<AlarmData> result = null;
		try {
			int resourceId = ShardingGemfireFunctionExecutor
					.getInternalResourceId(xdbResourceId);
			if (sharding.isLocalResource(resourceId)) {
				this.init();
				return this.alarmService.getActiveAlarmCancelOthers(
						xdbResourceId, attributeId, metricKey, eventClass,
						cancelTime);
			}
			result = (Result<AlarmData>) sharding.executeForResourceOnServer(
					funcFullName, resourceId, xdbResourceId, attributeId,
					metricKey, eventClass, cancelTime);

			tracer.add(result.getTracer());
			result.setTracer(tracer);
		} catch (Exception e) {
			String errorMessage = funcName + " failed: " + e.getMessage();
			logger.error(errorMessage, e);
			result = Result.failure(tracer, errorMessage);
			return null;
		}
		tracer.end();
		return result.getValue();
	}

	/**
	 * Integer overload of the same flow. The id is passed both as routing key and as argument.
	 */
	@Override
	public AlarmData getActiveAlarmCancelOthers(Integer resourceId,
			int attributeId, MetricKey metricKey, int eventClass,
			long cancelTime) {
		String funcName = "getActiveAlarmCancelOthers";
		String funcFullName = AlarmShardServerInterface.class.getSimpleName()
				+ "." + funcName;
		PlatformTracer tracer = newTracer(funcName);
		Result<AlarmData> result = null;
		try {
			if (sharding.isLocalResource(resourceId)) {
				this.init();
				return this.alarmService.getActiveAlarmCancelOthers(resourceId,
						attributeId, metricKey, eventClass, cancelTime);
			}
			result = (Result<AlarmData>) sharding.executeForResourceOnServer(
					funcFullName, resourceId, resourceId, attributeId,
					metricKey, eventClass, cancelTime);

			tracer.add(result.getTracer());
			result.setTracer(tracer);
		} catch (Exception e) {
			String errorMessage = funcName + " failed: " + e.getMessage();
			logger.error(errorMessage, e);
			result = Result.failure(tracer, errorMessage);
			return null;
		}
		tracer.end();
		return result.getValue();
	}

	/**
	 * Runs on every shard. Per-shard failures are only logged with their formatted message, so the
	 * method returns normally unless the call as a whole returns null.
	 */
	@Override
	public void truncate() {
		List<PlatformResult> results = (List<PlatformResult>) executeOnAll(
				"truncate", PlatformResult.class);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		for (PlatformResult result : results) {
			if (result.anyFailure()) {
				logger.error(result.formatErrorMessage("Truncate failed: "));
			}
		}
	}

	/**
	 * Every shard runs getCanceledAlarms with the same cancelTime. Successful lists are
	 * deduplicated through a HashSet, so the output order is not defined.
	 */
	@Override
	public List<AlarmData> getCanceledAlarms(long cancelTime) {
		List<Result<List<AlarmData>>> results = (List<Result<List<AlarmData>>>) executeOnAll(
				"getCanceledAlarms", Result.class, cancelTime);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		Set<AlarmData> merged = new HashSet<AlarmData>();
		for (Result<List<AlarmData>> result : results) {
			if (result.isSucceeded() && result.getValue() != null) {
				merged.addAll(result.getValue());
			}
		}
		return new ArrayList<AlarmData>(merged);
	}

	/**
	 * Runs the spec on all servers and adds up allAlarmsCount from each successful Result. Both
	 * the value and its count are dereferenced for any shard that reports success.
	 */
	@Override
	@Deprecated
	public AlarmSearchResult queryAlarms(AlarmQuerySpec spec) {
		String funcName = "queryAlarms";
		String funcFullName = AlarmShardServerInterface.class.getSimpleName()
				+ "." + funcName;

		List<Result<AlarmSearchResult>> callResult = null;
		try {
			logger.info("Executing alarm query: " + spec);
			callResult = sharding.executeOnAllServers(funcFullName, spec);
		} catch (Exception e) {
			String errorMessage = funcName + " failed: " + e.getMessage();
			logger.error(errorMessage, e);
			return null;
		}

		int totalCount = 0;
		List<List<AlarmData>> alarms = new ArrayList<List<AlarmData>>(
				callResult.size());
		for (Result<AlarmSearchResult> result : callResult) {
			if (result.isSucceeded()) {
				alarms.add(result.getValue().alarms);
				totalCount += result.getValue().allAlarmsCount.intValue();
			}
		}
		List<AlarmData> merged = null;
		// With no sort criteria, a negative from or a count that is not positive, the shard lists
		// are simply concatenated in reply order and no paging is applied.
		if (spec.getSortCriterias() == null || spec.getSortCriterias().isEmpty()
				|| spec.getFrom() < 0 || spec.getCount() <= 0) {
			merged = new ArrayList<AlarmData>(totalCount);
			for (List<AlarmData> alarmList : alarms) {
				merged.addAll(alarmList);
			}
		} else {
			// The zero-based from becomes a one-based start, and end = from + count. For example,
			// from 20 and count 10 give positions 21 through 30 for the merger.
			int start = spec.getFrom() + 1;
			int end = spec.getFrom() + spec.getCount();
			AlarmComparator alarmComparator = new AlarmComparator(
					spec.getSortCriterias());
			MergeHelper<AlarmData, AlarmComparator> merger = new MergeHelper<AlarmData, AlarmComparator>(
					alarmComparator);
			merged = merger.merge(alarms, start, end);
		}
		return new AlarmSearchResult(merged, Integer.valueOf(totalCount));
	}

	@Override
	public AlarmSearchResult queryAlarmsSortBySymptomName(
			SimpleAlarmQuerySpec spec, Map<String, String> symptomNames) {
		return queryAlarmsImpl(spec, symptomNames);
	}

	@Override
	public AlarmSearchResult queryAlarms(SimpleAlarmQuerySpec spec) {
		return queryAlarmsImpl(spec, null);
	}

	/**
	 * Shared by both SimpleAlarmQuerySpec queries. symptomNames reaches the comparator only in the
	 * sorted branch and is null when called from queryAlarms.
	 */
	public AlarmSearchResult queryAlarmsImpl(SimpleAlarmQuerySpec spec,
			Map<String, String> symptomNames) {
		String funcName = "queryAlarms";
		String funcFullName = AlarmShardServerInterface.class.getSimpleName()
				+ "." + funcName;

		Integer start = null;
		Integer end = null;
		// The caller's spec is changed in place so that each shard returns rows 1..end. Any row of
		// the global page start..end can sit anywhere up to position end within a single shard.
		// For example, page 41..50 asks every shard for its first 50 rows, and the merge then
		// picks 41..50.
		if (spec.hasStartEnd()) {
			start = spec.getStart();
			end = spec.getEnd();
			spec.setStartEnd(new Pair<Integer, Integer>(1, end));
		}

		List<Result<AlarmSearchResult>> callResult = null;
		try {
			logger.info("Executing alarm query with simple query spec");
			callResult = sharding.executeOnAllServers(funcFullName, spec);
		} catch (Exception e) {
			String errorMessage = funcName + " failed: " + e.getMessage();
			logger.error(errorMessage, e);
			return null;
		}

		// Stays null when no shard reports a count, so the returned total is null rather than
		// zero.
		Integer totalCount = null;
		List<List<AlarmData>> alarms = new ArrayList<List<AlarmData>>(
				callResult.size());

		// Successful results are put in shard-name order first, so concatenation follows shard
		// names where present rather than the order of the call results.
		List<AlarmSearchResult> results = getOrderedResult(callResult);
		for (AlarmSearchResult alarmSearchRslt : results) {
			if (alarmSearchRslt.alarms != null) {
				alarms.add(alarmSearchRslt.alarms);
			}
			if (alarmSearchRslt.allAlarmsCount != null) {
				if (totalCount == null) {
					totalCount = new Integer(0);
				}
				totalCount += alarmSearchRslt.allAlarmsCount.intValue();
			}
		}

		List<AlarmData> merged = null;
		// Paging applies only with a sort criterion and a valid one-based range: start at least 1
		// and end not below start. Otherwise everything the shards sent is concatenated; for
		// example, start 5 with end 3 returns all rows.
		if (spec.getSortCriteria() == null || start == null || start.intValue() <= 0
				|| end == null || end.intValue() < start.intValue()) {
			merged = new ArrayList<AlarmData>();
			for (List<AlarmData> alarmList : alarms) {
				merged.addAll(alarmList);
			}
		} else {
			AlarmComparator alarmComparator = new AlarmComparator(
					spec.getSortCriteria(), symptomNames);
			MergeHelper<AlarmData, AlarmComparator> merger = new MergeHelper<AlarmData, AlarmComparator>(
					alarmComparator);
			merged = merger.merge(alarms, start, end);
		}
		return new AlarmSearchResult(merged, totalCount);
	}

	/**
	 * Keys successful, non-null results by shard name in a TreeMap so they come out in string
	 * order. A result without a name falls back to its list index as a string, which sorts as
	 * text, so "10" comes before "2". Two results with the same key keep only the later one.
	 */
	private List<AlarmSearchResult> getOrderedResult(
			List<Result<AlarmSearchResult>> results) {
		TreeMap<String, AlarmSearchResult> tm = new TreeMap<String, AlarmSearchResult>();
		for (int i = 0; i < results.size(); i++) {
			Result<AlarmSearchResult> result = results.get(i);
			if (result.isSucceeded() && result.getValue() != null) {
				AlarmSearchResult alarmSearchRslt = result.getValue();
				String key = alarmSearchRslt.shardName;
				if (key == null) {
					key = Integer.toString(i);
				}
				tm.put(key, alarmSearchRslt);
			}
		}

		List<AlarmSearchResult> orderedList = new ArrayList<AlarmSearchResult>(
				tm.size());
		for (Map.Entry<String, AlarmSearchResult> entry : tm.entrySet()) {
			orderedList.add(entry.getValue());
		}
		return orderedList;
	}

	@Override
	public Map<XDBDocumentID, Set<AlarmData>> getAllActiveAlarms(
			List<XDBDocumentID> resourceIds) {
		throw new RuntimeException("Unimplemented");
	}

	/**
	 * Windowed reads are served only by the local service; through this client every call throws.
	 */
	@Override
	public List<AlarmData> getAlarmsInWindow(Integer resourceId,
			long start, long end) {
		throw new RuntimeException(
				"getAlarmsInWindow is not supported across shards");
	}

	/**
	 * Sums only positive counts from successful shards. For example, shards returning 3, a
	 * failure, 0 and 5 give 8. A null overall result throws.
	 */
	@Override
	public Integer deleteCanceledAlarms(long cancelTime) {
		List<Result<Integer>> results = (List<Result<Integer>>) executeOnAll(
				"deleteCanceledAlarms", Result.class, cancelTime);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		int total = 0;
		for (Result<Integer> result : results) {
			if (result.isSucceeded() && result.getValue() != null
					&& result.getValue().intValue() > 0) {
				total += result.getValue().intValue();
			}
		}
		return Integer.valueOf(total);
	}

	/**
	 * Builds the sync state from the local service alone, with no shard routing: alarms in the
	 * capped window plus the resource's active alarms that pass the age check.
	 */
	@Override
	public AlarmSyncState getSyncState(Integer resourceId, long startTime,
			long endTime) {
		this.init();
		Validate.notNull(resourceId, "resourceId cannot be null");

		// Caps the start time relative to the current time.
		long now = System.currentTimeMillis();
		// min keeps the start no later than now - START_TIME_CAP. A later start is moved back to
		// that point, while an earlier one is kept.
		long startTimeCapped = Math.min(now - START_TIME_CAP, startTime);

		if (logger.isDebugEnabled()) {
			logger.debug("getting sync state for resource=" + resourceId + " ["
					+ startTimeCapped + ", " + endTime + "]");
		}

		AlarmSyncState results = new AlarmSyncState(resourceId, startTimeCapped,
				endTime);

		List<AlarmData> alarms = alarmService.getAlarmsBetween(resourceId,
				startTimeCapped, endTime);
		// An empty window result is swapped for a new ArrayList so the active alarms can be
		// appended to it.
		if (alarms == null || alarms.isEmpty()) {
			alarms = new ArrayList<AlarmData>();
		}
		List<AlarmData> activeAlarms = alarmService
				.getAllActiveAlarms(
						Collections.singletonList(resourceId),
						null);
		for (AlarmData alarm : activeAlarms) {
			// Active alarms are added only when they started within the last 90 days.
			if (alarm.getStartTimeUTC() > now - PURGE_TIME_CAP) {
				alarms.add(alarm);
			}
		}
		results.addAlarms(alarms);

		return results;
	}

	/**
	 * Answers from the local service only. Null or empty ids give an empty list without a lookup,
	 * and the ObjectType argument is not used.
	 */
	@Override
	public List<AlarmData> fetchByUuid(Collection<UUID> ids,
			ObjectType obj) {
		this.init();
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		return this.alarmService.getAlarms(ids);
	}

	/**
	 * Same local-only lookup as fetchByUuid.
	 */
	@Override
	public List<AlarmData> fetchByUuidPrimaryAndRedundant(
			Collection<UUID> ids, ObjectType obj) {
		return fetchByUuid(ids, obj);
	}

	@Override
	public void updateIfNewer(AlarmData object) {
		throw new RuntimeException("updateIfNewer not supported across shards");
	}

	@Override
	public List<UUID> getByResourceId(Integer resourceId) {
		throw new RuntimeException(
				"getByResourceId not supported across shards");
	}

	@Override
	public List<XDBDocumentID> getDocIdByResourceId(Integer id) {
		throw new RuntimeException(
				"getDocIdByResourceId not supported across shards");
	}

	@Override
	public int truncateByResource(Integer resourceId) {
		throw new RuntimeException(
				"truncateByResource not supported across shards");
	}

	/**
	 * Empty input gives an empty list, but a plan failure gives null. The first successful shard
	 * list is taken as it is, and each later one is folded in with mergeSort, which keeps at most
	 * n entries, larger by compareTo first.
	 */
	@Override
	public List<ResourceAlarmDuration> getTopNResourceAlarmDuration(
			Collection<Integer> resourceIds, Long startTime, Long endTime,
			MetricKey metricKey, int n) {
		if (resourceIds == null || resourceIds.isEmpty()) {
			return Collections.emptyList();
		}

		ShardingExecutionPlan executionPlan = null;
		try {
			executionPlan = new SimpleShardingExecutionPlan(resourceIds, null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		List<Result<List<ResourceAlarmDuration>>> results = (List<Result<List<ResourceAlarmDuration>>>) executeForResourcesOnServer(
				"getTopNResourceAlarmDuration", Result.class, executionPlan,
				resourceIds, startTime, endTime, metricKey, n);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		List<ResourceAlarmDuration> merged = new ArrayList<ResourceAlarmDuration>();
		for (Result<List<ResourceAlarmDuration>> result : results) {
			if (result.isSucceeded() && result.getValue() != null) {
				if (merged.isEmpty()) {
					merged.addAll(result.getValue());
				} else {
					merged = mergeSort(merged, result.getValue(), n);
				}
			}
		}

		return merged;
	}

	/**
	 * Same fan-out and top-n merge as getTopNResourceAlarmDuration, applied to per-resource active
	 * alarm counts.
	 */
	@Override
	public List<ResourceAlarmCount> getTopNResourcesForActiveAlarms(
			Collection<Integer> resourceIds, int n) {
		if (resourceIds == null || resourceIds.isEmpty()) {
			return Collections.emptyList();
		}

		ShardingExecutionPlan executionPlan = null;
		try {
			executionPlan = new SimpleShardingExecutionPlan(resourceIds, null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		List<Result<List<ResourceAlarmCount>>> results = (List<Result<List<ResourceAlarmCount>>>) executeForResourcesOnServer(
				"getTopNResourcesForActiveAlarms", Result.class,
				executionPlan, resourceIds, n);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		List<ResourceAlarmCount> merged = new ArrayList<ResourceAlarmCount>();
		for (Result<List<ResourceAlarmCount>> result : results) {
			if (result.isSucceeded() && result.getValue() != null) {
				if (merged.isEmpty()) {
					merged.addAll(result.getValue());
				} else {
					merged = mergeSort(merged, result.getValue(), n);
				}
			}
		}
		return merged;
	}

	/**
	 * Merges two lists, each ordered with larger elements first by compareTo, into at most n
	 * elements, also larger first. For example, [9, 5, 2] and [7, 3] with n = 3: 9 beats 7, 7
	 * beats 5, 5 beats 3, giving [9, 7, 5]. An n of zero or less returns an empty list.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Comparable<T>> List<T> mergeSort(List<T> list1,
			List<T> list2, int n) {
		List<T> result = new ArrayList<T>();
		int i, j, end;
		i = j = end = 0;
		while (result.size() < n && (i < list1.size() || j < list2.size())) {
			T res1 = (i < list1.size() ? list1.get(i) : null);
			// Once list1 is exhausted, up to n - result.size() of the remaining list2 elements are
			// copied, clamped to its size, and the loop ends. For example, with 2 taken, n = 5 and
			// j = 1, list2 positions 1 to 3 are added.
			if (res1 == null) {
				int start = j;
				end = j + n - result.size();
				if (end > list2.size())
					end = list2.size();
				result.addAll(list2.subList(start, end));
				break;
			}
			T res2 = (j < list2.size() ? list2.get(j) : null);
			if (res2 != null) {
				// Equal heads are logged as an error and only the list1 copy is dropped, so the
				// list2 copy is compared again in the next round.
				if (res1.equals(res2)) {
					logger.error("Invalid! list1:" + res1.toString()
							+ " list2:" + res2.toString());
					i++;
					continue;
				} else {
					// Elements that compare as equal without being equals fall to the else branch,
					// so list2's element is taken first.
					if (res1.compareTo(res2) > 0) {
						result.add(res1);
						i++;
						continue;
					} else {
						result.add(res2);
						j++;
						continue;
					}
				}
			} else {
				// list2 is exhausted, so the rest of list1 is copied, again capped at n -
				// result.size().
				int start = i;
				end = i + n - result.size();
				if (end > list1.size())
					end = list1.size();
				result.addAll(list1.subList(start, end));
				break;
			}
		}
		return result;
	}

	/**
	 * Sums successful counts. Returns null rather than zero for null or empty ids, for a plan
	 * failure, or when no shard returned a value.
	 */
	@Override
	public Integer getActiveAlarmCount(Collection<Integer> resourceIds) {
		if (resourceIds == null || resourceIds.isEmpty()) {
			return null;
		}

		ShardingExecutionPlan executionPlan = null;
		try {
			executionPlan = new SimpleShardingExecutionPlan(resourceIds, null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		List<Result<Integer>> results = (List<Result<Integer>>) executeForResourcesOnServer(
				"getActiveAlarmCount", Result.class, executionPlan, resourceIds);
		if (results == null) {
			throw new RuntimeException("sharded call failed");
		}
		Integer merged = null;
		for (Result<Integer> result : results) {
			if (result.isSucceeded() && result.getValue() != null) {
				if (merged == null) {
					merged = result.getValue();
				} else {
					merged += result.getValue();
				}
			}
		}

		return merged;
	}

	/**
	 * Id generation is delegated to the local service without any shard call.
	 */
	@Override
	public XDBDocumentID generateIdForAlarm(UUID uuid, Integer resourceId,
			Long startDateUTC) {
		this.init();
		return this.alarmService.generateIdForAlarm(uuid, resourceId,
				startDateUTC);
	}

	/**
	 * Runs the insert on every shard holding the resource, with resourceId both routing the call
	 * and being passed as an argument. Returns the id list of the first successful shard in result
	 * order, or an empty list if none succeeded.
	 */
	@Override
	public List<XDBDocumentID> insert(int resourceId, List<AlarmData> datas) {
		if (datas == null || datas.isEmpty()) {
			return Collections.emptyList();
		}
		List<Result<List<XDBDocumentID>>> results = (List<Result<List<XDBDocumentID>>>) executeOnAllResourceShards(
				"insert", Result.class, resourceId, resourceId, datas);

		// The first successful shard result is returned.
		for (Result<List<XDBDocumentID>> result : results) {
			if (result.isSucceeded() && result.getValue() != null) {
				return result.getValue();
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Groups cancellations by shard name, then runs each shard's batch concurrently on the
	 * alarmQueryExecutorService bean and waits for every future.
	 */
	@Override
	public void cancelAlarms(long cancelTime, List<AlarmCancelInfo> alarms) {
		if (alarms == null || alarms.isEmpty()) {
			return;
		}

		String funcName = "cancelAlarms";
		Map<String, List<AlarmCancelInfo>> shardToAlarmsMap = new HashMap<String, List<AlarmCancelInfo>>();
		// An alarm whose resource is held by shards A and B lands in both batches. A resource with
		// no shard is skipped with a warning.
		for (AlarmCancelInfo alarm : alarms) {
			List<ResourceShardState> groups = getResourceShards(alarm.resourceId);
			if (groups == null || groups.isEmpty()) {
				logger.warn("resource " + alarm.resourceId
						+ " does not belong to any shard");
				continue;
			}
			for (ResourceShardState group : groups) {
				String name = group.getShardName();
				List<AlarmCancelInfo> cancelAlarmList = shardToAlarmsMap
						.get(name);
				if (cancelAlarmList == null) {
					cancelAlarmList = new ArrayList<AlarmCancelInfo>();
					shardToAlarmsMap.put(name, cancelAlarmList);
				}
				cancelAlarmList.add(alarm);
			}
		}

		String errMsg = "";
		ExecutorService executor = SpringService.getInstance().getBean(
				"alarmQueryExecutorService", ExecutorService.class);
		List<Future<PlatformResult>> results = new ArrayList<Future<PlatformResult>>();
		for (Map.Entry<String, List<AlarmCancelInfo>> entry : shardToAlarmsMap
				.entrySet()) {
			final String shardName = entry.getKey();
			final List<AlarmCancelInfo> cancelledAlarms = entry.getValue();

			Callable<PlatformResult> stmt = new Callable<PlatformResult>() {
				public PlatformResult call() {
					return executeServerInterfaceOnNamedShard("cancelAlarms",
							Result.class, shardName, cancelTime, cancelledAlarms);
				}
			};
			results.add(executor.submit(stmt));
		}
		// The call counts as done if at least one shard succeeded; otherwise the joined error
		// messages are thrown. With no batches at all, for example when every resource lacks a
		// shard, it throws with an empty message.
		boolean atLeastOneSuccess = false;
		for (Future<PlatformResult> futureResult : results) {
			try {
				PlatformResult result = futureResult.get();
				if (result.anyFailure()) {
					logger.error("there is an error " + funcName + " on shard:"
							+ result.getErrorMessage());
					errMsg += result.getErrorMessage();
				} else {
					atLeastOneSuccess = true;
				}
			} catch (Exception ex) {
				logger.error("caught an exception receiving execution result:"
						+ ex.getMessage(), ex);
				errMsg += ex.getMessage();
			}
		}

		if (!atLeastOneSuccess)
			throw new RuntimeException(errMsg);
	}

	/**
	 * Reconciles each remote doubtful alarm with the local alarms that the local sync state
	 * matches to it. It decides which alarms to insert, which local ones to update with a cancel
	 * time, and which to return.
	 */
	@Override
	protected List<AlarmData> processDoubtfulData(
			Set<AlarmData> remoteDoubtfulDatas, final long cancelTime,
			ShardSyncState localState) {

		AlarmSyncState alarmLocalState = (AlarmSyncState) localState;
		final List<AlarmData> alarmsToInsert = new ArrayList<AlarmData>();
		final List<AlarmData> alarmsToUpdate = new ArrayList<AlarmData>();
		List<AlarmData> alarmsToSendBack = new ArrayList<AlarmData>();
		for (AlarmData remoteDoubtfulData : remoteDoubtfulDatas) {
			Pair<List<UUID>, Boolean> localAlarmResult = alarmLocalState
					.getAlarm(remoteDoubtfulData);
			List<UUID> localAlarmUuids = localAlarmResult.getfirst();
			// These asserts run only when assertions are enabled; otherwise an empty UUID list
			// goes on to fetchByUuid unchanged.
			assert (localAlarmUuids != null && !localAlarmUuids.isEmpty());
			assert localAlarmResult.getsecond();
			List<AlarmData> localAlarm = null;
			try {
				// A non-transient data access failure is logged, leaving localAlarm null, so the
				// empty check below skips this remote alarm.
				localAlarm = this.alarmService.fetchByUuid(localAlarmUuids,
						ObjectType.ALARM);
			} catch (NonTransientDataAccessException e) {
				logger.error(
						"DataAccessException while fetching local alarm of :"
								+ (localAlarmUuids), e);
			}
			if (localAlarm == null || localAlarm.isEmpty()) {
				logger.warn("Unable to fetch alarm with id:" + localAlarmUuids
						+ " in local slice");
				continue;
			}

			for (AlarmData alarm : localAlarm) {
				// Null-safe comparison of message info: two nulls count as equal, and a null
				// against a non-null counts as different.
				if (alarm.getMessageInfo() == null ? remoteDoubtfulData
						.getMessageInfo() != null : !alarm.getMessageInfo()
						.equals(remoteDoubtfulData.getMessageInfo())) {
					// message info differs: insert the remote alarm
					alarmsToInsert.add(remoteDoubtfulData);
					// and send back the local alarm
					alarmsToSendBack.add(alarm);
					continue;
				}
				// now remote and local alarm have same alarm message info
				// we'll pick whoever started earlier and cancel the overlapping
				// ones
				if (remoteDoubtfulData.getStartTimeUTC() <= alarm
						.getStartTimeUTC()) {
					// remote alarm started earlier, we'll cancel the local
					// alarm
					alarm.setCancelTimeUTC(cancelTime);

					alarmsToInsert.add(remoteDoubtfulData);
					// we'll need to update local alarm as well
					alarmsToUpdate.add(alarm);
					// we'll have remote update the corresponding alarm too
					alarmsToSendBack.add(alarm);
					continue;
				} else {
					// The local alarm started first, so the remote copy is canceled at cancelTime
					// but still inserted locally, and both alarms are returned. Equal start times
					// take the branch above, so when both start at 1000 the local alarm is
					// canceled instead.
					remoteDoubtfulData.setCancelTimeUTC(cancelTime);

					alarmsToInsert.add(remoteDoubtfulData);
					alarmsToSendBack.add(remoteDoubtfulData);
					alarmsToSendBack.add(alarm);
				}
			}
		}

		// insert and update the alarms in a single new transaction
		if (!alarmsToInsert.isEmpty() || !alarmsToUpdate.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("alarms to insert :" + alarmsToInsert);
				logger.debug("alarms to update :" + alarmsToUpdate);
			}

			// Inserts run before updates inside one new read-write transaction. A
			// NonTransientDataAccessException on one item is only logged, so the remaining items
			// still go through.
			PersistenceService.executeInNewTransaction(new CallableVoid() {
				@Override
				public void callVoid() throws Exception {
					for (AlarmData alarmToInsert : alarmsToInsert) {
						try {
							alarmService.insert(alarmToInsert);
						} catch (NonTransientDataAccessException e) {
							logger.error(
									"DataAccessException while insert of doubtful alarm of :"
											+ alarmToInsert, e);
						}
					}
					for (AlarmData alarmToUpdate : alarmsToUpdate) {
						try {
							alarmService.update(alarmToUpdate);
						} catch (NonTransientDataAccessException e) {
							logger.error(
									"DataAccessException while update of doubtful alarm of :"
											+ alarmToUpdate, e);
						}
					}
				}
			}, TransactionAttribute.READ_WRITE);

			// synced is set whenever there was something to write, even if some writes were logged
			// as failures.
			this.synced = true;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("alarms to send back :" + alarmsToSendBack);
		}

		// The returned list can hold the same local alarm more than once when several remote
		// alarms matched it.
		return alarmsToSendBack;
	}

	/**
	 * Loads the requested UUIDs from the local service and turns each into an AlarmCancelInfo of
	 * internal resource id, UUID and message info. It cancels them through getDataService(), which
	 * is the local bean, not this client's shard fan-out. A lookup failure or a RuntimeException
	 * from the cancel is logged and leaves synced unchanged.
	 */
	@Override
	protected void processRequestedCancellations(
			Collection<UUID> requestCancelUuids, final long cancelTime) {
		List<AlarmData> cancelDatas = null;
		try {
			cancelDatas = this.alarmService.fetchByUuid(requestCancelUuids,
					ObjectType.ALARM);
		} catch (NonTransientDataAccessException e) {
			logger.error("DataAccessException while getting the requested cancel alarms of :" + requestCancelUuids, e);
		}
		
		if (cancelDatas != null && !cancelDatas.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("process requested cancellations of alarms :"
						+ requestCancelUuids);
			}

			List<AlarmCancelInfo> alarmsForCancel = new ArrayList<AlarmCancelInfo>();
			for (AlarmData data : cancelDatas) {
				AlarmCancelInfo info = new AlarmCancelInfo(data.getResourceId()
						.getInternalId(), data.getId().getUUID(),
						data.getMessageInfo());
				alarmsForCancel.add(info);
			}

			try {
				IAlarmDataService alarmDataSvc = (IAlarmDataService) getDataService();

				alarmDataSvc.cancelAlarms(cancelTime, alarmsForCancel);
				this.synced = true;
			} catch (RuntimeException ex) {
				logger.warn("got an exception cancelAlarms:" + ex.getMessage());
			}
		}
	}

	/**
	 * Same shard grouping and parallel dispatch as cancelAlarms, with no cancel time argument, but
	 * any shard failure causes the call to throw.
	 */
	@Override
	public void cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> alarms) {
		if (alarms == null || alarms.isEmpty()) {
			return;
		}

		String funcName = "cancelAlarmsUsingUpdateTime";
		Map<String, List<AlarmCancelInfo>> shardToAlarmsMap = new HashMap<String, List<AlarmCancelInfo>>();
		for (AlarmCancelInfo alarm : alarms) {
			List<ResourceShardState> groups = getResourceShards(alarm.resourceId);
			if (groups == null || groups.isEmpty()) {
				logger.warn("resource " + alarm.resourceId
						+ " does not belong to any shard");
				continue;
			}
			for (ResourceShardState group : groups) {
				String name = group.getShardName();
				List<AlarmCancelInfo> cancelAlarmList = shardToAlarmsMap
						.get(name);
				if (cancelAlarmList == null) {
					cancelAlarmList = new ArrayList<AlarmCancelInfo>();
					shardToAlarmsMap.put(name, cancelAlarmList);
				}
				cancelAlarmList.add(alarm);
			}
		}

		String errMsg = "";
		ExecutorService executor = SpringService.getInstance().getBean(
				"alarmQueryExecutorService", ExecutorService.class);
		List<Future<PlatformResult>> results = new ArrayList<Future<PlatformResult>>();
		for (Map.Entry<String, List<AlarmCancelInfo>> entry : shardToAlarmsMap
				.entrySet()) {
			final String shardName = entry.getKey();
			final List<AlarmCancelInfo> cancelledAlarms = entry.getValue();

			Callable<PlatformResult> stmt = new Callable<PlatformResult>() {
				public PlatformResult call() {
					return executeServerInterfaceOnNamedShard(
							"cancelAlarmsUsingUpdateTime", Result.class,
							shardName, cancelledAlarms);
				}
			};
			results.add(executor.submit(stmt));
		}
		for (Future<PlatformResult> futureResult : results) {
			try {
				PlatformResult result = futureResult.get();
				if (result.anyFailure()) {
					logger.error("there is an error " + funcName + " on shard:"
							+ result.getErrorMessage());
					errMsg += result.getErrorMessage();
				}
			} catch (Exception ex) {
				logger.error("caught an exception receiving execution result:"
						+ ex.getMessage(), ex);
				errMsg += ex.getMessage();
			}
		}
		// Throws only after every future has been waited on, with the shard messages concatenated.
		// When there were no batches, nothing is thrown.
		if (!errMsg.isEmpty())
			throw new RuntimeException(errMsg);
	}

	/**
	 * Points every alarm at resourceId through a fresh XDBDocumentID that holds only the internal
	 * id. No other field of the previous resource document id is carried over.
	 */
	@Override
	protected void updateDataForMerge(List<AlarmData> data, int resourceId) {
		for (final AlarmData alarm : data) {
			XDBDocumentID xdbId = new XDBDocumentID();
			xdbId.setInternalId(resourceId);
			alarm.setResourceId(xdbId);
		}
	}

	@Override
	public void updateByResource(int sourceResourceId, int targetResourceId) {
		throw new RuntimeException(
				"updateByResource not supported across shards");
	}

	@Override
	public void insertIfNotExist(Collection<AlarmData> data) {
		throw new RuntimeException(
				"insertIfNotExist not supported across shards");
	}
}
