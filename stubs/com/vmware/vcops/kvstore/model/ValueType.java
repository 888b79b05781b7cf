// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

/**
 * Kind of value an item holds. Items of different value types under one key are separate items.
 */
public enum ValueType {
    STRING,
    BLOB
}
