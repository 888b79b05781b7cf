package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.vcops.platform.api.model.policy.Policy;

import java.util.List;

/**
 * Handles the complete update of the policies
 *
 */
public class PolicyDescriber {

   /**
    * Reserve a reference to the ex-adapter kind describe
    */
   private AdapterKind exAdapterKind = null;
   /**
    * Reserve a reference to the new-adapter kind describe
    */
   private AdapterKind newAdapterKind = null;

   public PolicyDescriber(AdapterKind exAdapterKind,
         AdapterKind newAdapterKind) {
      assert exAdapterKind != null && newAdapterKind != null;
      this.exAdapterKind = exAdapterKind;
      this.newAdapterKind = newAdapterKind;
   }

   /**
    * Policy and OOTB policies are both replaced by the new describe's values. A null in the new
    * describe clears the existing value.
    */
   public void updatePolicies() {
      if (newAdapterKind.getPolicy() == null) {
         exAdapterKind.setPolicy(null);
      }
      else {
         exAdapterKind.setPolicy(newAdapterKind.getPolicy());
      }
      List<Policy> ootbPolicies = newAdapterKind.getOotbPolicies();
      exAdapterKind.setOotbPolicies(ootbPolicies);
   }

}
