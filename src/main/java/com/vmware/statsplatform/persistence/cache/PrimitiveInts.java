/*
 * Utilities for Trove int sets used as resource-id collections: a read-only wrapper, a boxed
 * java.util.Set view, intersection and union, and UUID views that resolve each id through a
 * ResourceCache. intersect and union return EMPTY_SET on their null or degenerate inputs and
 * return a fresh, compacted, modifiable set otherwise. The boxed and UUID-set views read the
 * passed set live, while asUuidList copies its ids once when it is built.
 */
package com.vmware.statsplatform.persistence.cache;

import com.gemstone.gnu.trove.TIntHashSet;
import com.gemstone.gnu.trove.TIntIterator;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.UnmodifiableIterator;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PrimitiveInts {

    /**
     * One shared, read-only instance; any caller that tries to add to an empty result taken from
     * here gets UnsupportedOperationException.
     */
    public static final TIntHashSet EMPTY_SET = unmodifiableSet(new TIntHashSet(0));
    /**
     * Sorts sets by ascending size; sizes are never negative, so the subtraction cannot overflow.
     */
    public static final Comparator<TIntHashSet> INT_SET_LEN_COMPARATOR = new Comparator<TIntHashSet>() {
        @Override
        public int compare(TIntHashSet o1, TIntHashSet o2) {
            //We don't check for nulls cause we don't ever expect one
            return o1.size() - o2.size();
        }
    };

    /**
     * Read methods forward to the wrapped set, so later changes to that set show through this
     * view. Mutators, including the protected insertionIndex and removeAt hooks, throw, and the
     * capacity and compaction methods do nothing.
     */
    public static class UnmodifiableTIntHashSet extends TIntHashSet implements Serializable {
        private final TIntHashSet intHashSet;

        private UnmodifiableTIntHashSet(TIntHashSet intHashSet) {
            this.intHashSet = intHashSet;
        }

        @Override
        public int size() {
            return intHashSet.size();
        }

        @Override
        public boolean isEmpty() {
            return intHashSet.isEmpty();
        }

        @Override
        public boolean contains(int val) {
            return intHashSet.contains(val);
        }

        @Override
        public int[] toArray() {
            return intHashSet.toArray();
        }

        public boolean remove(int val) {
            throw new UnsupportedOperationException("cannot modify set");
        }

        public boolean removeAll(int[] array) {
            throw new UnsupportedOperationException("cannot modify set");
        }

        public boolean add(int val) {
            throw new UnsupportedOperationException("cannot modify set");
        }

        public boolean addAll(int[] array) {
            throw new UnsupportedOperationException("cannot modify set");
        }

        public void clear() {
            throw new UnsupportedOperationException("cannot modify set");
        }

        protected int insertionIndex(int val) {
            throw new UnsupportedOperationException("cannot modify set");
        }

        protected void removeAt(int index) {
            throw new UnsupportedOperationException("cannot modify set");
        }

        public void ensureCapacity(int desiredCapacity) {
            //NOP!
        }

        public void conditionalCompact() {
            //NOP!
        }

        @Override
        public void compact() {
            //NOP
        }

        @Override
        public TIntIterator iterator() {
            // The iterator walks the wrapped set and rejects remove, so iteration cannot change
            // the set either.
            return new TIntIterator(intHashSet) {
                @Override
                public void remove() {
                    throw new UnsupportedOperationException("cannot modify set");
                }
            };
        }
    } //end UnmodifiableTIntHashSet


    /**
     * A live view: reads and writes go straight to underlyingIntSet, and every Integer is unboxed
     * on the way in.
     */
    public static class BoxedIntSet extends AbstractSet<Integer> implements Serializable {

        final TIntHashSet underlyingIntSet;

        private BoxedIntSet(TIntHashSet underlyingIntSet) {
            this.underlyingIntSet = underlyingIntSet;
        }

        @Override
        public Iterator<Integer> iterator() {
            return new Iterator<Integer>() {
                final TIntIterator iter = underlyingIntSet.iterator();

                @Override
                public boolean hasNext() {
                    return this.iter.hasNext();
                }

                @Override
                public Integer next() {
                    return iter.next();
                }

                @Override
                public void remove() {
                    iter.remove();
                }
            };
        }

        @Override
        public boolean add(Integer integer) {
            // Unboxing a null Integer throws NullPointerException here; the same holds for null
            // elements passed to addAll.
            return underlyingIntSet.add(integer);
        }

        @Override
        public boolean addAll(Collection<? extends Integer> c) {
            int[] vals = toArray(c);
            return underlyingIntSet.addAll(vals);
        }

        /**
         * The array is sized from c.size() before iterating, so c must not change while this runs.
         */
        private int[] toArray(Collection<? extends Integer> c) {
            Preconditions.checkNotNull(c);
            int[] vals = new int[c.size()];
            int counter = 0;
            for (Integer value : c) {
                vals[counter++] = value;
            }
            return vals;
        }

        @Override
        public boolean contains(Object o) {
            // Anything other than an Integer, including null, can never be a member, so the method
            // answers false without touching the set.
            if (!(o instanceof Integer)) return false;

            return underlyingIntSet.contains(((Integer) o).intValue());
        }

        @Override
        public boolean remove(Object o) {
            if (!(o instanceof Integer)) return false;

            return underlyingIntSet.remove(((Integer) o).intValue());
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            Preconditions.checkNotNull(c);
            boolean changed = false;
            // Non-Integer elements are skipped; changed becomes true if at least one removal hit.
            for (Object item : c) {
                if (item instanceof Integer) {
                    changed |= underlyingIntSet.remove(((Integer) item).intValue());
                }
            }
            return changed;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            Preconditions.checkNotNull(c);
            for (Object item : c) {
                if (!this.contains(item)) return false;
            }
            return true;
        }

        @Override
        public void clear() {
            underlyingIntSet.clear();
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            Preconditions.checkNotNull(c);
            // Collections2.filter keeps only Integer elements, which is why the double cast to
            // Collection<Integer> compiles and unboxes without a ClassCastException; the set then
            // keeps only values found among those Integers.
            int[] value = toArray((Collection<Integer>) (Collection<?>) Collections2.filter(c, Predicates.instanceOf(Integer.class)));
            return underlyingIntSet.retainAll(value);
        }

        @Override
        public int size() {
            return underlyingIntSet.size();
        }

        /**
         * Returns the live backing set, not a copy.
         */
        public TIntHashSet getUnderlyingIntSet() {
            return underlyingIntSet;
        }
    }


    public static UnmodifiableTIntHashSet unmodifiableSet(TIntHashSet set) {
        return new UnmodifiableTIntHashSet(set);
    }

    public static Set<Integer> asBoxedSet(TIntHashSet tIntHashSet) {
        return new BoxedIntSet(tIntHashSet);
    }

    public static boolean isEmpty(TIntHashSet set) {
        return (set == null || set.size() == 0);
    }

    /**
     * Predicate testing for an empty int set.
     * It tests for null or 0 size
     */
    private static final Predicate<TIntHashSet> IS_EMPTY_PREDICATE = new Predicate<TIntHashSet>() {
        @Override
        public boolean apply(TIntHashSet input) {
            return (input == null || input.size() == 0);
        }
    };

    /**
     * Returns EMPTY_SET for a null list, for fewer than two sets (so a single set gives an empty
     * result, not itself), or when any member is null or empty.
     */
    public static TIntHashSet intersect(List<? extends TIntHashSet> sets) {
        if (sets == null || sets.size() < 2 ||
                Iterables.any(sets, IS_EMPTY_PREDICATE)) {
            return EMPTY_SET;
        }

        //Pick the smallest set
        //Cause it will definitely intersect at most all of its values
        TIntHashSet smallest = sets.get(0);
        // Strict less-than keeps the earliest set among those of equal smallest size. Every value
        // in the result must appear in this set, so iterating it does the fewest probes.
        for (int i = 0; i < sets.size(); i++) {
            TIntHashSet current = sets.get(i);
            if (current.size() < smallest.size()) {
                smallest = current;
            }
        }
        //SKIP the smallest set, and query the rest to see if we can add values from
        //the smallest
        final TIntHashSet[] others = new TIntHashSet[sets.size() - 1];
        int i = 0;
        boolean skipped = false;
        // Only the first entry identical to smallest is skipped, so others holds exactly
        // sets.size() - 1 entries; if the same set object appears twice, the second copy is still
        // probed.
        for (TIntHashSet set : sets) {
            if (!skipped && set == smallest) {
                skipped = true;
                continue;
            }
            others[i++] = set;
        }

        TIntHashSet result = new TIntHashSet(smallest.size());
        TIntIterator iter = smallest.iterator();
        // Example: for {1,2,3}, {2,3} and {3,4}, smallest is {2,3}; value 2 is missing from {3,4}
        // so the probe stops, while 3 is in every other set, giving {3}.
        while (iter.hasNext()) {
            int nxt = iter.next();
            boolean canAdd = true;
            for (TIntHashSet set : others) {
                // The assignment records the last probe's result, and break stops at the first set
                // lacking the value.
                if (!(canAdd = set.contains(nxt))) break;
            }
            if (canAdd) {
                result.add(nxt);
            }
        }

        // Trims the table, which was sized for the smallest set, down to what the result holds.
        result.compact();
        return result;
    }

    public static TIntHashSet union(Iterable<? extends TIntHashSet> sets) {
        // A null iterable gives the shared EMPTY_SET; otherwise the result is a new modifiable
        // set, empty if no non-null sets are present.
        if (sets == null) return EMPTY_SET;

        TIntHashSet result = new TIntHashSet();
        // Null entries are skipped; each non-null set is copied in through toArray, and duplicate
        // values collapse.
        for (TIntHashSet item : Iterables.filter(sets, Predicates.notNull())) {
            result.addAll(item.toArray());
        }
        result.compact();
        return result;

    }

    /**
     * @param set
     *          underlying int set to view as a UUID set
     * @param cache
     *          used to look up the UUID for each int id
     * @return an unmodifiable jdk set view mapping the int ids of the
     *         underlying set to UUIDs
     */
    public static Set<UUID> asUuidSet(final TIntHashSet set, final ResourceCache cache) {
        // AbstractSet supplies contains by walking the iterator, so each membership test resolves
        // ids one by one through the cache. The view adds no mutators, and UnmodifiableIterator
        // rejects remove.
        return new AbstractSet<UUID>() {
            @Override
            public UnmodifiableIterator<UUID> iterator() {
                return new UnmodifiableIterator<UUID>() {
                    final TIntIterator iter = set.iterator();
                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public UUID next() {
                        // The id is boxed here and passed to the cache lookup on every call;
                        // nothing is memoized.
                        Integer value = iter.next();
                        return cache.getUUIDFromResourceIntId(value, false);
                    }
                };
            }

            @Override
            public int size() {
                // Reports the live id count, which can change if the underlying set changes.
                return set.size();
            }
        };

    }

    /**
     *
     * @param set
     *          underlying int set to view as a UUID list; its values are
     *          copied when the list is created
     * @param cache
     *          used to look up the UUID for each int id
     * @return an unmodifiable jdk list mapping the copied int ids to UUIDs
     */
    public static List<UUID> asUuidList(final TIntHashSet set, final ResourceCache cache) {
        // Copying here fixes the list's size and order, in the set's iteration order at creation
        // time; later changes to set are not seen.
        final int[] values = set.toArray();
        return new AbstractList<UUID>() {
            @Override
            public UUID get(int index) {
                // Each get resolves the UUID again; an index outside 0..size-1 throws
                // ArrayIndexOutOfBoundsException from the array.
                return cache.getUUIDFromResourceIntId(values[index], false);
            }

            @Override
            public int size() {
                return values.length;
            }
        };

    }

    /**
     * Returns the live UUID set view, so it follows changes to set like asUuidSet does.
     */
    public static Iterable<UUID> asIterable(TIntHashSet set, ResourceCache cache) {
        return asUuidSet(set, cache);
    }
}
