/*
 * Runs as a central database upgrade step. It reads the collector group returned by
 * getCollectorGroups and maps every adapter kind key to its type. For each collector in that group
 * it then moves OPENAPI adapter instances from the group's adapter set to the collector's own
 * adapter list, and saves the group back without them. A maintenance_schedule_uuid column is added
 * to the resource table at the start and dropped on both the early and the normal exit.
 */
package com.vmware.statsplatform.persistence.util.upgrade;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.impl.ResourceSqlDao;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.resource.CollectorGroup;
import com.vmware.statsplatform.persistence.resource.CollectorIdGroupAdapters;
import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade.ICentralDBJavaUpgrader;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.ApplicationContext;

/**
 * Moves OpenAPI adapters from the default collector group onto their collectors.
 */

public class FixOpenApiAdapters implements ICentralDBJavaUpgrader {
	@Override
	public void upgrade() {
		IResourceDataService resourceDataService =
				SpringService.getInstance().getBean("resourceDataService", IResourceDataService.class);
		IAdapterKindDescribeDataService describeDataService =
				SpringService.getInstance().getBean("describeDataService", IAdapterKindDescribeDataService.class);

		ResourceSqlDao dao = SpringService.getInstance().getBean("resourceSqlDao", ResourceSqlDao.class);
		dao.getJdbcTemplate().execute("alter table resource add column maintenance_schedule_uuid uuid");

		List<CollectorGroup> collectorGroups = resourceDataService.getCollectorGroups(null , null, null, null, true);
		// Only the first group is used; the assertion checks there is exactly one, but only when
		// assertions are enabled.
		assert collectorGroups.size() == 1;

		CollectorGroup defaultCollectorGroup = collectorGroups.get(0);
		Set<CollectorIdGroupAdapters> collIdGroupAis = defaultCollectorGroup.getCollIdGroupAis();
		// With no collector entries there is nothing to move, so the added column is dropped and
		// the method returns early.
		if (collIdGroupAis == null || collIdGroupAis.isEmpty()) {
			dao.getJdbcTemplate().execute("alter table resource drop column maintenance_schedule_uuid");
			return;
		}

		Map<String/*adapterKindKey*/, CommonConstants.AdapterKindType> adapterKindKeyToTypeMap =
				new HashMap<>();
		// Adapters whose kind is absent from this map are skipped below.
		List<AdapterKind> allAdapterKinds = describeDataService.fetchAllForMigration();
		for (AdapterKind adapterKind : allAdapterKinds) {
			adapterKindKeyToTypeMap.put(adapterKind.getKey(), adapterKind.getType());
		}

		for (CollectorIdGroupAdapters collectorIdGroupAdapters : collIdGroupAis) {
			Integer collectorInternalId = collectorIdGroupAdapters.getCollectorId().getInternalId();
			CollectorInfo collectorInfo = resourceDataService.getCollectorInfo(collectorInternalId);

			Set<XDBDocumentID> adapterDocIds = collectorIdGroupAdapters.getAdapters();
			if (adapterDocIds == null || adapterDocIds.isEmpty()) {
				continue;
			}

			List<ResourceData> adaptersResDatas = resourceDataService.getByIdList(new ArrayList<>(adapterDocIds));
			// A null list from the collector is replaced with an empty one so adapters can be
			// appended.
			List<XDBDocumentID> adaptersOnCollector = collectorInfo.getAdapters();
			if (adaptersOnCollector == null) {
				adaptersOnCollector = new ArrayList<>();
			}
			for (ResourceData resData : adaptersResDatas) {
				String adapterKindkey = resData.getResourceKey().getAdapterKind();
				CommonConstants.AdapterKindType adapterKindType = adapterKindKeyToTypeMap.get(adapterKindkey);
				if (adapterKindType == null) {
					continue;
				}

				// Only OPENAPI adapters move; adapters of other kinds stay in the group's set.
				if (adapterKindType == CommonConstants.AdapterKindType.OPENAPI) {
					adaptersOnCollector.add(resData.getId());

					// Writes the whole accumulated list each time an adapter is added, so the
					// stored list grows by one per call.
					resourceDataService.setAdaptersOfCollector(collectorInfo.getId().getInternalId(), adaptersOnCollector);

					// Removal edits adapterDocIds while the loop walks adaptersResDatas, which was
					// fetched using a separate ArrayList copy of that set.
					adapterDocIds.remove(resData.getId());
				}
			}

			// Stores the reduced set back on the entry, which the group update below persists.
			collectorIdGroupAdapters.setAdapters(adapterDocIds);
		}

		// merge the collector group back
		resourceDataService.updateCollectorGroup(defaultCollectorGroup);

		// clean up
		dao.getJdbcTemplate().execute("alter table resource drop column maintenance_schedule_uuid");

	}

	/**
	 * No context is kept; upgrade obtains its beans through SpringService.
	 */
	@Override
	public void setUpgradeApplicationContext(ApplicationContext springContext) {
		
	}
}
