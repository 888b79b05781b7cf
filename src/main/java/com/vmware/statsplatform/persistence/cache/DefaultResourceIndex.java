/*
 * Keeps internal resource ids in a primitive int set and answers membership, size and set
 * combination. intersect and union each fill a fresh set and wrap it, so neither this index nor
 * the indexes passed in are changed by them.
 */
package com.vmware.statsplatform.persistence.cache;

import com.gemstone.gnu.trove.TIntHashSet;
import com.gemstone.gnu.trove.TIntIterator;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link ResourceIndex} kept in a primitive int set. intersect and union build new indexes and
 * leave this one as it is.
 */
public class DefaultResourceIndex implements ResourceIndex, Serializable {
    private static final long serialVersionUID = 1L;

    private final TIntHashSet values;

    /**
     * The set is held, not copied; a null set gives an empty index.
     */
    public DefaultResourceIndex(TIntHashSet values) {
        this.values = values == null ? new TIntHashSet() : values;
    }

    @Override
    public boolean contains(int internalId) {
        return values.contains(internalId);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public PrimitiveInts.UnmodifiableTIntHashSet getValues() {
        return PrimitiveInts.unmodifiableSet(values);
    }

    @Override
    public ResourceIndex intersect(List<ResourceIndex> idxList) {
        TIntHashSet result = new TIntHashSet();
        TIntIterator it = values.iterator();
        while (it.hasNext()) {
            int id = it.next();
            boolean inAll = true;
            // A null list keeps every id, so the result is a copy of this index; a null entry in
            // the list empties it, e.g. ids {1,2} intersected with [idxA, null] give an empty
            // index.
            if (idxList != null) {
                for (ResourceIndex idx : idxList) {
                    if (idx == null || !idx.contains(id)) {
                        inAll = false;
                        break;
                    }
                }
            }
            if (inAll) {
                result.add(id);
            }
        }
        // Only ids of this index are tested, so the result is never larger than this index.
        return new DefaultResourceIndex(result);
    }

    @Override
    public ResourceIndex union(List<ResourceIndex> idxList) {
        TIntHashSet result = new TIntHashSet();
        // Starts from a copy of this index's ids; null entries in the list are skipped, so a union
        // with [null] is just a copy.
        result.addAll(values.toArray());
        if (idxList != null) {
            for (ResourceIndex idx : idxList) {
                if (idx == null) {
                    continue;
                }
                // Each other index is read through its boxed Integer iterator and unboxed on add;
                // duplicates collapse in the set.
                for (Integer id : idx) {
                    result.add(id);
                }
            }
        }
        return new DefaultResourceIndex(result);
    }

    @Override
    public Iterator<Integer> iterator() {
        return PrimitiveInts.asBoxedSet(values).iterator();
    }

    @Override
    public String toString() {
        return "DefaultResourceIndex[size=" + values.size() + "]";
    }
}
