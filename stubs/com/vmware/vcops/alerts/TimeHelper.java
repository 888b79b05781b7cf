// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.alerts;

import java.util.Calendar;

/**
 * Puts times into ranges relative to a current date (in its time zone): today, yesterday, earlier
 * this week, last week, and older. Weeks start on the calendar's first day of week.
 */
public class TimeHelper {

    /**
     * The ranges, in the order of their ids (newest first).
     */
    public enum DataRangeEnum {
        TODAY(0, "Today"),
        YESTERDAY(1, "Yesterday"),
        THIS_WEEK(2, "This Week"),
        LAST_WEEK(3, "Last Week"),
        OLDER(4, "Older");

        private final int dataRangeId;
        private final String name;

        DataRangeEnum(int dataRangeId, String name) {
            this.dataRangeId = dataRangeId;
            this.name = name;
        }

        public int getDataRangeId() {
            return dataRangeId;
        }

        public String getName() {
            return name;
        }

        /**
         * The range with this name, or null.
         */
        public static DataRangeEnum getDataRangeByName(String name) {
            for (DataRangeEnum range : values()) {
                if (range.name.equals(name)) {
                    return range;
                }
            }
            return null;
        }
    }

    private final long todayStart;
    private final long yesterdayStart;
    private final long thisWeekStart;
    private final long lastWeekStart;

    public TimeHelper(Calendar currentDate) {
        Calendar day = (Calendar) currentDate.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        todayStart = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, -1);
        yesterdayStart = day.getTimeInMillis();

        Calendar week = (Calendar) currentDate.clone();
        week.setTimeInMillis(todayStart);
        while (week.get(Calendar.DAY_OF_WEEK) != week.getFirstDayOfWeek()) {
            week.add(Calendar.DAY_OF_MONTH, -1);
        }
        thisWeekStart = week.getTimeInMillis();
        week.add(Calendar.DAY_OF_MONTH, -7);
        lastWeekStart = week.getTimeInMillis();
    }

    /**
     * Start (ms, UTC) of the week before the current one.
     */
    public long getLastWeekStartTime() {
        return lastWeekStart;
    }

    public DataRangeEnum getDateRange(Long time) {
        long t = time == null ? 0 : time;
        if (t >= todayStart) {
            return DataRangeEnum.TODAY;
        }
        if (t >= yesterdayStart) {
            return DataRangeEnum.YESTERDAY;
        }
        if (t >= thisWeekStart) {
            return DataRangeEnum.THIS_WEEK;
        }
        if (t >= lastWeekStart) {
            return DataRangeEnum.LAST_WEEK;
        }
        return DataRangeEnum.OLDER;
    }
}
