/*
 * Holds one HA configuration read from XML under the HAConfig alias: a key, three metric keys and
 * a list of provider resource kinds. Equality and hashing use only the key and ignore its case, so
 * two configurations with keys "ha" and "HA" count as the same entry in sets and maps regardless
 * of their metric keys.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("HAConfig")
public class HAConfig implements Serializable {
   private static final long serialVersionUID = -5294508577282667871L;
   
   @XStreamAlias("Key")
   private String key = null;  
   
   @XStreamAlias("BufferPercentMetricKey")
   private String bufferPercentMetricKey;
   
   @XStreamAlias("ResourceCountMetricKey")
   private String resourceCountMetricKey;
   
   @XStreamAlias("IsDedicatedResourceMetricKey")
   private String isDedicatedResourceMetricKey;
   
   /**
    * Each HAProvider element becomes one list entry with no wrapping element; list order follows
    * document order.
    */
   @XStreamImplicit(itemFieldName="HAProvider")
   private List<ResourceKindKey> haProvider;
   
   public String getKey() {
      return key;
   }
   
   public void setKey(String key) {
      this.key = key;
   }
   
   public String getBufferPercentMetricKey() {
      return bufferPercentMetricKey;
   }
   
   public void setBufferPercentMetricKey(String bufferPercentMetricKey) {
      this.bufferPercentMetricKey = bufferPercentMetricKey;
   }
   
   public String getResourceCountMetricKey() {
      return resourceCountMetricKey;
   }
   
   public void setResourceCountMetricKey(String resourceCountMetricKey) {
      this.resourceCountMetricKey = resourceCountMetricKey;
   }
   
   public String getIsDedicatedResourceMetricKey() {
      return isDedicatedResourceMetricKey;
   }
   
   public void setIsDedicatedResourceMetricKey(String isDedicatedResourceMetricKey) {
      this.isDedicatedResourceMetricKey = isDedicatedResourceMetricKey;
   }
   
   public List<ResourceKindKey> getHAProvider() {
      return haProvider;
   }
   
   public void setHAProvider(List<ResourceKindKey> haProvider) {
      this.haProvider = haProvider;
   }
   
   @Override
   public int hashCode() {
      // Lowercasing keeps the hash consistent with the case-insensitive equals below; a null key
      // hashes to 0.
      return (key != null) ? key.toLowerCase().hashCode() : 0;
   }
   
   @Override
   public boolean equals(Object obj) {
      // Identity short-circuits first, so an object with a null key still equals itself but never
      // equals another instance.
      boolean result = (this == obj);
      if (!result && (obj instanceof HAConfig)) {
         HAConfig other = (HAConfig)obj;
         result = ((key != null) && key.equalsIgnoreCase(other.key));
      }
      return result;
   }

}
