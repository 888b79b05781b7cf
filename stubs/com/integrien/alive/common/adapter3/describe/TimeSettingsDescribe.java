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
    public Set<Integer> getDays() { return days; }
    public int getStartHour() { return startHour; }
    public int getEndHour() { return endHour; }
    public int getDataRange() { return dataRange; }
}
