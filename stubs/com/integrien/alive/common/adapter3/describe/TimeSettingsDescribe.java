// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Set;

/** The hours and days a policy looks at, and the range of data it uses. */
public class TimeSettingsDescribe {

    private boolean allHoursAndDays;
    private Set<Integer> days;
    private int startHour;
    private int endHour;
    private int dataRange;

    public boolean isAllHoursAndDays() { return allHoursAndDays; }
    public void setAllHoursAndDays(boolean allHoursAndDays) { this.allHoursAndDays = allHoursAndDays; }
    public Set<Integer> getDays() { return days; }
    public void setDays(Set<Integer> days) { this.days = days; }
    public int getStartHour() { return startHour; }
    public void setStartHour(int startHour) { this.startHour = startHour; }
    public int getEndHour() { return endHour; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
    public int getDataRange() { return dataRange; }
    public void setDataRange(int dataRange) { this.dataRange = dataRange; }
}
