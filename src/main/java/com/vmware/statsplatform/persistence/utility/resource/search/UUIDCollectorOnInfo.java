/*
 * Collects resource UUIDs by delegating a resource-information query to the resource data service.
 * The query gets the match string, a string condition operator and a positive-or-negated flag, all
 * fixed at construction.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition;

import java.util.Set;

public class UUIDCollectorOnInfo extends AbstractResourceSearchUUIDCollector {
   private final StringValueCondition.StringConditionOperator operator;
   private final boolean isPositiveCheck;

   public UUIDCollectorOnInfo(String matchString, StringValueCondition.StringConditionOperator operator, boolean isPositiveCheck) {
      super(matchString);
      // This check runs only when assertions are enabled; otherwise a null operator is stored and
      // reaches the query unchanged.
      assert operator != null;
      this.operator = operator;
      this.isPositiveCheck = isPositiveCheck;
   }

   @Override
   public Set<String> getUUIDSet() {
      IResourceDataService resourceDataService = SpringService.getBean(
         SpringService.Beans.DataService.RESOURCE,
         IResourceDataService.class);
      return resourceDataService.queryResourcesByInformation(matchString, operator, isPositiveCheck);
   }
}
