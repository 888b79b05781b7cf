package com.vmware.statsplatform.persistence.sharding;

import java.util.List;
import java.util.UUID;

/**
 * A wrapper for 3 result parameters:
 * <ul>
 * <li>cancelId - id used for canceling synched alarms;
 * <li>requestCancelId - id used for cancelling request;
 * <li>doubtfulDataIds - ids of the doubtful data.
 * </ul>
 *
 */
public class AdditionalProcessingResult {
   private final UUID cancelId;
   private final UUID requestCancelId;
   private final List<UUID> doubtfulDataIds;

   public AdditionalProcessingResult(final UUID cancelId,
         final UUID requestCancelId, final List<UUID> ids) {
      super();
      this.cancelId = cancelId;
      this.requestCancelId = requestCancelId;
      // The list is kept as passed, not copied, so later changes by the caller show through
      // getDoubtfulDataId; it may also be null.
      this.doubtfulDataIds = ids;
   }

   public UUID getCancelId() {
      return cancelId;
   }

   public UUID getRequestCancelId() {
      return requestCancelId;
   }

   public List<UUID> getDoubtfulDataId() {
      return doubtfulDataIds;
   }

}
