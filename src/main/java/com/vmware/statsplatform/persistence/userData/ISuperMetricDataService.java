/*
 * Declares the storage operations for SuperMetric records: searching by an object string with user
 * ids and group names, inserting (which returns an XDBDocumentID) and updating, deleting by
 * document id or by UUID, creating the namespace, mapping unique names to UUIDs and resource kinds
 * to super metric UUIDs.
 */
package com.vmware.statsplatform.persistence.userData;

import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface ISuperMetricDataService {
   public List<SuperMetric> searchSuperMetrics(String object,Collection<UUID> userId, Set<String> groupList);

   public XDBDocumentID insertOnly(final SuperMetric superMetric);
   public void update(final SuperMetric superMetric) ;
   public boolean delete(final XDBDocumentID docId);
   public void createNamespace();
public Map<String, UUID> getSuperMetricNameUuids(Collection<String> uniqueNames);

public void delete(UUID uuid);
public Map<ResourceKindKey,Set<UUID>> getSuperMetricForResourceKind(Set<ResourceKindKey> resources);
}
