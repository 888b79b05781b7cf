package com.vmware.statsplatform.persistence.sharding;

/**
 * See {@link SyncIdentifiers}. An alert note carries no version, so the value holds nothing and
 * any two values compare equal: only the presence of a note's id is compared.
 */
public final class AlertNoteSyncIdentifiers implements SyncIdentifiers<AlertNoteSyncIdentifiers> {

    private static final long serialVersionUID = 1L;

    private static final AlertNoteSyncIdentifiers INSTANCE = new AlertNoteSyncIdentifiers();

    private AlertNoteSyncIdentifiers() {
    }

    public static AlertNoteSyncIdentifiers getInstance() {
        return INSTANCE;
    }

    public int compareTo(AlertNoteSyncIdentifiers other) {
        return 0;
    }
}
