/*
 * Loads XQuery function definitions from classpath resources once, at construction, and serves
 * them by name afterward. Each name in CUSTOM_FUNCTION_NAMES is read from the xqueryfunctions/
 * folder into an instance map. getFunction looks names up only in that map, so only names listed
 * in the array can be found. INSERT_UPDATE_NODE_FUNCTION holds one of those names.
 */
package com.vmware.statsplatform.persistence.querysupport;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFunctions {

    private static Logger logger = LoggerFactory
            .getLogger(CustomFunctions.class);

    public static String VCOPS_NAMESPACE = "http://www.vmware.com/vcops";

    /**
     * An XQuery prolog line that binds the prefix vcops to VCOPS_NAMESPACE. It ends in a semicolon
     * and newline so it can be placed ahead of query text.
     */
    public static String DECLARE_NAMESPACE = "declare namespace vcops = " + "\""
            + VCOPS_NAMESPACE + "\"" + ";\n";

    private static String CUSTOM_FUNCTION_NAMES[] = { "insertOrUpdateNode" };

    public static String INSERT_UPDATE_NODE_FUNCTION = "insertOrUpdateNode";

    private Map<String, String> xqueryFunctionsMap;

    /**
     * read a files containing xquery functions into a map
     */
    public CustomFunctions() throws Exception {

        xqueryFunctionsMap = new HashMap<String, String>();
        for (int i = 0; i < CUSTOM_FUNCTION_NAMES.length; i++) {
            String aFunction = CUSTOM_FUNCTION_NAMES[i];
            String resourceName = "xqueryfunctions/" + aFunction;

            InputStream in = this.getClass().getClassLoader()
                    .getResourceAsStream(resourceName);
            // A missing resource makes construction fail, instead of leaving a gap that would only
            // surface later in getFunction.
            if (in == null) {
                throw new RuntimeException(resourceName + " not found");
            }

            // try-with-resources closes the stream after copying, even when the copy throws.
            try (InputStream resourceStream = in) {
                StringWriter writer = new StringWriter();
                IOUtils.copy(resourceStream, writer);
                xqueryFunctionsMap.put(aFunction, writer.toString());
            }

        }

    }

    public String getFunction(String functionName) {

        String functionContent = xqueryFunctionsMap.get(functionName);
        // An unknown name, or null, throws here instead of returning null.
        if (null == functionContent) {
            String errMsg = "function :" + functionName
                    + " definition not found";
            throw new RuntimeException(errMsg);
        }

        return functionContent;

    }

}
