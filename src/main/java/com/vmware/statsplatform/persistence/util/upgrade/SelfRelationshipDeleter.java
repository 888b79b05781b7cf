/*
 * Runs as a central database upgrade step that removes self-relations. Every resource is loaded,
 * any relation id pointing back at the resource's own id is dropped, and only resources whose
 * relation list changed are written back. upgrade looks the resource data service up from the
 * Spring context, so setUpgradeApplicationContext must be called first.
 */
package com.vmware.statsplatform.persistence.util.upgrade;

import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade.ICentralDBJavaUpgrader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.ApplicationContext;

public class SelfRelationshipDeleter implements ICentralDBJavaUpgrader {
    private ApplicationContext context;

    @Override
    public void setUpgradeApplicationContext(ApplicationContext springContext) {
        this.context = springContext;
    }

    @Override
    public void upgrade() {
        IResourceDataService resourceDataService = context.getBean("resourceDataService", IResourceDataService.class);

        List<ResourceData> allResources = resourceDataService.fetchAll();
        for (ResourceData resourceData : allResources) {
            List<RelationResourceId> relationResourceIds = resourceData.getRelationResourceIds();

            if (relationResourceIds.isEmpty()) {
                continue;
            }

            // Copying into a HashSet lets entries be removed through the iterator without touching
            // the stored list. It also collapses entries that are equal to one another and loses
            // the original order.
            Set<RelationResourceId> internalIdToRelation = new HashSet<RelationResourceId>(relationResourceIds);
            for (Iterator<RelationResourceId> iterator = internalIdToRelation.iterator(); iterator.hasNext();) {
                RelationResourceId relationResourceId = iterator.next();
                if (resourceData.getId().equals(relationResourceId.getResourceId())) {
                    iterator.remove();
                }
            }

            // A smaller set means something was dropped. For example, relations [A, self, B]
            // become {A, B}, size 2 against 3, so the resource is updated; a resource with nothing
            // removed causes no write.
            if (internalIdToRelation.size() != relationResourceIds.size()) {
                resourceData.setRelationResourceIds(new ArrayList<RelationResourceId>(internalIdToRelation));
                resourceDataService.update(resourceData);
            }
        }
    }
}
