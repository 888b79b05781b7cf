/*
 * Holds one data item's values over time as parallel arrays: timestamps paired by index with
 * either string or double values, or else an error message in place of data. Constructors and
 * setters store the given arrays by reference, and getters return those same arrays, so a caller's
 * later edits show through. The status checks build on each other: isFailed looks only at the
 * error message, isNull adds the case where neither value array was set, and isEmpty also treats
 * zero-length arrays as having no values.
 */
package com.vmware.statsplatform.persistence.query;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * A list of data points for a time-varying, single-valued data item.
 *
 */
public class QueryDataPointList implements Serializable
{
   private static final long serialVersionUID = 658859073937881472L;

   /**
    * Indexes line up with whichever value array is set, and no constructor checks that the lengths
    * match.
    */
   private long[]   timestamps;
   private String[] stringValues;
   private double[] doubleValues;
   private String   errorMessage;

   public QueryDataPointList() {
   }

   public QueryDataPointList(String errorMessage2) {
      this.errorMessage = errorMessage2;
   }

   public QueryDataPointList(final long timestamp, final String value) {
      this.timestamps = new long[] { timestamp };
      this.stringValues = new String[] { value };
   }

   public QueryDataPointList(final long timestamp, final double value) {
      this.timestamps = new long[] { timestamp };
      this.doubleValues = new double[] { value };
   }

   public QueryDataPointList(long[] timestamps, String[] stringValues) {
      this.timestamps = timestamps;
      this.stringValues = stringValues;
   }

   public QueryDataPointList(long[] timestamps, double[] doubleValues) {
      this.timestamps = timestamps;
      this.doubleValues = doubleValues;
   }

   public QueryDataPointList(final long[] timestamps, final String[] stringValues, final double[] doubleValues) {
      this.timestamps = timestamps;
      this.stringValues = stringValues;
      this.doubleValues = doubleValues;
   }

   public static QueryDataPointList EmptyList() {
      // Uses zero-length arrays rather than nulls, so for this list isNull is false while isEmpty
      // is true.
      return new QueryDataPointList(new long[] {}, new double[] {});
   }

   @Override
   public String toString() {
      return "QueryDataPointList [timestamps=" + Arrays.toString(timestamps) + ", " +
             "stringValues=" + Arrays.toString(stringValues) + ", " +
             "doubleValues=" + Arrays.toString(doubleValues) +
             ", errorMessage=" + errorMessage + "]";
   }

   public boolean isFailed() {
      return errorMessage != null;
   }

   public boolean isNull() {
      // Reads as isFailed() || (both value arrays null). A list built from only an error message
      // is null, but zero-length arrays do not count as null.
      return isFailed() || doubleValues == null && stringValues == null;
   }

   public boolean isEmpty() {
      // ArrayUtils.isEmpty treats null and zero length alike, so a failed list, an unset list and
      // EmptyList() all report empty.
      return !hasDoubleValues() && !hasStringValues();
   }

   public boolean hasStringValues() {
      return !ArrayUtils.isEmpty(stringValues);
   }

   public boolean hasDoubleValues() {
      return !ArrayUtils.isEmpty(doubleValues);
   }

   public long[] getTimestamps() {
      return timestamps;
   }

   public void setTimestamps(long[] timestamps) {
      this.timestamps = timestamps;
   }

   public String[] getStringValues() {
      return stringValues;
   }

   public void setStringValues(String[] values) {
      this.stringValues = values;
   }

   public double[] getDoubleValues() {
      return doubleValues;
   }

   public void setDoubleValues(double[] values) {
      this.doubleValues = values;
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }
}
