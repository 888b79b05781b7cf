/*
 * Converts collectors between the CollectorInfo domain object and a flat, string-based form used
 * by the SQL layer, and defines the row records that JDBC queries fill. fromCollectorInfo flattens
 * the XDBDocumentID into id plus internalId and turns enums into their names; toCollectorInfo
 * reverses this, rebuilding the collector id as a COLLECTOR document and adapter ids as RESOURCE
 * documents. Collector rows come in through CollectorRow and fromCollectorRow, which carry no
 * adapter data, so adapters stay null until setAdapters is called. Null or empty adapter lists
 * become null in both directions, never an empty list.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.CollectorType;
import com.vmware.statsplatform.persistence.resource.RebalancingState;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectorSqlData {

	private String id;
	private int internalId;
	private String name;
	private String instanceId;
	private String type;
	private boolean markedForDelete;
	private String rebalancingState;
	private boolean needRebalance;
	/**
	 * Adapter references as uuid plus internal id; null rather than empty when the collector has
	 * no adapters.
	 */
	private List<AdapterId> adapters;


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getInternalId() {
		return internalId;
	}

	public void setInternalId(int internalId) {
		this.internalId = internalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isMarkedForDelete() {
		return markedForDelete;
	}

	public void setMarkedForDelete(boolean markedForDelete) {
		this.markedForDelete = markedForDelete;
	}

	public String getRebalancingState() {
		return rebalancingState;
	}

	public void setRebalancingState(String rebalancingState) {
		this.rebalancingState = rebalancingState;
	}

	public boolean isNeedRebalance() {
		return needRebalance;
	}

	public void setNeedRebalance(boolean needRebalance) {
		this.needRebalance = needRebalance;
	}

	public List<AdapterId> getAdapters() {
		return adapters;
	}

	public void setAdapters(List<AdapterId> adapters) {
		this.adapters = adapters;
	}

	/**
	 * Returns null for a null or empty list. Each id is copied as its uuid and internal id; the
	 * assert runs only with assertions enabled, but AdapterId still throws
	 * IllegalArgumentException for a null uuid or internal id.
	 */
	public static List<AdapterId> adaptersToSql(List<XDBDocumentID> adapters) {
		if ((adapters == null) || adapters.isEmpty()) {
			return null;
		}

		List<AdapterId> adapterIds = new ArrayList<AdapterId>(adapters.size());
		for (XDBDocumentID adapter : adapters) {
			assert ((adapter != null) && (adapter.getUUID() != null) && (adapter.getInternalId() != null));
			adapterIds.add(new AdapterId(adapter.getUUID(), adapter.getInternalId()));
		}
		return adapterIds;
	}

	public static List<XDBDocumentID> adaptersFromSql(List<AdapterId> adapterIds) {
		if ((adapterIds == null) || adapterIds.isEmpty()) {
			return null;
		}

		List<XDBDocumentID> adapters = new ArrayList<XDBDocumentID>(adapterIds.size());
		for (AdapterId adapterId : adapterIds) {
			assert (adapterId != null);
			// The document type is not stored, so every adapter comes back typed RESOURCE.
			adapters.add(new XDBDocumentID(ObjectType.RESOURCE, adapterId.id, adapterId.internalId));
		}
		return adapters;
	}

	public static CollectorSqlData fromCollectorInfo(CollectorInfo collector) {
		if (collector == null) {
			return null;
		}

		CollectorSqlData sqlData = new CollectorSqlData();

		// A missing id leaves id null and internalId at its default of 0.
		XDBDocumentID xid = collector.getId();
		if (xid != null) {
			sqlData.id = xid.getUUID();
			sqlData.internalId = xid.getInternalId();
		} else {
			sqlData.id = null;
		}

		sqlData.name = collector.getName();
		sqlData.instanceId = collector.getInstanceId();
		sqlData.type = (collector.getType() == null) ? null : collector.getType().name();
		sqlData.markedForDelete = collector.isMarkedForDelete();
		// A missing state is written as NONE, so data built here always holds a valid constant
		// name for the RebalancingState.valueOf call in toCollectorInfo.
		if (collector.getRebalancingState() == null) {
			sqlData.rebalancingState = RebalancingState.NONE.name();
		} else {
			sqlData.rebalancingState = collector.getRebalancingState().name();
		}
		sqlData.needRebalance = collector.isNeedRebalance();

		List<XDBDocumentID> adapters = collector.getAdapters();
		// Only a non-empty list is converted; otherwise adapters stay null.
		if ((adapters != null) && !adapters.isEmpty()) {
			sqlData.adapters = adaptersToSql(adapters);
		}

		return sqlData;
	}

	public static CollectorInfo toCollectorInfo(CollectorSqlData sqlData) {
		if (sqlData == null) {
			return null;
		}

		CollectorInfo collector = new CollectorInfo();

		// The collector id is rebuilt as a COLLECTOR document from the flat id and internal id.
		XDBDocumentID xid = new XDBDocumentID(ObjectType.COLLECTOR, sqlData.id, sqlData.internalId);
		collector.setId(xid);
		collector.setInstanceId(sqlData.instanceId);
		collector.setMarkedForDelete(sqlData.markedForDelete);
		// valueOf needs an exact constant name: a null state throws NullPointerException and an
		// unknown name throws IllegalArgumentException, so data filled through fromCollectorRow
		// must hold a valid name.
		collector.setRebalancingState(RebalancingState.valueOf(sqlData.getRebalancingState()));
		collector.setNeedRebalance(sqlData.needRebalance);
		collector.setName(sqlData.name);
		// A null or empty type string leaves the collector's type unset instead of reaching
		// CollectorType.valueOf.
		if ((sqlData.type != null) && !sqlData.type.isEmpty()) {
			collector.setType(CollectorType.valueOf(sqlData.type));
		}
		if ((sqlData.adapters != null) && !sqlData.adapters.isEmpty()) {
			collector.setAdapters(adaptersFromSql(sqlData.adapters));
		}

		return collector;
	}

	/**
	 * Returns an immutable empty list for null or empty input; null elements are skipped, so the
	 * result can be shorter than the input.
	 */
	public static List<CollectorInfo> toCollectorInfo(List<CollectorSqlData> sqlData) {
		if ((sqlData == null) || sqlData.isEmpty()) {
			return Collections.emptyList();
		}

		List<CollectorInfo> collectors = new ArrayList<CollectorInfo>(sqlData.size());
		for (CollectorSqlData data : sqlData) {
			CollectorInfo ci = toCollectorInfo(data);
			if (ci != null) {
				collectors.add(ci);
			}
		}

		return collectors;
	}

	/**
	 * Copies the scalar columns only; adapters stay null because a CollectorRow carries none.
	 */
	public static CollectorSqlData fromCollectorRow(CollectorRow row) {
		if (row == null) {
			return null;
		}

		CollectorSqlData sqlData = new CollectorSqlData();

		sqlData.id = row.id;
		sqlData.internalId = row.internalId;
		sqlData.name = row.name;
		sqlData.instanceId = row.instanceId;
		sqlData.type = row.type;
		sqlData.markedForDelete = row.markedForDelete;
		sqlData.rebalancingState = row.rebalancingState;
		sqlData.needRebalance = row.needRebalance;

		return sqlData;
	}

	// inner classes
	static class CollectorRow {
		final String id;
		final int internalId;
		final String name;
		final String instanceId;
		final String type;
		final boolean markedForDelete;
		final String rebalancingState;
		final boolean needRebalance;

		/**
		 * The id is taken as Object, so a driver value such as a UUID is stored as its string
		 * form. A null id or internal id throws IllegalArgumentException.
		 */
		CollectorRow(Object id, Integer internalId, String name, String instanceId, String type, boolean markedForDelete,
				String rebalancingState, boolean needRebalance) {
			if ((id == null) || (internalId == null)) {
				throw new IllegalArgumentException("Null values not allowed: " + id + ", " + internalId);
			}
			this.id = id.toString();
			this.internalId = internalId;
			this.name = name;
			this.instanceId = instanceId;
			this.type = type;
			this.markedForDelete = markedForDelete;
			this.rebalancingState = rebalancingState;
			this.needRebalance = needRebalance;
		}
	}

	static class CollectorAdapterRow {
		final String collectorId;
		final String adapterId;
		final int adapterInternalId;

		/**
		 * Links one collector id to one adapter id, both stored as strings; either id being null
		 * throws IllegalArgumentException.
		 */
		CollectorAdapterRow(Object collectorId, Object adapterId, int adapterInternalId) {
			if ((collectorId == null) || (adapterId == null)) {
				throw new IllegalArgumentException("Null values not allowed: " + collectorId + ", " + adapterId);
			}
			this.collectorId = collectorId.toString();
			this.adapterId = adapterId.toString();
			this.adapterInternalId = adapterInternalId;
		}
	}

	static class CollectorAdapterCountRow {
		final int collectorInternalId;
		final int adapterCount;

		/**
		 * Plain holder of two ints with no checks.
		 */
		CollectorAdapterCountRow(int collectorInternalId, int adapterCount) {
			this.collectorInternalId = collectorInternalId;
			this.adapterCount = adapterCount;
		}
	}

	static class AdapterId {
		final String id;
		final int internalId;

		/**
		 * Rejects a null uuid or internal id, so every AdapterId holds both.
		 */
		AdapterId(String id, Integer internalId) {
			if ((id == null) || (internalId == null)) {
				throw new IllegalArgumentException("Invalid adapter id: " + id + ", " + internalId);
			}
			this.id = id;
			this.internalId = internalId;
		}
	}
}
