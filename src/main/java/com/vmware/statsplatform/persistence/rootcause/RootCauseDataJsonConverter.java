package com.vmware.statsplatform.persistence.rootcause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Converts a RootCauseData object to a json string and back.
 */
public class RootCauseDataJsonConverter {
    private static final Logger logger = Logger.getLogger(RootCauseDataJsonConverter.class);

    /**
     * Shared mapper that ignores unknown properties when deserializing.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Convert a RootCauseData object to a JSON string
     *
     * @param rootCauseData to serialize
     * @return the JSON string, or null if rootCauseData is null
     */
    public static String serialize(RootCauseData rootCauseData) {
        // The mapper is shared across threads. Jackson ObjectMapper is thread-safe once
        // configured.
        if (rootCauseData == null) {
            return null;
        }

        try {
            return mapper.writeValueAsString(rootCauseData);
        }

        catch (Exception e) {
            logger.error("Failed to serialize root cause to json", e);
            // Failures are logged and then rethrown unchecked, with the original exception as the
            // cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Convert a JSON string to exactly one RootCauseData object
     *
     * @param json to convert to POJO
     * @return the object, or null if json is null or empty
     */
    public static RootCauseData deserialize(String json) {
        // An empty string is treated like null rather than being parsed and failing.
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            return mapper.readValue(json, RootCauseData.class);
        }

        catch (Exception e) {
            logger.error("Failed to deserialize root cause from json", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Convert a list of JSON strings to RootCauseData POJOs
     *
     * @param jsons a list of JSON strings to be converted to POJOs
     * @return the objects that could be converted; unconvertible strings are skipped
     */
    public static List<RootCauseData> deserialize(Collection<String> jsons) {
        if (jsons == null || jsons.isEmpty()) {
            // Returns the immutable shared empty list, so callers must not add to it.
            return Collections.emptyList();
        }

        // Unlike the single-string method, bad entries here are logged and skipped. The result can
        // be shorter than the input, and its positions need not line up with it.
        List<RootCauseData> results = new ArrayList<>(jsons.size());

        for (String json : jsons) {
            try {
                results.add(mapper.readValue(json, RootCauseData.class));
            }

            catch (Exception e) {
                logger.warn("Failed to deserialize a root cause object from json", e);
            }
        }

        return results;
    }

}
