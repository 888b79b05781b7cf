/*
 * Holds an immutable lookup request: an adapter kind key, a resource kind key and an ordered list
 * of element name/datatype pairs. One constructor takes the elements directly and stores that list
 * without copying, so later caller changes show through. The other derives one element per
 * MetricKey node, reading the datatype from a configtype= token in the node's instance name.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.adapter3.MetricKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

public class QueryRequest {
   private final String adapterKindKey;
   private final String resourceKindKey;
   private final List<Elem> elemCollection;

   /**
    * name is required, while datatype may be null.
    */
   public static class Elem {
      private final String name;
      private final String datatype;

      public Elem(String name, String datatype) {
         Validate.notNull(name, "name");
         this.name = name;
         this.datatype = datatype;
      }

      public Elem(String name) {
         Validate.notNull(name, "name");
         this.name = name;
         this.datatype = null;
      }

      public String getName() {
         return name;
      }

      public String getDatatype() {
         return datatype;
      }
   }

   /**
    * notEmpty rejects both null and empty keys. An empty element list is accepted here, unlike the
    * MetricKey constructor.
    */
   public QueryRequest(String adapterKindKey, String resourceKindKey, List<Elem> elemCollection) {
      Validate.notEmpty(adapterKindKey, "adapterKindKey");
      Validate.notEmpty(resourceKindKey, "resourceKindKey");
      Validate.notNull(elemCollection, "elemCollection");
      this.adapterKindKey = adapterKindKey;
      this.resourceKindKey = resourceKindKey;
      this.elemCollection = elemCollection;
   }

   public QueryRequest(String adapterKindKey, String resourceKindKey, MetricKey metricKey) {
      Validate.notEmpty(adapterKindKey, "adapterKindKey");
      Validate.notEmpty(resourceKindKey, "resourceKindKey");
      Validate.notNull(metricKey, "metricKey");
      this.adapterKindKey = adapterKindKey;
      this.resourceKindKey = resourceKindKey;
      MetricKey.NodeList nodeList = metricKey.getNodes();
      Validate.notNull(nodeList, "nodeList");
      // A metric key with no nodes is rejected, so this constructor always yields at least one
      // element.
      Validate.isTrue(nodeList.size() > 0, "nodeList must have at least 1 item - " + nodeList.size());
      this.elemCollection = new ArrayList<Elem>();
      for (int nodeCnt = 0; nodeCnt < nodeList.size(); nodeCnt++) {
         final MetricKey.Node node = nodeList.get(nodeCnt);
         String datatype = calcDatatype(node.instName);
         this.elemCollection.add(new Elem(node.name, datatype));
      }
   }

   public String getResourceKindKey() {
      return resourceKindKey;
   }

   public String getAdapterKindKey() {
      return adapterKindKey;
   }

   /**
    * Returns a read-only view over the stored list, not a copy.
    */
   public List<Elem> getElemCollection() {
      return Collections.unmodifiableList(this.elemCollection);
   }

   /**
    * Example: "a=1,configtype=disk" yields "disk". If several tokens match, the last wins; with no
    * match or a null name the result is null. Tokens are not trimmed, so " configtype=disk" does
    * not match.
    */
   private static String calcDatatype(String instName) {
      String rc = null;
      if (instName != null) {
         for (String instTok : instName.split(",")) {
            if (instTok.startsWith("configtype=")) {
               rc = instTok.replace("configtype=", "");
            }
         }
      }
      return rc;
   }
}
