// Replacement of outside code (not served by any registry): written from this project's callers.
package com.gemstone.gnu.trove;

/**
 * Iterator over a {@link TIntHashSet}: trove4j's gnu.trove.TIntIterator.
 */
public class TIntIterator extends gnu.trove.TIntIterator {

    public TIntIterator(TIntHashSet set) {
        super(set);
    }
}
