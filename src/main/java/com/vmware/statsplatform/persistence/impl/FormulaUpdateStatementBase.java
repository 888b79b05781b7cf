/*
 * Forms a base Callable that processes chosen resource kinds of one adapter kind in the describe
 * data store and reports the metric keys a subclass produces for each. call() fetches the adapter
 * kind, matches the requested resource-kind keys against its resource kinds, and hands each match
 * to processResourceKindAttributes. It then writes the adapter kind back with insertOrUpdate. The
 * requested key set is emptied during matching, and the caller's set is changed too, since the
 * reference is stored directly.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class FormulaUpdateStatementBase<T> implements Callable<Map<ResourceKindKey, Set<MetricKey>>> {

    final String adapterKindKey;
    /**
     * Requested resource-kind keys; call() removes each one as it is matched, emptying this set.
     */
    final Set<String> resourceKindKeys;
    final Map<ResourceKindKey, T> resKndKeys;
    final IAdapterKindDescribeDataService describeDataService;
    final String namespaceName;

    /**
     * @param adapterKindKey should not be null
     * @param resourceKindKeys should not be null or empty
     * @param namespaceName should not be null or empty
     */
    FormulaUpdateStatementBase(final String adapterKindKey,
                        final Set<String> resourceKindKeys,
                        final Map<ResourceKindKey, T> resKndKeys,
                        final String namespaceName) {
        super();
        // These asserts are checked only when assertions are enabled; the namespace check below
        // throws regardless.
        assert adapterKindKey != null;
        assert resourceKindKeys != null && !resourceKindKeys.isEmpty();
        assert resKndKeys != null;
        if(namespaceName == null || namespaceName.isEmpty()) {
            throw new IllegalArgumentException("namespace name should not be null or empty.");
        }

        this.adapterKindKey = adapterKindKey;
        this.resourceKindKeys = resourceKindKeys;
        this.resKndKeys = resKndKeys;
        this.namespaceName = namespaceName;
        // Looked up once from SpringService at construction, so this lookup must succeed before
        // any call().
        this.describeDataService = SpringService.
                getBean(SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class);
    }

    @Override
    public Map<ResourceKindKey, Set<MetricKey>> call() throws Exception {
        AdapterKind adapterKind = describeDataService.fetchAndLock(adapterKindKey, true);
        // A missing adapter kind aborts before any resource kind is processed or saved.
        if(adapterKind == null) {
            throw new RuntimeException("AdapterKind with key " + adapterKindKey + " is not found.");
        }

        LanguageNames languageNames = adapterKind.getLanguageNames("en", true);
        assert languageNames != null;

        final List<ResourceKind> resourceKinds = adapterKind.getResourceKinds();
        if(resourceKinds == null || resourceKinds.isEmpty()) {
            throw new RuntimeException("AdapterKind with key " + adapterKindKey +
                            " does not have resource kinds with keys = " + resourceKindKeys);
        }

        final List<ResourceKind> resKndsToProcess = new ArrayList<>(resourceKinds.size());
        // Each matched key is removed from the requested set, and the loop stops once that set is
        // empty; e.g. requested {VM, Host} against kinds [Host, Datastore, VM] picks Host, skips
        // Datastore, picks VM and stops.
        for(final Iterator<ResourceKind> resKndIterator = resourceKinds.iterator();
                                        resKndIterator.hasNext() && !resourceKindKeys.isEmpty();) {
            final ResourceKind resourceKind = resKndIterator.next();
            final String resKndKey = resourceKind.getKey();
            final boolean resKndWasRequested = resourceKindKeys.remove(resKndKey);
            if(resKndWasRequested) {
                resKndsToProcess.add(resourceKind);
            }
        }
        // Any key left over matched no resource kind of the adapter kind, so the whole call fails
        // before processing and nothing is saved.
        if(!resourceKindKeys.isEmpty()) {
            throw new RuntimeException("some resource kinds are missing for adapter kind = " + adapterKindKey +
                            ": resource kinds = " + resourceKindKeys);
        }

        final Map<ResourceKindKey, Set<MetricKey>> result = new HashMap<>();
        for(final ResourceKind resourceKind : resKndsToProcess) {
            final ResourceKindKey rkKey = new ResourceKindKey(adapterKindKey, resourceKind.getKey());
            final Set<MetricKey> metricKeys = processResourceKindAttributes(resourceKind, rkKey);
            // A null from the subclass means nothing to record for that kind: it is left out of
            // the result, but the adapter kind is still saved.
            if(metricKeys != null) {
                final Set<MetricKey> prev = result.put(rkKey, metricKeys);
                // Each requested key is matched at most once, so no earlier entry can exist for
                // rkKey.
                assert prev == null;
            }

        }

        // Saved once after all kinds are processed; an exception from
        // processResourceKindAttributes propagates and skips this save.
        describeDataService.insertOrUpdate(adapterKind);

        return result;
    }

    /**
     * Processes the attributes of one requested resource kind.
     *
     * @param src the resource kind to process
     * @param to the key of the resource kind
     * @return metric keys, or null if there are none to record
     */
    protected abstract Set<MetricKey> processResourceKindAttributes(final ResourceKind src,
                                                                  final ResourceKindKey to) throws Exception;
}
