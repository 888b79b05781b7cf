package com.vmware.statsplatform.persistence;

/**
 * TransactionAttribute - an enum that describes the type of a transaction
 * 
 */
public enum TransactionAttribute {
    /**
     * READ_WRITE - txn will read and write and must create its own connection
     * and commit the txn
     */
    READ_WRITE,

    /**
     * READONLY_PREFERRED - txn will only read and should use connections in the
     * context when present, otherwise create and commit a connection
     */
    READONLY_PREFERRED,

    /**
     * READONLY_REQUIRED - txn will only read and should use connections in the
     * context and must fail if none are present
     */
    READONLY_REQUIRED,

    /**
     * SERIALIZABLE - All writes should be surrouned by Serializable
     * transactions.
     */
    SERIALIZABLE,
    
    /**
     * This value only labels the transaction; any isolation effect depends on the code that checks
     * for it.
     */
    READ_COMMITTED,
}
