/*
 * Runtime exception holding one symptom definition and a set of alert definitions; the set is kept
 * by reference as passed, and no message or cause is set.
 */
package com.vmware.statsplatform.persistence.exception;

import java.util.Set;

public class SymptomDefInUseException extends RuntimeException {
   private final String symptomDefinition;
   private final Set<String> alertDefinitions; // which are in use

   public SymptomDefInUseException(String symptomDefinition, Set<String> alertDefinitions) {
      super();
      this.symptomDefinition = symptomDefinition;
      this.alertDefinitions = alertDefinitions;
   }

   public String getSymptomDefinition() {
      return symptomDefinition;
   }

   public Set<String> getAlertDefinitions() {
      return alertDefinitions;
   }
}
