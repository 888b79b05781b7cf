/*
 * Receives lifecycle callbacks from the Tanuki service wrapper for the Cassandra process and does
 * nothing beyond logging. start does no work, stop hands the wrapper's exit code straight back,
 * and controlEvent logs each console or system event without acting on it.
 */
package com.vmware.statsplatform.persistence.cassandra;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class CassandraWrapper implements WrapperListener {

  private static final Logger logger = LoggerFactory.getLogger(CassandraWrapper
                                                                   .class);

  /**
   * A null return tells the wrapper that startup succeeded.
   */
  public Integer start(String[] args) {
    return null;
  }

  /**
   * Returns the code unchanged, so the process exits with the code the wrapper requested.
   */
  public int stop(int exitCode) {
    logger.info("Stopping Cassandra");

    return exitCode;
  }

  public void controlEvent(int event) {
    switch (event) {
      case WrapperManager.WRAPPER_CTRL_C_EVENT :
        logger
            .info("CassandraWrapper received WrapperManager event: WRAPPER_CTRL_C_EVENT");
        break;
      case WrapperManager.WRAPPER_CTRL_CLOSE_EVENT :
        logger
            .info("CassandraWrapper received WrapperManager event: WRAPPER_CTRL_CLOSE_EVENT");
        break;
      case WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT :
        logger
            .info("CassandraWrapper received WrapperManager event: WRAPPER_CTRL_LOGOFF_EVENT");
        break;
      case WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT :
        logger
            .info("CassandraWrapper received WrapperManager event: WRAPPER_CTRL_SHUTDOWN_EVENT");
        break;
      // Unknown events are logged by their raw numeric code.
      default :
        logger
            .info("CassandraWrapper received WrapperManager event: " + event);
        // Ignore
        break;
    }
  }
}
