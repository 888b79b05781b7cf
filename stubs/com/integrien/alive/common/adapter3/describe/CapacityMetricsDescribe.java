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
    public String getDemand() { return demand; }
    public String getCapacity() { return capacity; }
    public String getHaCapacity() { return haCapacity; }
    public String getChildCount() { return childCount; }
    public String getPowerState() { return powerState; }
    public String getOverhead() { return overhead; }
    public String getContention() { return contention; }
    public String getEntitlement() { return entitlement; }
    public String getLimit() { return limit; }
    public String getReservation() { return reservation; }
    public String getMaxConsumerCount() { return maxConsumerCount; }
    public String getCapacityConsumptionUnitCount() { return capacityConsumptionUnitCount; }
    public String getAccessTime() { return accessTime; }
}
