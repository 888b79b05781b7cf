/*
 * Holds one symptom's count and summed affect size for an alert; insertSymptomStats writes these
 * package-private fields into root_cause_symptom_stats.
 */
package com.vmware.statsplatform.persistence.rootcause;

public class RootCauseSymptomStats {
    final String symptomId;
    final int count;
    final double sum;

    public RootCauseSymptomStats(final String symptomId,
                                 final int count,
                                 final double sum) {
        this.symptomId = symptomId;
        this.count = count;
        this.sum = sum;
    }
}
