package com.vmware.statsplatform.persistence.sharding;

import java.io.Serializable;

/**
 * A small class to pass info through sharding service to cancel an alarm.
 *
 */
public class AlarmCancelInfo implements Serializable {
   private static final long serialVersionUID = 7083920039771031122L;
   /** Resource id of the alarm to cancel. */
   public int resourceId;
   
   /** UUID of the alarm to cancel. */
   public String alarmUUID;
   
   /** Cancel info */
   public String info;
   
   /**
    * The constructor only assigns the public fields, so a null alarmUUID or info is stored without
    * any check.
    */
   public AlarmCancelInfo(final int resourceId, final String alarmUUID, final String info) {
      super();
      this.resourceId = resourceId;
      this.alarmUUID = alarmUUID;
      this.info = info;
   }
}
