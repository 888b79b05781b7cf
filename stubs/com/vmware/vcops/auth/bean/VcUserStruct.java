// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The servers a user signed in through an outside source can see, with the session ids held on
 * them.
 */
public class VcUserStruct implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<String> vcIds = new HashSet<String>();
    private String[] vcServerSessionIds = new String[0];

    public Set<String> getVcIds() {
        return vcIds;
    }

    public String[] getVcServerSessionIds() {
        return vcServerSessionIds;
    }
}
