// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties reported by a component, by name.
 */
public class PropertiesResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> properties = new HashMap<String, String>();
}
