// Replacement of outside code (not served by any registry): written from this project's callers.
package com.gemstone.gnu.trove;

/**
 * A map from primitive ints to objects: trove4j's gnu.trove.TIntObjectHashMap.
 */
public class TIntObjectHashMap<V> extends gnu.trove.TIntObjectHashMap<V> {

    private static final long serialVersionUID = 1L;

    public TIntObjectHashMap() {
        super();
    }

    public TIntObjectHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
