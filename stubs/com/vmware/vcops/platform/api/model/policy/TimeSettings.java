// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Time settings: all hours and days, or the days (1 = Sunday .. 7 = Saturday) and hours looked at; and the data range in days.
 */
public class TimeSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    /** All days of the week. */
    public static final Set<Integer> DEFAULT_DAYS =
            Collections.unmodifiableSet(new LinkedHashSet<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)));

    private boolean allHoursAndDays;

    private Set<Integer> days;

    private int startHour;

    private int endHour;

    private int dataRange;

    public TimeSettings() {
    }

    public TimeSettings(boolean allHoursAndDays, Set<Integer> days, int startHour, int endHour, int dataRange) {
        this.allHoursAndDays = allHoursAndDays;
        this.days = days;
        this.startHour = startHour;
        this.endHour = endHour;
        this.dataRange = dataRange;
    }
}
