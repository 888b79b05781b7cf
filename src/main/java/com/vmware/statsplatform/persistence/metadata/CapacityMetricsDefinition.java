/*
 * Holds fourteen string settings for capacity calculations (capacity, HA capacity, demand, usage,
 * child count, power state, overhead, contention, entitlement, limit, reservation, max consumer
 * count, capacity consumption unit count and access time). Each field maps to its own XStream
 * element name, and the accessors only store and return values without parsing or checking them.
 * Any field not set stays null.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * There is no equals or hashCode override, so two instances compare by identity even when all
 * their fields match.
 */
@XStreamAlias("CapacityMetricsDefinitionDescribe")
public class CapacityMetricsDefinition implements Serializable {

	/**
	 * Fixed serialization id; changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = -4632164618215151474L;

	/**
	 * The element name differs from the field name in case, for example haCapacity is written as
	 * HACapacity, so renaming a field does not change the XML.
	 */
	@XStreamAlias("Capacity")
	private String capacity = null;

	@XStreamAlias("HACapacity")
	private String haCapacity = null;

	@XStreamAlias("Demand")
	private String demand = null;

	/**
	 * No initializer, which gives the same null start as the explicit null initializers above.
	 */
	@XStreamAlias("Usage")
	private String usage;

	@XStreamAlias("ChildCount")
	private String childCount;

	@XStreamAlias("PowerState")
	private String powerState;

	@XStreamAlias("Overhead")
	private String overhead;

	@XStreamAlias("Contention")
	private String contention;

	@XStreamAlias("Entitlement")
	private String entitlement;

	@XStreamAlias("Limit")
	private String limit;

	@XStreamAlias("Reservation")
	private String reservation;

	@XStreamAlias("MaxConsumerCount")
	private String maxConsumerCount;

	/**
	 * Count values are kept as strings here; turning them into numbers is up to the code that
	 * reads them.
	 */
	@XStreamAlias("CapacityConsumptionUnitCount")
	private String capacityConsumptionUnitCount;

	@XStreamAlias("AccessTime")
	private String accessTime;

	public String getCapacity() {
		return capacity;
	}

	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}

	public String getHaCapacity() {
		return haCapacity;
	}

	public void setHaCapacity(String haCapacity) {
		this.haCapacity = haCapacity;
	}

	public String getDemand() {
		return demand;
	}

	public void setDemand(String demand) {
		this.demand = demand;
	}

	/**
	 * @return the usage
	 */
	public String getUsage() {
		return usage;
	}

	/**
	 * @param usage
	 *            the usage to set
	 */
	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getChildCount() {
		return childCount;
	}

	public void setChildCount(String childCount) {
		this.childCount = childCount;
	}

	public String getPowerState() {
		return powerState;
	}

	public void setPowerState(String powerState) {
		this.powerState = powerState;
	}

	public String getOverhead() {
		return overhead;
	}

	public void setOverhead(String overhead) {
		this.overhead = overhead;
	}

	public String getContention() {
		return contention;
	}

	public void setContention(String contention) {
		this.contention = contention;
	}

	public String getEntitlement() {
		return entitlement;
	}

	public void setEntitlement(String entitlement) {
		this.entitlement = entitlement;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public String getReservation() {
		return reservation;
	}

	public void setReservation(String reservation) {
		this.reservation = reservation;
	}

	public String getMaxConsumerCount() {
		return maxConsumerCount;
	}

	public void setMaxConsumerCount(String maxConsumerCount) {
		this.maxConsumerCount = maxConsumerCount;
	}

	public String getCapacityConsumptionUnitCount() {
		return capacityConsumptionUnitCount;
	}

	public void setCapacityConsumptionUnitCount(
			String capacityConsumptionUnitCount) {
		this.capacityConsumptionUnitCount = capacityConsumptionUnitCount;
	}

	public String getAccessTime() {
		return accessTime;
	}

	/**
	 * Stores the value as given; null clears the setting.
	 */
	public void setAccessTime(String accessTime) {
		this.accessTime = accessTime;
	}
}
