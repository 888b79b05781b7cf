package com.vmware.statsplatform.persistence.symptomdefinition;

import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;

/**
 * A change represents the change to a symptom definition (a creation, update or a deletion). Check
 * {@linkplain IGlobalPersistenceLisenter.ChangeType} for a list of different operations.
 * 
 */
public class DefinitionChange {

    private final String symptomId;

    private final IGlobalPersistenceLisenter.ChangeType operation;

    /**
     * @param sym
     *            Changed symptom id
     * @param op
     *            Type of change.
     */
    public DefinitionChange(final String sym, final IGlobalPersistenceLisenter.ChangeType op) {
        // A change must carry a non-empty symptom id and an operation. A null or empty id, or a
        // null operation, throws IllegalArgumentException, so neither getter ever returns null.
        if(sym == null || sym.isEmpty() || op == null) {
            throw new IllegalArgumentException();
        }
        symptomId = sym;
        operation = op;
    }

    /**
     * @return Symptom id
     */
    public String getSymptomId() {
        return symptomId;
    }

    /**
     * @return Type of change
     */
    public IGlobalPersistenceLisenter.ChangeType getOperation() {
        return operation;
    }

}
