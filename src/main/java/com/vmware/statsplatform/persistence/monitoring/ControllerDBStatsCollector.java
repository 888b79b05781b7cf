/*
 * Reports the base collector's transaction, error and session-pool metrics under the
 * "ControllerXDB" key group, and logs each collection at info level before handing off to the base
 * class.
 */
package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerDBStatsCollector extends BasicDBStatsCollector  {
    
	private static final Logger logger = LoggerFactory.getLogger(ControllerDBStatsCollector.class);
    private boolean isMaster = true;


    private final String attributeGroup = "ControllerXDB";

    @Override
    protected String getMetricKeyGroup() {
        return attributeGroup;
    }

    @Override
    protected boolean includeDocumentCount() {
        // True only when central DB SQL mode reports itself disabled.
        return !PersistenceService.isCentralDBSqlEnabled();
    }

    @Override
    protected boolean includeDBData() {
        // isMaster starts true and nothing here changes it, so this returns true.
        return isMaster;
    }



    @Override
    public void addMetricData(SliceMetricData data) {
        logger.info("collectInternalMetricData called");

        super.addMetricData(data);

    }
}
