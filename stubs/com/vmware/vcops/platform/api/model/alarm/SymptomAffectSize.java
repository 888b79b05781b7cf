// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm;

import java.io.Serializable;

/**
 * For one symptom: how often it was a root cause (count) and the sum of its affect sizes.
 */
public class SymptomAffectSize implements Serializable {

    private static final long serialVersionUID = 1L;

    private String symptomId;

    private int count;

    private double sum;

    public SymptomAffectSize() {
    }

    public SymptomAffectSize(String symptomId, int count, double sum) {
        this.symptomId = symptomId;
        this.count = count;
        this.sum = sum;
    }

    public String getSymptomId() {
        return symptomId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    @Override
    public String toString() {
        return "SymptomAffectSize[symptomId=" + symptomId + ", count=" + count + ", sum=" + sum + "]";
    }
}
