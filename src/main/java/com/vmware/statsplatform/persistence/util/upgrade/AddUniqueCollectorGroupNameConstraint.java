/*
 * Makes collector group names unique and then enforces this with a database constraint. All groups
 * are read in one transaction, and each later group that repeats an earlier name gets a new name
 * with a random UUID suffix. The renames are written in a second transaction, and a third drops
 * and re-adds the uniq_group_name constraint on collector_group_name.
 */
package com.vmware.statsplatform.persistence.util.upgrade;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.impl.CollectorGroupSqlDao;
import com.vmware.statsplatform.persistence.impl.CollectorGroupSqlData;
import com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade.ICentralDBJavaUpgrader;
import com.vmware.vcops.platform.common.CallableVoid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public class AddUniqueCollectorGroupNameConstraint implements ICentralDBJavaUpgrader {

    private Logger logger = Logger.getLogger(AddUniqueCollectorGroupNameConstraint.class);


    private ApplicationContext context;

    /**
     * The context is stored, but upgrade obtains its DAO from SpringService instead.
     */
    @Override
    public void setUpgradeApplicationContext(ApplicationContext springContext) {
        this.context = springContext;
    }

    @Override
    public void upgrade() {
        final CollectorGroupSqlDao dao = SpringService.getInstance().getBean("collectorGroupSqlDao", CollectorGroupSqlDao.class);
        List<CollectorGroupSqlData> allCollectorGroups = PersistenceService.executeInTransaction(new Callable<List<CollectorGroupSqlData>>() {
            @Override
            public List<CollectorGroupSqlData> call() {
                return dao.queryAllGroups();
            }
        });
        if(allCollectorGroups != null && !allCollectorGroups.isEmpty()) {
            Map<String, CollectorGroupSqlData> collectorGroupMap = new HashMap<>();
            final List<CollectorGroupSqlData> collectorGroupToRename = new ArrayList<>();
            for(CollectorGroupSqlData data:allCollectorGroups) {
                String name = data.getName();
                // Names are compared exactly, so the first group keeps its name. For three groups
                // named A, the second and third become A-RENAMED-<uuid>, each with its own UUID.
                if (collectorGroupMap.containsKey(name)) {
                    logger.error("contains duplicate collector group name:"+name);
                    String newName = name + "-RENAMED-" + UUID.randomUUID().toString();
                    logger.error("rename one collector group to new name:" + newName);
                    logger.error("its id:" + data.getId());
                    data.setName(newName);
                    collectorGroupToRename.add(data);
                    collectorGroupMap.put(newName, data);
                } else {
                    collectorGroupMap.put(name, data);
                }
            }
            // Renames must be committed before the constraint is added, or adding it would fail on
            // the remaining duplicates.
            if (!collectorGroupToRename.isEmpty()) {
                PersistenceService.executeInTransaction(new CallableVoid() {
                    @Override
                    public void callVoid() {
                        for (CollectorGroupSqlData updateCollector : collectorGroupToRename) {
                            dao.rename(updateCollector.getId(), updateCollector.getName());
                        }
                    }
                });
            }
            
        }
        
        // Dropping first with IF EXISTS lets the upgrade run again without failing on an existing
        // constraint.
        final String sqlDrop = "alter table collector_group drop constraint if exists uniq_group_name";
        final String sqlAdd = "alter table collector_group add constraint uniq_group_name unique (collector_group_name)";
        PersistenceService.executeInTransaction(new CallableVoid() {
            
            @Override
            public void callVoid() {
                logger.info("run sql:"+ sqlDrop);
                dao.getJdbcTemplate().execute(sqlDrop);
                logger.info("run sql:"+ sqlAdd);
                dao.getJdbcTemplate().execute(sqlAdd);
            }
        });
        
        
    }

}
