package com.vmware.statsplatform.persistence;

import java.io.Serializable;
import java.util.Date;

/**
 * Describes one version of a versioned document: the id of the document it belongs to, the name
 * of the version and the time the version was created.
 *
 * @param <ID> the class of the document's primary key
 */
public class XdbVersionDescription<ID> implements Serializable {

   private static final long serialVersionUID = 2868014716520343357L;

   private ID baseObjectId;

   private String versionName;

   private Date createTime;

   public XdbVersionDescription() {
   }

   public void setBaseObjectId(ID baseObjectId) {
      this.baseObjectId = baseObjectId;
   }

   public void setVersionName(String versionName) {
      this.versionName = versionName;
   }

   public Date getCreateTime() {
      return createTime;
   }

   public void setCreateTime(Date createTime) {
      this.createTime = createTime;
   }

   @Override
   public String toString() {
      return "XdbVersionDescription [baseObjectId=" + baseObjectId + ", versionName=" + versionName
            + ", createTime=" + createTime + "]";
   }
}
