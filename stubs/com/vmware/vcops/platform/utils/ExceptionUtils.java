// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.utils;

/**
 * Exception helpers: those of commons-lang (getMessage, getStackTrace, getFullStackTrace...).
 */
public class ExceptionUtils extends org.apache.commons.lang.exception.ExceptionUtils {
}
