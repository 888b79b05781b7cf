/*
 * Repairs a set of database integrity issues when run, usually on its own thread. It fetches the
 * resource data service from Spring and hands it each category of issue in turn: dangling
 * relations, then duplicate resource documents, then dangling AIs. Any category that is null or
 * empty is skipped.
 */
package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.CachedRelationResourceId;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes dangling relations, duplicate resource documents and dangling AIs
 * reported as DB integrity issues. Meant to be run in a separate thread.
 *
 */
public class DBDataFixer implements Runnable {
	static Logger logger = LoggerFactory.getLogger(DBDataFixer.class);
    private final ResourceCache.DBIntegrityIssues issues;
    /**
     * Set only inside run, from the issues object; it stays null until run is called.
     */
    private Map<XDBDocumentID, List<CachedRelationResourceId>> danglingRelations;

    public DBDataFixer(ResourceCache.DBIntegrityIssues issues) {
        this.issues = issues;
    }

    @Override
    public void run() {
        // The service is looked up on each run, not in the constructor, so the bean only has to
        // exist once the task executes.
        IResourceDataService dataSvc = (IResourceDataService)SpringService.getInstance().getBean(SpringService.Beans.DataService.RESOURCE);

        danglingRelations = issues.danglingRelationsMap;
        if(danglingRelations != null && danglingRelations.size() > 0){
        	logger.info("removing dangling relations from the following resources:");
            // Each parent resource id is logged before anything is removed.
            for (XDBDocumentID parentId : danglingRelations.keySet()) {
            	logger.info(", resource id:" + parentId.getInternalId());
            }
            dataSvc.removeRelationsInDBOnly(danglingRelations);
        }
        if(issues.duplicateResources != null && issues.duplicateResources.size() > 0){
            dataSvc.removeDuplicateResourceDocuments(issues.duplicateResources);
        }

        if(issues.danglingAIsMap != null && issues.danglingAIsMap.size() > 0) {
            dataSvc.removeAIFromResourceDocuments(issues.danglingAIsMap);
        }
    }
}
