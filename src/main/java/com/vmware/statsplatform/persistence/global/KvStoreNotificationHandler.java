/*
 * Keeps a name-keyed registry of key-change listeners and fans change notifications out to them
 * across the federation. broadcastChanges matches the changed keys against each listener's
 * namespace and compiled regex filter. It then asks every LDU, this one included, to run
 * notifyLocalListeners with one key map per listener. notifyLocalListeners looks up each named
 * listener locally and delivers its keys on the executor, off the caller's thread. The LDU service
 * and executor must be set before use; a missing federation only logs a warning.
 */
package com.vmware.statsplatform.persistence.global;

import com.vmware.vcops.federation.LDUFederation;
import com.vmware.vcops.federation.LDUService;
import com.vmware.vcops.platform.common.LDUID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class KvStoreNotificationHandler implements KvStoreNotification, IChangeNotifier {
    private static final Logger logger = Logger.getLogger(KvStoreNotificationHandler.class);

    /**
     * Keyed by listener name. A second registration under an existing name is ignored, so the
     * first listener keeps the slot.
     */
    private Map<String, IGlobalPersistenceLisenter> listeners = Collections
            .synchronizedMap(new HashMap<String, IGlobalPersistenceLisenter>(5));

    /**
     * Holds one compiled filter per listener name, filled at registration so matching never
     * recompiles; listeners without a filter have no entry.
     */
    private Map<String, Pattern> patternCache = Collections.synchronizedMap(new HashMap<String, Pattern>());
    
    // for delivering callbacks to local listeners
    private ExecutorService localListenersExecutors;
    private LDUFederation federation;
    private LDUService lduService;

    /**
     * Register an listener. Adds the receiver in the set of listeners
     * 
     * @param listener
     */
    public void registerNotificationListener(IGlobalPersistenceLisenter listener) {
        // do not accept null listener or null listener name (used for keying)
        if (listener == null || listener.getName() == null) {
            return;
        }
        logger.info("Registering listener: " + listener.getName()
                + " with filter: " + listener.getFilter());
        if (!listeners.containsKey(listener.getName())) {
            // A malformed filter makes Pattern.compile throw PatternSyntaxException here, before
            // the listener is stored.
            if (listener.getFilter() != null) {
                // compile pattern for this listener to be used later for matching with key
                Pattern pat = Pattern.compile(listener.getFilter());
                patternCache.put(listener.getName(), pat);
            }
            listeners.put(listener.getName(), listener);
        }
    }

    public void removeNotificationListener(IGlobalPersistenceLisenter listener) {
        if (listener == null || listener.getName() == null) {
            return;
        }
        logger.info("Unregistering listener: " + listener.getName()
                + " with filter: " + listener.getFilter());
        // Removes the name from both maps so patternCache stays in step with listeners; an unknown
        // name changes nothing.
        listeners.remove(listener.getName());
        patternCache.remove(listener.getName());
    }

    @Override
    public void notifyLocalListeners(final Map<String, Map<String, IGlobalPersistenceLisenter.ChangeType>> keysForListeners) {
        if (keysForListeners == null || keysForListeners.isEmpty()) {
            logger.warn("No keys for listeners. This should not happen. The caller should not notify empty keys");
            return;
        }
        for (String listenerName : keysForListeners.keySet()) {
            final Map<String, IGlobalPersistenceLisenter.ChangeType> keys = keysForListeners.get(listenerName);
            if (keys == null || keys.isEmpty()) {
                continue;
            }
            // Names were matched on the broadcasting LDU, whose registrations may differ, so a
            // name absent here is only warned about and skipped.
            final IGlobalPersistenceLisenter lsr = listeners.get(listenerName);
            if (lsr == null) {
                logger.warn("No listener found with name: " + listenerName
                        + ", so could not notify the keys: " + Arrays.toString(keys.keySet().toArray()));
                continue;
            }
            // Each listener gets its own executor task. Throwables from change are caught and
            // logged, so one failing listener does not stop delivery to the others.
            localListenersExecutors.execute(new Runnable() {
                public void run() {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Notifying local listeners for change notification: "
                                    + Arrays.toString(keys.keySet().toArray()));
                        }
                            lsr.change(keys);
                    } catch (Throwable t) {
                        logger.error("listener " + lsr.getName() + " error:" , t);
                    }
                }
            });
        }
    }

    public void broadcastChanges(String namespace, Map<String, IGlobalPersistenceLisenter.ChangeType> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        // Without a federation nothing is delivered, not even locally, because local delivery also
        // goes through executeOnLDUs.
        if (federation == null) {
            logger.warn("Federation is null, so cannot notify keys: " + Arrays.toString(keys.keySet().toArray()));
            return;
        }
        // Builds the function name each target LDU runs: IChangeNotifier.notifyLocalListeners.
        String functionName = IChangeNotifier.class.getSimpleName() + ".notifyLocalListeners";
        //Find out keys and listeners for those keys
        Map<String, Map<String, IGlobalPersistenceLisenter.ChangeType>> keysForListeners = getKeysForListeners(namespace, keys);
        
        //if no one is listening, why notify/broadcast?
        if(keysForListeners.isEmpty())
        	return;
        
        try {
            // Any exception from executeOnLDUs is logged and not rethrown, so callers never see
            // broadcast failures.
            federation.executeOnLDUs(getOtherLDUs(), true, "KVSTORE_GROUP", functionName,
                    new Object[]{keysForListeners});
        } catch (Exception e) {
            logger.warn("Unable to broadcast change notifications for keys: "
                + Arrays.toString(keys.keySet().toArray()) + "in namespace: " + namespace, e);
        }
    }

    private Map<String, Map<String, IGlobalPersistenceLisenter.ChangeType>> getKeysForListeners(String namespace,
            Map<String, IGlobalPersistenceLisenter.ChangeType> keys) {
        if (keys == null || keys.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, IGlobalPersistenceLisenter.ChangeType>> ret = new HashMap<String, Map<String, IGlobalPersistenceLisenter.ChangeType>>();
        // Iterating a synchronizedMap's values requires holding its lock, which blocks register
        // and remove while keys are matched.
        synchronized (listeners) {
        for (String key : keys.keySet()) {
            for (IGlobalPersistenceLisenter lsr : listeners.values()) {
                // A namespace listener is skipped only when both namespaces are non-null and
                // differ ignoring case; a null on either side lets it through.
                if (lsr instanceof KvStoreNamespaceListener) {
                    KvStoreNamespaceListener kvLsr  = (KvStoreNamespaceListener) lsr;
                    if (namespace != null && kvLsr.getNamesapce() != null
                            && !namespace.equalsIgnoreCase(kvLsr.getNamesapce())) {
                        continue; // Notification is for a different namespace
                    }
                }
                if (lsr.getFilter() == null) {
                    if (!ret.containsKey(lsr.getName())) {
                        ret.put(lsr.getName(), new HashMap<String, IGlobalPersistenceLisenter.ChangeType>());
                    }
                    ret.get(lsr.getName()).put(key,keys.get(key));
                } else {
                    // The regex must match the whole key, e.g. foo.* matches foo1 but not xfoo. A
                    // deleteAllEntries key also reaches listeners whose sendMeDeleteAll returns
                    // true.
                    Pattern pat = patternCache.get(lsr.getName());
                    Matcher matcher = pat.matcher(key);
                    if (matcher.matches() || (lsr.sendMeDeleteAll() && key.equals("deleteAllEntries"))) {
                        if (!ret.containsKey(lsr.getName())) {
                            ret.put(lsr.getName(), new HashMap<String, IGlobalPersistenceLisenter.ChangeType>());
                        }
                        ret.get(lsr.getName()).put(key,keys.get(key));
                    }
                }
            }
        }
        }
        return ret;
    }
    
    /**
     * Returns all peer LDU ids plus this LDU's own id, so the broadcast also reaches local
     * listeners.
     */
    private Set<LDUID> getOtherLDUs() {
        Set<LDUID> all = new HashSet<LDUID>(lduService.getPeerLDUConnectionInfo().keySet());
        all.add(lduService.getThisLDUId());
        return all;
    }

    public void setFederation(LDUFederation federation) {
        this.federation = federation;
    }

    public void setLduService(LDUService lduService) {
        this.lduService = lduService;
    }

    /**
     * Must be set before notifyLocalListeners runs, since it is used there without a null check.
     */
    public void setLocalListenersExecutors(ExecutorService localListenersExecutors) {
        this.localListenersExecutors = localListenersExecutors;
    }
}
