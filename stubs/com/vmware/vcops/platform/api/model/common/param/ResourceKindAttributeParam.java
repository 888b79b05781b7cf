// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.param;

import com.vmware.vcops.platform.common.AttributeKey;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Selects the attributes of resource kinds to fetch; empty sets select all.
 */
public class ResourceKindAttributeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Set<String> adapterKinds = new HashSet<String>();

    public final Set<String> resourceKinds = new HashSet<String>();

    public final Set<AttributeKey> attrKeys = new HashSet<AttributeKey>();

    /** Whether unit definitions are fetched too. */
    public boolean retrieveUnits;
}
