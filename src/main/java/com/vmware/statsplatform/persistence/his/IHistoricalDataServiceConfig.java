/*
 * Exposes a single switch, enableHistoricalViewMode, for configuring the historical data service.
 */
package com.vmware.statsplatform.persistence.his;

public interface IHistoricalDataServiceConfig {

    void enableHistoricalViewMode();

}
