/*
 * Declares an empty public class with no fields or methods.
 */
package com.vmware.statsplatform.persistence.sqldb;

public class SQLDBReplicatorInfo {
}
