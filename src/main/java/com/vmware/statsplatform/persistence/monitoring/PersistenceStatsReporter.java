package com.vmware.statsplatform.persistence.monitoring;

import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.dataobject.property.LduProperties;
import com.integrien.alive.common.util.CommonUtils;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.api.model.common.result.InternalMetricData;
import com.vmware.vcops.platform.api.model.common.result.PropertiesResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of statistics reporter (INTERNAL data) for the persistence service.
 * Registered collectors add their stats data to this reporter.
 */
public class PersistenceStatsReporter  implements ILDUEntity {
    static Logger logger = LoggerFactory.getLogger(PersistenceStatsReporter.class);
    /**
     * Collectors run in list order and all write into one shared slice. The setter keeps the given
     * list itself, not a copy.
     */
    private List<IPersistenceStatisticsCollector> statsCollectors = new ArrayList<IPersistenceStatisticsCollector>();
    
    public void setStatsCollectors(List<IPersistenceStatisticsCollector> statsCollectors){
        this.statsCollectors = statsCollectors;
    }
    @Override
    public InternalMetricData collectInternalMetricData() {
        if (logger.isDebugEnabled()) {
            logger.debug("collectInternalMetricData called");
        }
        InternalMetricData result = new InternalMetricData();
        //one slice for all metric groups
        //constructor parameters: resource name, resource kind, adapter kind
        SliceMetricData dbMetricData =
                new SliceMetricData(PlatformEnvironment.getPersistenceResourceName(),
                                    "vC-Ops-Persistence",
                                    "vCenter Operations Adapter");

        
        dbMetricData.getResourceKey().addIdentifier(new ResourceIdentifierConfig("NODEID", PlatformEnvironment.getProcessInstanceId(),true));
		InetAddress ipAddress = CommonUtils.getIpAddress();
		if (ipAddress != null) {
			// NODEHOST is added only when a local IP address is found, while NODEID is always
			// added.
			dbMetricData.getResourceKey().addIdentifier(new ResourceIdentifierConfig("NODEHOST", ipAddress.getHostAddress(),false));
		}
		
        //collect persistence-related metrics
        for(IPersistenceStatisticsCollector collector : statsCollectors){
            collector.addMetricData(dbMetricData);
        }
        
        result.addSliceMetricData(dbMetricData);
        return result;
    }
    /**
     * Persistence has no external monitoring that needs to be checked, so it is always "available".
     */
    public Boolean isAvailable() {
        // Always reports available.
        return Boolean.valueOf(true);
    }

    /**
     * Setting persistence properties is not supported.
     */
    public PlatformResult updateProperties(LduProperties inProperties) {
        // The given properties are ignored and an empty result is returned.
        return new PlatformResult();
    }
    /**
     * Getting persistence properties is not supported.
     */
    public PropertiesResult getProperties() {
        return new PropertiesResult();
    }
}
