// Replacement of outside code (not served by any registry): written from this project's callers.
package com.gemstone.gnu.trove;

/**
 * A set of primitive ints: trove4j's gnu.trove.TIntHashSet.
 */
public class TIntHashSet extends gnu.trove.TIntHashSet {

    private static final long serialVersionUID = 1L;

    public TIntHashSet() {
        super();
    }

    public TIntHashSet(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public TIntIterator iterator() {
        return new TIntIterator(this);
    }
}
