/*
 * Holds the criteria for a resource-kind search in public fields that callers set directly, plus a
 * toString that lists them all for logging. Unless set, childDepth starts at 0 and
 * includeParentResourceKind at true. The superclass is Object, so the trailing super.toString()
 * adds the class name and hash code.
 */
package com.vmware.statsplatform.persistence.utility.resourcekind.search;

import com.integrien.alive.common.util.CommonConstants;

import java.util.Set;
import java.util.UUID;

public class ResourceKindsSearchQueryParam
{
   public String searchString;
   public Set<String> adapterKinds;
   public Set<String> resourceKinds;
   public String resourceKindName;
   public Set<CommonConstants.ResourceKindType> types;
   public Set<CommonConstants.ResourceKindSubtype> subtypes;
   public Boolean showTag;
   public UUID parentResource;
   public int childDepth;
   public Integer maxCount;
   public boolean includeParentResourceKind = true;
   
   @Override
   public String toString()
   {
      return "ResourceKindsSearchQueryParam{" +
            "adapterKinds=" + adapterKinds +
            ", childDepth=" + childDepth +
            ", maxCount=" + maxCount +
            ", parentResource=" + parentResource +
            ", resourceKindName=" + resourceKindName +
            ", resourceKinds=" + resourceKinds +
            ", searchString='" + searchString + '\'' +
            ", showTag=" + showTag +
            ", includeParentResourceKind=" + includeParentResourceKind +
            ", subtypes=" + subtypes +
            ", types=" + types +
            "} " + super.toString();
   }
}
