/*
 * Gathers the string keys for resource dimensions (CPU, memory, disk, datastore, network) and
 * their sub-keys as shared constants, so other code can use one spelling for each.
 */
package com.vmware.statsplatform.persistence.policy;

/**
 * The constant used in the settings of all different objects, the dimension keys, etc
 *
 */
public class SettingConstant {
	public static final String CPU_DIMENSION_KEY = "cpu";
	public static final String CPU_ALLOCATION_DIMENSION_KEY = "cpu-allocation";
	
	public static final String MEMORY_DIMENSION_KEY = "mem";
	public static final String MEMORY_ALLOCATION_DIMENSION_KEY = "memory-allocation";
	/**
	 * "final static" and "static final" mean the same in Java, so the mixed order has no effect.
	 */
	public final static String MEMORY_CONSUMED_DIMENSION_KEY = "memory-consumed";
	/**
	 * Some values are bare words such as "guest", "host", "read" or "write", so the value alone
	 * does not show its group; refer to the constant name.
	 */
	public final static String MEMORY_GUEST_DIMENSION_KEY = "guest";
    public final static String MEMORY_HOST_DIMENSION_KEY = "host";
	
    public static final String DISK_SPACE_DIMENSION_KEY = "disk-space";
    public static final String DISK_SPACE_ALLOCATION_DIMENSION_KEY = "disk-space-allocation";
    
    public static final String DISK_IO_DIMENSION_KEY = "disk-io";
    
    public static final String DISK_DIMENSION_KEY = "disk";
    public static final String DATASTORE_DIMENSION_KEY = "datastore";
    public static final String DATASTORE_OIO_DIMENSION_KEY = "oio";
    /**
     * These two values use underscores while the dimension keys above use hyphens, so strings
     * built by hand must match each spelling exactly.
     */
    public static final String DATASTORE_NUMBER_READ_DIMENSION_KEY = "number_read";
    public static final String DATASTORE_NUMBER_WRITE_DIMENSION_KEY = "number_write";
    public static final String DATASTORE_READ_DIMENSION_KEY = "read";
    public static final String DATASTORE_WRITE_DIMENSION_KEY = "write";
    public static final String DATASTORE_SPACE_DIMENSION_KEY = "space";
    
    public static final String NETWORK_IO_DIMENSION_KEY = "network-io";
    public static final String NETWORK_DIMENSION_KEY = "net";
    public static final String NETWORK_TRANSMITTED_DIMENSION_KEY = "transmitted";
    public static final String NETWORK_RECEIVED_DIMENSION_KEY = "received";
}
