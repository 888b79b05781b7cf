/*
 * Records a group path and the set of instance names under it, serialized by XStream as a
 * GroupPath element followed by one InstanceName element per name. Names can only be added; they
 * are kept in a case-insensitive sorted set.
 */
package com.vmware.statsplatform.persistence.globaldata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Maintains groupPath and mapping of instanced OwningGroups under it.
 */
@XStreamAlias("GroupInstanceInfo")
public class GroupInstanceInfo implements Serializable
{
   private static final long serialVersionUID = 482609036248758485L;

   @XStreamAlias("GroupPath")
   private String groupPath;
   
   @XStreamImplicit(itemFieldName="InstanceName")
   private Set<String> instanceNames;

   public GroupInstanceInfo(String groupPath)
   {
      // The path is checked here only; setGroupPath accepts null or empty values.
      if(groupPath == null || groupPath.isEmpty())
         throw new IllegalArgumentException("groupPath cannot be null or empty.");
      
      this.groupPath = groupPath;
   }
   
   public String getGroupPath()
   {
      return groupPath;
   }
   
   public void setGroupPath(String groupPath)
   {
      this.groupPath = groupPath;
   }
   
   /**
    * Returns null until a non-empty collection has been added, and otherwise the live set itself.
    */
   public Set<String> getInstanceNames()
   {
      return instanceNames;
   }
   
   public void addInstanceNames(Collection<String> instanceNames)
   {
      // A null or empty collection is ignored and does not create the set.
      if(instanceNames == null || instanceNames.isEmpty())
         return; 
      
      // The case-insensitive comparator makes "VM1" and "vm1" count as one entry, and keeps
      // iteration in sorted order.
      if(this.instanceNames == null)
         this.instanceNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      
      this.instanceNames.addAll(instanceNames); 
   }

}
