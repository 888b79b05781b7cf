package com.vmware.statsplatform.persistence.xdb;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable record of one slice: its gemfire name, host name, connector string, status and a
 * creation timestamp. Apart from the timestamp, every field has a setter. The timestamp is final
 * and has no setter.
 */
public class XDBSliceInfo implements Serializable
{
   
   private static final Logger logger = LoggerFactory.getLogger(XDBSliceInfo.class);

   /**
    * A fixed value, so serialized instances stay readable as long as it is left unchanged.
    */
   private static final long serialVersionUID = 6526472294622776159L;

   /**
    * Status values stored in `status`; the field's INITIALIZED default is always overwritten by
    * the constructor.
    */
   public static int INITIALIZING = 0;
   public static int INITIALIZED = 1;
   
   String gemfireName;
   String hostName;
   String xhiveConnectorString;
   int    status = INITIALIZED;
   private final Long timestamp;
   
   public XDBSliceInfo(String gemfireName, String hostName, String xhiveConnectorString, int status, long timestamp)
   {
      // The guard skips building the long message string unless debug logging is enabled.
      if(logger.isDebugEnabled()) {
         logger.debug("XDBSliceInfo settings. gemfireName:" + gemfireName + ", hostName:" + hostName + ", xhiveConnectorString:" + xhiveConnectorString + ", status:" + status + ", timestamp:" + timestamp);
      }
      this.gemfireName = gemfireName;
      this.hostName = hostName;
      this.xhiveConnectorString = xhiveConnectorString;
      this.status = status;
      // The primitive long is boxed into the final Long, so getTimestamp never returns null for
      // objects built here.
      this.timestamp = timestamp;
   }
   
   public String getGemfireName()
   {
      return gemfireName;
   }
   public void setGemfireName(String gemfireName)
   {
      this.gemfireName = gemfireName;
   }
   public String getHostName()
   {
      return hostName;
   }
   public void setHostName(String hostName)
   {
      this.hostName = hostName;
   }
   public String getXhiveConnectorString()
   {
      return xhiveConnectorString;
   }
   public void setXhiveConnectorString(String xhiveConnectorString)
   {
      this.xhiveConnectorString = xhiveConnectorString;
   }
   public int getStatus()
   {
      return status;
   }
   public void setStatus(int status)
   {
      this.status = status;
   }
   public Long getTimestamp()
   {
      return this.timestamp;
   }
}
