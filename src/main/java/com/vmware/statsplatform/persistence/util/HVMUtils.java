/*
 * Holds one process-wide mutable historic-view-mode flag, initially false.
 */
package com.vmware.statsplatform.persistence.util;

public class HVMUtils {
    public static boolean isHistoricViewModeEnabled = false;
}
