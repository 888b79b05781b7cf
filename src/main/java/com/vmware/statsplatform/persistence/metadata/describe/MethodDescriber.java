/*
 * Replaces the existing adapter kind's method list wholesale with the new describe's list. There
 * is no per-method merge, so methods absent from the new describe disappear.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the complete update of the methods metadata
 */
public class MethodDescriber {

   static Logger logger = LoggerFactory.getLogger(MethodDescriber.class);
   private final AdapterKind exAdapterDescribe;
   private final AdapterKind newAdapterDescribe;

   public MethodDescriber(AdapterKind exAdapterDescribe, AdapterKind newAdapterDescribe) {
      assert exAdapterDescribe != null && newAdapterDescribe != null;
      // Null method lists on either side become empty lists at construction. As a result,
      // updateMethods hands over an empty list rather than null when the new describe declares no
      // methods.
      if (exAdapterDescribe.getMethods() == null) {
         exAdapterDescribe.setMethods(new ArrayList<>());
      }
      this.exAdapterDescribe = exAdapterDescribe;
      if (newAdapterDescribe.getMethods() == null) {
         newAdapterDescribe.setMethods(new ArrayList<>());
      }
      this.newAdapterDescribe = newAdapterDescribe;
   }

   /**
    * Update methods completely
    */
   public void updateMethods() {
      exAdapterDescribe.setMethods(newAdapterDescribe.getMethods());
   }
}
