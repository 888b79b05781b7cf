// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.federation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

/**
 * Runs a function ("Interface.method") on LDUs. A call to this node's LDU reaches the object
 * registered with this node's function handler and returns its result; peer LDUs are not
 * connected here, so a call to one of them fails.
 */
public class LDUFederation {

    private static final Logger logger = LoggerFactory.getLogger(LDUFederation.class);

    private final LDUService lduService;
    private final GemfireFunctionHandler functionHandler;
    private final ExecutorService asyncCalls = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LDUFederation-async");
        t.setDaemon(true);
        return t;
    });

    public LDUFederation(LDUService lduService, GemfireFunctionHandler functionHandler) {
        this.lduService = lduService;
        this.functionHandler = functionHandler;
    }

    /**
     * Runs the function on each given LDU (all known LDUs when null). With async the call runs in
     * the background and the returned results are empty.
     */
    public LDUResults executeOnLDUs(Collection<LDUID> ldus, boolean async, String group, final String functionName,
            final Object... args) {
        final List<LDUID> targets = new ArrayList<LDUID>();
        if (ldus == null) {
            targets.add(lduService.getThisLDUId());
            targets.addAll(lduService.getPeerLDUConnectionInfo().keySet());
        } else {
            targets.addAll(ldus);
        }
        if (async) {
            asyncCalls.submit(() -> {
                for (LDUResult r : run(targets, functionName, args)) {
                    if (!r.isSucceeded()) {
                        logger.warn("{} failed on LDU {}: {}", functionName, r.getLDUId(), r.getErrMsg());
                    }
                }
            });
            return new LDUResults(0);
        }
        return run(targets, functionName, args);
    }

    private LDUResults run(List<LDUID> targets, String functionName, Object[] args) {
        LDUResults results = new LDUResults(targets.size());
        LDUID self = lduService.getThisLDUId();
        for (LDUID ldu : targets) {
            if (!ldu.equals(self)) {
                results.add(LDUResult.failure(ldu, "LDU " + ldu + " is not reachable from this node"));
                continue;
            }
            GemfireFunctionHandler.Reply reply = functionHandler.invoke(functionName, args);
            results.add(reply.isSucceeded() ? LDUResult.success(ldu, reply.getValue())
                    : LDUResult.failure(ldu, reply.getErrorMessage()));
        }
        return results;
    }
}
