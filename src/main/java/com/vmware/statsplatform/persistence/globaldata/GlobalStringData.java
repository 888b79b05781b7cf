/*
 * Wraps a single string value together with its key, creation time, optional folder name and
 * expiry, for storage as global data. Its XStream mapping writes content as element text and the
 * other fields as attributes under the element name "StrDat". Equality and hashing depend only on
 * key and content.
 */
package com.vmware.statsplatform.persistence.globaldata;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;
import com.vmware.vcops.platform.api.KVStoreService;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias(GlobalStringData.XSTREAM_ALIAS)
@XStreamConverter(value = ToAttributedValueConverter.class, strings = {"content"})
public final class GlobalStringData extends AbstractGlobalData {

   public static final String XSTREAM_ALIAS = "StrDat";

   private static final XStream X_STREAM = XStreamUtil.getXStream(GlobalStringData.class);

   private String content;

   private String key;

   private String folderType;

   private long firstCreated;

   // Defaults to Long.MAX_VALUE whenever setExpires is not called.
   private long expires = Long.MAX_VALUE;

   // The data argument becomes content. A null folder leaves folderType null; otherwise its enum
   // constant name is stored.
   public GlobalStringData(String key, String data, long firstCreated,
         KVStoreService.Folder folder) {
      this.content = data;
      this.firstCreated = firstCreated;
      this.key = key;
      if(folder != null) {
         this.folderType = folder.name();
      }
   }

   public GlobalStringData() {
   }

   public String getContent() {
      return content;
   }

   public void setContent(String content) {
      this.content = content;
   }

   public long getFirstCreated() {
      return firstCreated;
   }

   public void setFirstCreated(long firstCreated) {
      this.firstCreated = firstCreated;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public long getExpires() {
      return expires;
   }

   public void setExpires(long expires) {
      this.expires = expires;
   }

   // The stored key is returned as-is, so an instance from the no-argument constructor returns
   // null until setKey is called.
   @Override
   public String getUniqueKey() {
      return key;
   }

   public String getFolderType() {
      return folderType;
   }

   public void setFolderType(String folderType) {
      this.folderType = folderType;
   }

   @Override
   public boolean equals(Object obj) {
      // Only key and content are compared. firstCreated, folderType and expires are ignored, and
      // null returns false.
      if (!(obj instanceof GlobalStringData)) {
         return false;
      }

      GlobalStringData that = (GlobalStringData) obj;
      return new EqualsBuilder().append(this.getKey(), that.getKey())
            .append(this.getContent(), that.getContent()).isEquals();
   }
   
   @Override
   public int hashCode() {
      // Uses the same two fields as equals, so equal objects hash alike.
      return new HashCodeBuilder().append(key).append(content).hashCode();
   }

   @Override
   public String toString() {
      // The key is labeled "uuid", and folderType and expires are not shown.
      return "GlobalStringData{" +
            "content='" + content + '\'' +
            ", firstCreated=" + firstCreated +
            ", uuid=" + key +
            '}';
   }
}
