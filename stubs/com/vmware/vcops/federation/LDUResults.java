// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.federation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The answers of the LDUs to a federated call, one a LDU.
 */
public class LDUResults implements Iterable<LDUResult>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<LDUResult> results;

    public LDUResults(int capacity) {
        results = new ArrayList<LDUResult>(capacity);
    }

    public void add(LDUResult result) {
        results.add(result);
    }

    @Override
    public Iterator<LDUResult> iterator() {
        return results.iterator();
    }
}
