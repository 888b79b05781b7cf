/*
 * Holds a maintenance schedule in the flat form the SQL table uses: the id as a string, the
 * schedule type info as JSON text, and the rest as primitives. One constructor copies a
 * MaintenanceSchedule for writing and the other takes column values directly. The static
 * toMaintenanceSchedule methods go back the other way, rebuilding an XDBDocumentID of type
 * MAINTENANCE_SCHEDULE and parsing the JSON through the nested Gson-based TypeInfoConverter. A
 * null type info is stored as null, and on reading both null and empty text leave the type info
 * unset.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.gson.Gson;
import com.vmware.statsplatform.persistence.resource.MaintenanceSchedule;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.scheduletypeinfo.ScheduleTypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaintenanceScheduleSqlData {
	
	/**
	 * String form of the UUID, or null; the DAO's insert generates a UUID when this is null or
	 * empty.
	 */
	private String id;
	
	private String key;
	
	private long startTime;
	
	private long endTime;
	
	private long dateFrom;
	
	private long dateTo;
	
	/**
	 * JSON produced by TypeInfoConverter, or null when the schedule has no type info.
	 */
	private String typeInfo;

	private String timeZone;

	private int cycleCount;

	private boolean isBrowserTimeZone;


	/**
	 * The assert only runs when assertions are enabled; otherwise a null schedule fails with a
	 * NullPointerException on the first getter.
	 */
	MaintenanceScheduleSqlData(MaintenanceSchedule ms) {
		assert(ms != null);
		
		this.id = ms.getId() == null ? null : ms.getId().getUUID();
		this.key = ms.getKey();
		this.startTime = ms.getStartTime();
		this.endTime = ms.getEndTime();
		this.dateFrom = ms.getDateFrom();
		this.dateTo = ms.getDateTo();
		this.cycleCount = ms.getCycleCount();
		ScheduleTypeInfo ti = ms.getTypeInfo();
		if(ti == null) {
			this.typeInfo = null;
		}else {
			this.typeInfo = new TypeInfoConverter().toString(ti);
		}
		this.timeZone = ms.getTimeZone();
		this.isBrowserTimeZone = ms.isBrowserTimeZone();
	}
	
	/**
	 * The id is stored via toString, so any object whose string form is the UUID works, but a null
	 * id throws NullPointerException.
	 */
	MaintenanceScheduleSqlData(Object id, String key, long startTime, long endTime, String typeInfo, long dateFrom, long dateTo, int cycleCount, String timeZone, boolean isBrowserTimeZone) {
		this.id = id.toString();
		this.key = key;
		this.startTime = startTime;
		this.endTime = endTime;
		this.typeInfo = typeInfo;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.timeZone = timeZone;
		this.isBrowserTimeZone = isBrowserTimeZone;
		this.cycleCount = cycleCount;
	}
	
	static MaintenanceSchedule toMaintenanceSchedule(MaintenanceScheduleSqlData sqlData) {
		if(sqlData == null) {
			return null;
		}
		
		MaintenanceSchedule ms = new MaintenanceSchedule();
		ms.setId(sqlData.id == null ? null : new XDBDocumentID(ObjectType.MAINTENANCE_SCHEDULE, sqlData.id, null));
		ms.setKey(sqlData.key);
		ms.setStartTime(sqlData.startTime);
		ms.setEndTime(sqlData.endTime);
		ms.setDateFrom(sqlData.dateFrom);
		ms.setDateTo(sqlData.dateTo);
		ms.setCycleCount(sqlData.cycleCount);
		// Empty text is treated like null, so such a row yields a schedule with no type info.
		if(sqlData.typeInfo != null && !sqlData.typeInfo.isEmpty()) {
			ms.setTypeInfo(new TypeInfoConverter().fromString(sqlData.typeInfo));
		}
		ms.setTimeZone(sqlData.timeZone);
		ms.setBrowserTimeZone(sqlData.isBrowserTimeZone);
		return ms;
	}
	
	/**
	 * Null elements are skipped, so the result can be shorter than the input; a null or empty
	 * input gives an immutable empty list.
	 */
	static List<MaintenanceSchedule> toMaintenanceSchedule(List<MaintenanceScheduleSqlData> sqlData) {
		if(sqlData == null || sqlData.isEmpty()) {
			return Collections.emptyList();
		}
		List<MaintenanceSchedule> results = new ArrayList<MaintenanceSchedule>(sqlData.size());
		for(MaintenanceScheduleSqlData d : sqlData) {
			if(d == null) continue;
			results.add(toMaintenanceSchedule(d));
		}
		return results;
	}

	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	String getKey() {
		return key;
	}

	void setKey(String key) {
		this.key = key;
	}

	long getStartTime() {
		return startTime;
	}

	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	long getEndTime() {
		return endTime;
	}

	void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	String getTypeInfo() {
		return typeInfo;
	}

	public void setDateFrom(long dateFrom) {
		this.dateFrom = dateFrom;
	}
	public void setDateTo(long dateTo) {
		this.dateTo = dateTo;
	}
	public long getDateFrom() {
		return dateFrom;
	}
	public long getDateTo() {
		return dateTo;
	}
	void setTypeInfo(String typeInfo) {
		this.typeInfo = typeInfo;
	}
	
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public boolean isBrowserTimeZone() {
		return isBrowserTimeZone;
	}

	public void setBrowserTimeZone(boolean browserTimeZone) {
		isBrowserTimeZone = browserTimeZone;
	}

	public int getCycleCount() {
		return cycleCount;
	}

	public void setCycleCount(int cycleCount) {
		this.cycleCount = cycleCount;
	}

	/**
	 * A new converter, and with it a new Gson, is created for each conversion. Both directions use
	 * ScheduleTypeInfo as the declared type, so the JSON is written and read against that class.
	 */
	static class TypeInfoConverter {
		
		private Gson gson = new Gson();
		
		String toString(ScheduleTypeInfo typeInfo) {
			if(typeInfo == null) {
				return null;
			}
			
			return gson.toJson(typeInfo, ScheduleTypeInfo.class);
		}
		
		ScheduleTypeInfo fromString(String json) {
			if(json == null || json.isEmpty()) {
				return null;
			}
			
			return gson.fromJson(json, ScheduleTypeInfo.class);
		}
	}
}
