/*
 * Converts timestamped property readings into QueryDataPointList series and builds the XQuery text
 * that fetches such readings from the historical resource collection. The two query builders are
 * set up through chained setters and then buildQuery, which throws unless UUIDs, both date bounds
 * and at least one key-to-XPath entry are set. A 0/0 date pair widens the search to every
 * document. Date bounds are kept both as epoch milliseconds and as UTC ISO strings made by
 * unixTimeStampToISOString. Raw rows travel as ResourcePropertyVO lists, which toDataPointList
 * sorts by timestamp and splits into parallel timestamp and value arrays, grouped by property name
 * and instance.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.query.QueryDataPointList;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResourcePropsQueryHelper {
    private static final Logger log = LoggerFactory.getLogger(ResourcePropsQueryHelper.class);

    /**
     * Both conversions use UTC, so formatting and parsing round-trip whatever the JVM default zone
     * is.
     */
    private static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");

    /**
     * Milliseconds are required and the trailing Z is a literal, so the zone comes from
     * setTimeZone and not from the text; for example, 0 formats as 1970-01-01T00:00:00.000Z.
     */
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /*
     * Convert response map to QueryDataPointList, per resource
     */
    static Map<XDBDocumentID, Map<String, Map<String, QueryDataPointList>>> toDataPointListByResource(Map<XDBDocumentID, Map<String, List<ResourcePropertyVO>>> rawMap) {
        // map of resources
        Map<XDBDocumentID, Map<String, Map<String, QueryDataPointList>>> result = new HashMap<XDBDocumentID, Map<String, Map<String, QueryDataPointList>>>();

        // Each resource's property map is converted on its own, and only resources present in
        // rawMap get an entry in the result.
        for (XDBDocumentID documentID : rawMap.keySet()) {
            // map of resource properties
            Map<String, Map<String, QueryDataPointList>> dpList = toDataPointList( rawMap.get(documentID) );
            result.put(documentID, dpList);
        }

        return result;
    }

    /*
     * Convert response map to QueryDataPointList, keyed by property name and instance
     */
    static Map<String, Map<String, QueryDataPointList>> toDataPointList(Map<String, List<ResourcePropertyVO>> values) {
        // The outer key is the property name read from the first VO of each list and the inner key
        // is the incoming map key (the instance), so several instances of one property end up in a
        // single inner map.
        Map<String, Map<String, QueryDataPointList>> convertedMap = new HashMap<String, Map<String, QueryDataPointList>>();

        for (Map.Entry<String, List<ResourcePropertyVO>> entry : values.entrySet()) {
            // Sorts the caller's list in place by ascending timestamp so the parallel arrays below
            // come out in time order; equal timestamps keep their input order because
            // Collections.sort is stable.
            Collections.sort(entry.getValue(), new TimestampComparator());

            // Index i of timestamps and sValues describes the same reading; for example, VOs at
            // 200 and 100 become timestamps [100, 200] with their values aligned.
            long[] timestamps = new long[entry.getValue().size()];
            String[] sValues = new String[entry.getValue().size()];

            for (int i=0; i < entry.getValue().size(); i++) {
                ResourcePropertyVO vo = entry.getValue().get(i);
                sValues[i] = vo.propertyValue;

                timestamps[i] =	vo.documentTimestamp;
            }

            // Each list must be non-empty, because the property name comes from its first element;
            // the names of the other elements are never read.
            String propName = entry.getValue().get(0).propertyName;
            String propInst = entry.getKey();

            Map<String, QueryDataPointList> resultInstance = convertedMap.get(propName);

            if (resultInstance == null) {
                resultInstance = new HashMap<String, QueryDataPointList>();
                convertedMap.put(propName, resultInstance);
            }

            // Instance keys are distinct in the source map, so each instance gets exactly one
            // series under its property name.
            resultInstance.put(propInst, new QueryDataPointList(timestamps, sValues));
        }

        return convertedMap;
    }


    /**
     * Orders VOs by documentTimestamp alone, and Long.compare avoids the overflow a
     * subtraction-based compare would hit on widely separated values.
     */
    static class TimestampComparator implements Comparator<ResourcePropertyVO> {
        @Override
        public int compare(ResourcePropertyVO vo1,	ResourcePropertyVO vo2) {
            return Long.compare(vo1.documentTimestamp, vo2.documentTimestamp);
        }
    }


    static String unixTimeStampToISOString(long timeStamp) {
        Date date = new Date(timeStamp);
        // A new formatter is made on each call because SimpleDateFormat holds mutable state and
        // cannot be shared between threads.
        SimpleDateFormat df = new SimpleDateFormat(ISO_DATE_FORMAT);
        df.setTimeZone(UTC_TZ);

        return df.format(date);
    }


    /**
     * Inverse of unixTimeStampToISOString, so 1970-01-01T00:00:01.000Z gives 1000; text the
     * pattern cannot parse is logged and rethrown as an unchecked RuntimeException wrapping the
     * ParseException.
     */
    static long isoStringtoUnixTimeStamp(String isoDateTime) {
        SimpleDateFormat df = new SimpleDateFormat(ISO_DATE_FORMAT);
        df.setTimeZone(UTC_TZ);

        try {
            return df.parse(isoDateTime).getTime();
        } catch (ParseException pe) {
            log.error("Error parsing ISO date/time '{}': {}", isoDateTime, pe);
            throw new RuntimeException(pe);
        }
    }


    /**
     * One property reading (timestamp, name, instance and value); equality and hashing cover all
     * four fields, nulls included.
     */
    static class ResourcePropertyVO implements Serializable {
        private static final long serialVersionUID = 6676359632590031053L;

        long documentTimestamp;
        String propertyName;
        String propertyInstance;
        String propertyValue;

        ResourcePropertyVO(long timestamp, String propName, String propInstance, String propValue) {
            this.documentTimestamp = timestamp;
            this.propertyName = propName;
            this.propertyInstance = propInstance;
            this.propertyValue = propValue;
        }


        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves, the same
            // way Long.hashCode does.
            result = prime * result + (int) (documentTimestamp ^ (documentTimestamp >>> 32));
            result = prime * result + ((propertyName == null) ? 0 : propertyName.hashCode());
            result = prime * result + ((propertyInstance == null) ? 0 : propertyInstance.hashCode());
            result = prime * result + ((propertyValue == null) ? 0 : propertyValue.hashCode());
            return result;
        }


        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // instanceof is false for null as well as for other types, so equals(null) returns
            // false.
            if (!(obj instanceof ResourcePropertyVO))
                return false;
            ResourcePropertyVO other = (ResourcePropertyVO) obj;
            if (documentTimestamp != other.documentTimestamp)
                return false;
            if (propertyName == null) {
                if (other.propertyName != null)
                    return false;
            } else if (!propertyName.equals(other.propertyName))
                return false;
            if (propertyInstance == null) {
                if (other.propertyInstance != null)
                    return false;
            } else if (!propertyInstance.equals(other.propertyInstance))
                return false;
            if (propertyValue == null) {
                if (other.propertyValue != null)
                    return false;
            } else if (!propertyValue.equals(other.propertyValue))
                return false;
            return true;
        }


        @Override
        public String toString() {
            return "ResourcePropertyVO [documentTimestamp=" + documentTimestamp + ", propertyName=" + propertyName + ", propertyInstance=" + propertyInstance + ", propertyValue="
                    + propertyValue + "]";
        }
    }

    /**
     * Builds one XQuery over many resources, and each returned tuple starts with the resource UUID
     * so rows from different resources can be told apart.
     */
    static class XqueryResourceSetForProperties {
        private Set<String> uuids;

        private long startDateTime;

        private long endDateTime;

        private String startDateTimeIso;

        private String endDateTimeIso;

        /**
         * Maps a property key to an XPath fragment that is appended to root($doc); it must hold at
         * least one entry before buildQuery.
         */
        private Map<String,String> attributeKeyXpaths = new HashMap<String, String>();

        static XqueryResourceSetForProperties newQuery() {
            return new XqueryResourceSetForProperties();
        }

        XqueryResourceSetForProperties uuids(Set<String> uuids) {
            this.uuids = uuids;
            return this;
        }

        /**
         * Collects the UUID of each document ID, and duplicate UUIDs collapse in the set.
         */
        XqueryResourceSetForProperties uuids(List<XDBDocumentID> xdbDocumentIDs) {
            Set<String> uuids = new HashSet<String>(xdbDocumentIDs.size());
            for (XDBDocumentID id : xdbDocumentIDs) {
                uuids.add(id.getUUID());
            }
            this.uuids = uuids;
            return this;
        }

        /**
         * Stores both the raw milliseconds, which buildQuery checks for the unbounded 0 case, and
         * the ISO form that is embedded in the query.
         */
        XqueryResourceSetForProperties startDateTime(long startDateTime) {
            this.startDateTime = startDateTime;
            this.startDateTimeIso = unixTimeStampToISOString(startDateTime);
            return this;
        }

        XqueryResourceSetForProperties endDateTime(long endDateTime) {
            this.endDateTime = endDateTime;
            this.endDateTimeIso = unixTimeStampToISOString(endDateTime);
            return this;
        }

        public XqueryResourceSetForProperties attributeKeyXpaths(Map<String, String> attributeKeyXpaths) {
            this.attributeKeyXpaths = attributeKeyXpaths;
            return this;
        }

        /**
         * Joins five pieces in order: namespace declarations, the document selection, per-document
         * version bindings with ordering by version date, one let block per key, and a final
         * return of every bound sequence.
         */
        String buildQuery() {
            if (!isInitialized()) {
                throw new IllegalArgumentException("XQuery properties not initialized.");
            }

            String xquery0 = "declare namespace config = 'http://schemas.vmware.com/vcops/schema';\n" +
                             "declare namespace xhive = 'http://www.x-hive.com/2001/08/xquery-functions';\n";

            String xquery1;

            // Produces a quoted, comma-separated list such as 'a','b' for the general comparison
            // id/@UUID = (...), which matches a document whose UUID equals any listed value.
            StringBuffer uuidStringList = new StringBuffer();

            for (String uuidString : this.uuids) {
                if (uuidStringList.length() != 0) uuidStringList.append(",");

                uuidStringList.append("'");
                uuidStringList.append(uuidString);
                uuidStringList.append("'");
            }

            // Without a date range all documents are searched, otherwise only those between the dates.
            if (startDateTime == 0 && endDateTime == 0) {
                xquery1 = "for $doc in doc('/historicalresource')/HistoricalResourceData[id/@UUID = (" + uuidStringList.toString() + ")]\n";
            } else {
                xquery1 =
                        "for $doc in xhive:collection-between-dates('/historicalresource', \n" +
                        "  xs:dateTime('" + startDateTimeIso + "'),\n" +
                        "  xs:dateTime('" + endDateTimeIso + "'))/HistoricalResourceData[id/@UUID = (" + uuidStringList.toString() + ")]\n";
            }

            /*
			 * Create unique names bound to the result of each xpath's output
			 * and use those bound variable names in the return statement.
			 */
            String xquery2 =
                        "let $vDate := xhive:metadata(root($doc), 'VersionedDAOMeta:VersionDate')\n" +
                        "let $ver := xhive:metadata(root($doc), 'VersionedDAOMeta:VersionId')\n" +
                        "let $uuid := data(root($doc)/HistoricalResourceData/id/@UUID)\n" +
                        "order by $vDate\n" +
                        "return\n";
            String xquery3 = "";
            String xquery4 = "return(";

            for (Map.Entry<String, String> entry : attributeKeyXpaths.entrySet()) {
                // Non-word characters become underscores so the key can serve as an XQuery
                // variable name, for example cpu|usage becomes $cpu_usage, while the raw key is
                // still emitted as $propName.
                String varName = entry.getKey().replaceAll("\\W", "_");

                // For each node the XPath selects, this yields a tuple. The path cleanup turns
                // /Q{ns}HistoricalResourceData[1]/Q{ns}ConfigurationProperties[1]/Q{ns}a[1]/Q{ns}b[1]
                // into a|b, and ResourceProperty elements use their PropertyName and PropertyValue
                // attributes instead.
                xquery3 += "let $" + varName + " := (\n" +
                           "  for $docPath at $i in (root($doc)" + entry.getValue() + ")\n" +
                           "    let $propName  := '" + entry.getKey() + "'\n" +
                           "    let $propPathF := replace(path($docPath), 'Q\\{[^\\}]*\\}', '')\n" +
                           "    let $propPathS := replace(replace(replace(replace($propPathF,\n" +
                           "        '/HistoricalResourceData\\[1\\]/', ''),\n" +
                           "        'ConfigurationProperties\\[1\\]/', ''),\n" +
                           "        '\\[1\\]', ''),\n" +
                           "        '/', '|')\n" +
                           "    let $propInst  := if (name($docPath) = 'ResourceProperty')\n" +
                           "        then data($docPath/@PropertyName)\n" +
                           "        else $propPathS\n" +
                           "    let $propValue := if (name($docPath) = 'ResourceProperty')\n" +
                           "        then data($docPath/@PropertyValue)\n" +
                           "        else data($docPath)\n" +
                           "  order by $propInst\n" +
                           "  return ($uuid, $vDate, $propName, $propInst, $propValue)\n" +
                           ")\n";
                // Each bound variable is added to the final return, so the tuples of every key are
                // returned together for each document.
                xquery4 += "$" + varName + ", ";
            }

            // Appends only an XQuery comment holding a diagnostic return, so the query result does
            // not change.
            xquery3 +=
                    "  (: **Return below used for debugging** \n" +
                    "  return (concat($i, '      ', $ver, '      ', $vDate, '      ', $propName, '      ', $propInst, '      ', $propValue  (:, '                        ### ', $propPathF:) ))\n" +
                    "  :)\n";
            // Drops the trailing ", " and closes the list, so return($a, $b, becomes return($a,
            // $b); this relies on isInitialized guaranteeing at least one key, otherwise the cut
            // would reach into return(.
            xquery4 = xquery4.substring(0, xquery4.length()-2) + ")";

            String xquery = xquery0 + xquery1 + xquery2 + xquery3 + xquery4;

            return xquery;
        }

        /**
         * Both date setters must be called, even with 0 for an unbounded search, because only they
         * set the ISO strings.
         */
        private boolean isInitialized() {
            if (	(this.uuids == null) ||
                    (this.startDateTimeIso == null) ||
                    (this.endDateTimeIso == null) ||
                    (this.endDateTimeIso == null) ||
                    (this.attributeKeyXpaths.isEmpty()) ) {
                return false;
            }

            return true;
        }

    }

    /**
     * Single-resource variant: the document filter compares against one UUID and the returned
     * tuples leave out the UUID, giving (vDate, propName, propInst, propValue).
     */
    static class XqueryResourcebyProperties {
        private String uuid;

        private long startDateTime;

        private long endDateTime;

        private String startDateTimeIso;

        private String endDateTimeIso;

        private Map<String,String> attributeKeyXpaths = new HashMap<String, String>();

        static XqueryResourcebyProperties newQuery() {
            return new XqueryResourcebyProperties();
        }

        XqueryResourcebyProperties uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        XqueryResourcebyProperties startDateTime(long startDateTime) {
            this.startDateTime = startDateTime;
            this.startDateTimeIso = unixTimeStampToISOString(startDateTime);
            return this;
        }

        XqueryResourcebyProperties endDateTime(long endDateTime) {
            this.endDateTime = endDateTime;
            this.endDateTimeIso = unixTimeStampToISOString(endDateTime);
            return this;
        }

        public XqueryResourcebyProperties attributeKeyXpaths(Map<String, String> attributeKeyXpaths) {
            this.attributeKeyXpaths = attributeKeyXpaths;
            return this;
        }

        String buildQuery() {
            if (!isInitialized()) {
                throw new IllegalArgumentException("XQuery properties not initialized.");
            }

            String xquery0 = "declare namespace config = 'http://schemas.vmware.com/vcops/schema';\n" +
                             "declare namespace xhive = 'http://www.x-hive.com/2001/08/xquery-functions';\n";

            String xquery1;

            // Without a date range all documents are searched, otherwise only those between the dates.
            if (startDateTime == 0 && endDateTime == 0) {
                // The UUID is embedded as one quoted literal rather than a parenthesised list.
                xquery1 = "for $doc in doc('/historicalresource')/HistoricalResourceData[id/@UUID = '" + uuid + "']\n";
            } else {
                xquery1 =
                        "for $doc in xhive:collection-between-dates('/historicalresource', \n" +
                        "  xs:dateTime('" + startDateTimeIso + "'),\n" +
                        "  xs:dateTime('" + endDateTimeIso + "'))/HistoricalResourceData[id/@UUID = '" + uuid + "']\n";
            }

            /*
			 * Create unique names bound to the result of each xpath's output
			 * and use those bound variable names in the return statement.
			 */
            String xquery2 =
                        "let $vDate := xhive:metadata(root($doc), 'VersionedDAOMeta:VersionDate')\n" +
                        "let $ver := xhive:metadata(root($doc), 'VersionedDAOMeta:VersionId')\n" +
                        "order by $vDate\n" +
                        "return\n";
            String xquery3 = "";
            String xquery4 = "return(";

            for (Map.Entry<String, String> entry : attributeKeyXpaths.entrySet()) {
                String varName = entry.getKey().replaceAll("\\W", "_");

                xquery3 += "let $" + varName + " := (\n" +
                           "  for $docPath at $i in (root($doc)" + entry.getValue() + ")\n" +
                           "    let $propName  := '" + entry.getKey() + "'\n" +
                           "    let $propPathF := replace(path($docPath), 'Q\\{[^\\}]*\\}', '')\n" +
                           "    let $propPathS := replace(replace(replace(replace($propPathF,\n" +
                           "        '/HistoricalResourceData\\[1\\]/', ''),\n" +
                           "        'ConfigurationProperties\\[1\\]/', ''),\n" +
                           "        '\\[1\\]', ''),\n" +
                           "        '/', '|')\n" +
                           "    let $propInst  := if (name($docPath) = 'ResourceProperty')\n" +
                           "        then data($docPath/@PropertyName)\n" +
                           "        else $propPathS\n" +
                           "    let $propValue := if (name($docPath) = 'ResourceProperty')\n" +
                           "        then data($docPath/@PropertyValue)\n" +
                           "        else data($docPath)\n" +
                           "  order by $propInst\n" +
                           "  return ($vDate, $propName, $propInst, $propValue)\n" +
                           ")\n";
                xquery4 += "$" + varName + ", ";
            }

            xquery3 +=
                    "  (: **Return below used for debugging** \n" +
                    "  return (concat($i, '      ', $ver, '      ', $vDate, '      ', $propName, '      ', $propInst, '      ', $propValue  (:, '                        ### ', $propPathF:) ))\n" +
                    "  :)\n";
            xquery4 = xquery4.substring(0, xquery4.length()-2) + ")";

            String xquery = xquery0 + xquery1 + xquery2 + xquery3 + xquery4;

            return xquery;
        }

        /**
         * Same precondition as the multi-resource builder, with a single UUID in place of the set.
         */
        private boolean isInitialized() {
            if (	(this.uuid == null) ||
                    (this.startDateTimeIso == null) ||
                    (this.endDateTimeIso == null) ||
                    (this.endDateTimeIso == null) ||
                    (this.attributeKeyXpaths.isEmpty()) ) {
                return false;
            }

            return true;
        }

    }

}
