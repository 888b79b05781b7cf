package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.his.ResourceDataAutoDescribe.DataField;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HisMetricKeyHelper {
    private static final Logger logger = LoggerFactory.getLogger(HisMetricKeyHelper.class);

    /**
     * Converts an external/api metric key to the his config-property xpath.
     *
     * @param metricKey api metric key, e.g. "adapter|netdevicename|ping.count"
     * @param optNamespace optional namespace to apply to each path element. if omitted/empty, then the path elements
     * are unqualified.
     * @return xpath snippet, e.g. "propertyNs:adapter/propertyNs:netdevicename/propertyNs:ping.count"
     */
    public static String metricKeyToConfigPropertyXPath(String metricKey, String optNamespace) {
        // An empty or null namespace leaves the path elements unprefixed. "ns" becomes the prefix
        // "ns:".
        final String namespace = StringUtils.isEmpty(optNamespace) ? "" : optNamespace + ":";

        // Adjacent '|' separators collapse into one, so "a||b" gives the path "a/b". An empty key
        // gives an empty path.
        String[] elements = StringUtils.split(metricKey, '|');
        String[] path = new String[elements.length];
        for (int i = 0; i < elements.length; i++) {
            String element = elements[i];
            // Collection indexing with ':' has no meaning in a config-property path, so it is
            // rejected here rather than passed into the xpath.
            if (element.contains(":")) {
                throw new IllegalArgumentException("':'-keying in metric key-style designator not supported: "
                        + metricKey);
            }
            path[i] = namespace + element;
        }

        String rc = StringUtils.join(path, '/');
        logger.debug("Metric Key {} Namespace {} -> path {}", metricKey, optNamespace, rc);
        return rc;
    } // metricKeyToConfigPropertyXPath

    /**
     * Converts an external/api metric key to the corresponding his-resource-data xml element xpath. This xpath is
     * relative to the "HistoricalResourceData" root.
     *
     * @param metricKey api metric key, e.g. "adapter|netdevicename|ping.count"
     * @return xpath snippet, e.g. "Adapter/NetDevice[1]/Summary/PingMetric/Count".
     * @throws IllegalArgumentException if element metric key cannot be interpreted
     */
    public static String metricKeyToResourceElementXPath(String metricKey) {
        // The bare key "UUID" is mapped to its full key "id|UUID"
        if (metricKey.equals("UUID")) {
            metricKey = "id|UUID";
            logger.debug("Special Case: Metric Key 'UUID' -> actual metric key {}", metricKey);
        }
        return metricKeyToResourceElementXPath(metricKey, ResourceDataAutoDescribe.getHisResourceData());
    }

    /**
     * Converts an external/api metric key to the corresponding his-resource-data xml element xpath. The given root
     * element is an xml element named "HistoricalResourceData", so that the first element key in the metric key maps to
     * a member/field of the given root element's metadata.
     *
     * @param metricKey api metric key, e.g. "adapter|netdevicename|ping.count:8"
     * @param rootData root element metadata. Given {@link ResourceDataAutoDescribe#getHisResourceData()}.
     * @return xpath snippet, e.g. "Adapter/NetDevice[9]/Summary/PingMetric/Count".
     * @throws IllegalArgumentException if element metric key cannot be interpreted, or if no metadata exists for
     *             specified element key.
     */
    static String metricKeyToResourceElementXPath(String metricKey, DataField rootData) {
        // The metric key is walked one element at a time, and each step resolves the next element
        // against the metadata found in the step before. An unknown element anywhere fails the
        // whole key.
        String[] elements = StringUtils.split(metricKey, '|');
        String[] path = new String[elements.length];

        DataField rdata = rootData;
        for (int i = 0; i < elements.length; i++) {
            String baseElement = elements[i];
            // Only the first ':' splits the element. With "x:1:2" the index is "1:2", which fails
            // to parse and is reported as an unsupported key.
            int colonPos = baseElement.indexOf(':');
            String element = (colonPos < 0) ? baseElement : baseElement.substring(0, colonPos);
            String elementIndex = (colonPos < 0) ? null : baseElement.substring(colonPos + 1);

            DataField member = rdata.getFields().get(element);
            if (member == null) {
                throw new IllegalArgumentException("Invalid key " + metricKey + ": no such element " + element);
            }
            // The ':'-index is only allowed on collection members.
            if (colonPos >= 0 && !member.isCollection()) {
                throw new IllegalArgumentException("Invalid key " + metricKey
                        + ": ':'-keying on non-collection element " + element);
            }

            if (!member.isCollection()) {
                // Attribute members are addressed with a leading '@' in the xpath.
                path[i] = (member.isAttribute()) ? "@" + element : element;
            } else {
                if (colonPos < 0) {
                    // A collection without an explicit index resolves to its first item.
                    path[i] = element + "[1]";
                } else {
                    try {
                        Integer index = Integer.valueOf(elementIndex);
                        // Key indexes are 0-based and xpath positions are 1-based, so
                        // "NetDevice:8" becomes "NetDevice[9]". An empty or non-numeric index is
                        // rethrown as IllegalArgumentException.
                        path[i] = element + "[" + (index + 1) + "]";
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid key " + metricKey
                                + ": Unsupported ':'-key " + elementIndex);
                    }
                }
            }

            // A non-implicit collection keeps its item metadata under the "<type>" entry, so the
            // next element is resolved there. Implicit collections and plain members are descended
            // into directly.
            rdata = (member.isCollection() && !member.isImplicitCollection()) ? member.getFields().get(
                    "<type>") : member;
        }

        String rc = StringUtils.join(path, '/');
        logger.debug("Metric Key {} -> path {}", metricKey, rc);
        return rc;
    } // metricKeyToResourceElementXPath
}
