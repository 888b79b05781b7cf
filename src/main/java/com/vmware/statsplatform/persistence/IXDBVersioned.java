package com.vmware.statsplatform.persistence;

import java.util.Date;

/**
 * This interface represents a versioned object, and provide method to access 
 * version details, like start date, end date, etc.
 * 
 *
 */
public interface IXDBVersioned {
   /**
    * A version is identified by its id and spans from its start date to its end date.
    */
   public String getVersionId();
   public void setVersionId(String versionId);
   
   public Date getStartDate();
   public void setStartDate(Date startDate);
   
   public Date getEndDate();
   public void setEndDate(Date endDate);
 }
