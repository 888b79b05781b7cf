package com.vmware.statsplatform.persistence.symptomdefinition;

/**
 * Observer that will be notified of definition changes.
 * 
 */
public interface DefinitionChangeObserver {

    /**
     * Notification for symptom definition changes.
     * 
     * @param change
     *            Definition change to observe
     */
    public void update(final DefinitionChange change);

}
