/*
 * UTC conversions between Date and two string forms, an ISO-style form with T and Z and a
 * space-separated form ending in UTC, plus range tests that treat a null start as epoch 0 and a
 * null end as Long.MAX_VALUE milliseconds. Every call builds its own SimpleDateFormat, so no
 * formatter instance is shared between threads.
 */
package com.vmware.statsplatform.persistence.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    static public final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
    static public final Date MIN_DATE = new Date(0);
    static public final Date MAX_DATE = new Date(Long.MAX_VALUE);

    /**
     * Static fields initialize in order, so these must stay below UTC_TZ and the date constants
     * they format.
     */
    static public final String MIN_DATE_ISO = dateToIsoString(MIN_DATE);
    static public final String MAX_DATE_ISO = dateToIsoString(MAX_DATE);

    /**
     * Epoch 0 formats as 1970-01-01 00:00:00.000 UTC; null in gives null out.
     */
    static public String dateToXdbString(Date date) {
        if (date == null) {
            return null;
        }
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS' UTC'");
        df.setTimeZone(tz);
        return df.format(date);
    }
    
    static public String dateToIsoString(Date date) {
        if (date == null) {
            return null;
        }
        // Epoch 0 formats as 1970-01-01T00:00:00.000Z, the same pattern dateFromIsoString parses.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(UTC_TZ);
        return df.format(date);
    }

    /*
     * some functions need milliseconds as inputs
     */
    static public String dateToIsoString(long date) {
        return dateToIsoString(new Date(date));
    }

    /**
     * Null or empty input yields null; text that does not match the pattern, including the
     * milliseconds and the literal Z, becomes a RuntimeException that wraps the ParseException.
     */
    static public Date dateFromIsoString(String isoString) {
        if (isoString == null || isoString.isEmpty()) 
        { return null; }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(UTC_TZ);
        try {
            return df.parse(isoString);
        } catch (ParseException e) {
            throw new RuntimeException("Error parsing ISO date '" + isoString + "'", e);
        }
    }

    /**
     * Bounds are inclusive: for ranges 1..5 and 5..9, neither 1 after 9 nor 5 before 5 holds, so
     * they overlap. A range whose start is after its end throws IllegalArgumentException.
     */
    public static boolean doDatesRangesOverlap(Date firstStartDate, Date firstEndDate, Date secondStartDate, Date secondEndDate) {
        Date start1 = firstStartDate != null ? firstStartDate : MIN_DATE; // if null spedified use "infinity"
        Date end1 = firstEndDate != null ? firstEndDate : MAX_DATE;
        Date start2 = secondStartDate != null ? secondStartDate : MIN_DATE;
        Date end2 = secondEndDate != null ? secondEndDate : MAX_DATE;

        if (start1.after(end1) || start2.after(end2)) {
            throw new IllegalArgumentException("Illegal date range(s) specified: " +
                "first period [" + firstStartDate + " to " + firstEndDate + "] " +
                "second period [" + secondStartDate + " to " + secondEndDate + "]");
        }

        return !( start1.after(end2) || end1.before(start2) );
    }

    /*
     * This function tests whether the testDate is between startDate and endDate exclusively.  If
     * any dates specified are null, it will be equivalent to using MIN and MAX Dates.
     */
    public static boolean isDateBetween(Date testDate, Date startDate, Date endDate) {
        Date start = startDate != null ? startDate : MIN_DATE;
        Date end = endDate != null ? endDate : MAX_DATE;
        return testDate.after(start) && testDate.before(end);
    }

    public static Date getDateNow() {
        return new Date();
    }
}
