/*
 * Defines a contract that produces a DefaultResourceIndex from sets of int ids to add and remove,
 * plus a holder that pairs old and new CachedResourceData so a change can be classified.
 */
package com.vmware.statsplatform.persistence.cache;

import com.gemstone.gnu.trove.TIntHashSet;

public interface IndexUpdateCommand {
    DefaultResourceIndex doUpdateIndex(TIntHashSet resourceAdds, TIntHashSet resourceRemoves);

    static final class CachedResourceChange {
        public final CachedResourceData oldData;
        public final CachedResourceData newData;

        public CachedResourceChange(CachedResourceData newData, CachedResourceData oldData) {
            this.newData = newData;
            this.oldData = oldData;
        }

        /**
         * At most one of these three checks is true: both non-null is an update, one null side is
         * an insert or a delete, and both null matches none.
         */
        public boolean isInsert() {
            return this.newData != null && this.oldData == null;
        }

        public boolean isUpdate() {
            return this.newData != null && this.oldData != null;
        }

        public boolean isDelete() {
            return this.newData == null && oldData != null;
        }
    }
}
