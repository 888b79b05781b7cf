// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** The metric keys a resource container reads its capacity figures from. */
public class CapacityMetricsDescribe {

    private String usage;
    private String demand;
    private String capacity;
    private String haCapacity;
    private String childCount;
    private String powerState;
    private String overhead;
    private String contention;
    private String entitlement;
    private String limit;
    private String reservation;
    private String maxConsumerCount;
    private String capacityConsumptionUnitCount;
    private String accessTime;

    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage; }
    public String getDemand() { return demand; }
    public void setDemand(String demand) { this.demand = demand; }
    public String getCapacity() { return capacity; }
    public void setCapacity(String capacity) { this.capacity = capacity; }
    public String getHaCapacity() { return haCapacity; }
    public void setHaCapacity(String haCapacity) { this.haCapacity = haCapacity; }
    public String getChildCount() { return childCount; }
    public void setChildCount(String childCount) { this.childCount = childCount; }
    public String getPowerState() { return powerState; }
    public void setPowerState(String powerState) { this.powerState = powerState; }
    public String getOverhead() { return overhead; }
    public void setOverhead(String overhead) { this.overhead = overhead; }
    public String getContention() { return contention; }
    public void setContention(String contention) { this.contention = contention; }
    public String getEntitlement() { return entitlement; }
    public void setEntitlement(String entitlement) { this.entitlement = entitlement; }
    public String getLimit() { return limit; }
    public void setLimit(String limit) { this.limit = limit; }
    public String getReservation() { return reservation; }
    public void setReservation(String reservation) { this.reservation = reservation; }
    public String getMaxConsumerCount() { return maxConsumerCount; }
    public void setMaxConsumerCount(String maxConsumerCount) { this.maxConsumerCount = maxConsumerCount; }
    public String getCapacityConsumptionUnitCount() { return capacityConsumptionUnitCount; }
    public void setCapacityConsumptionUnitCount(String capacityConsumptionUnitCount) { this.capacityConsumptionUnitCount = capacityConsumptionUnitCount; }
    public String getAccessTime() { return accessTime; }
    public void setAccessTime(String accessTime) { this.accessTime = accessTime; }
}
