/*
 * Truncates the Cassandra activity and queue tables when activities are numerous compared with
 * resources, then sets resources flagged as deleted back to normal. upgrade first exits if the old
 * activity table does not exist. It reads the thresholds from configuration, counts resources in
 * SQL and activities in Cassandra, and returns early unless both limits are exceeded. Every
 * failure in counting, truncating or reverting is rethrown as a RuntimeException.
 */
package com.vmware.statsplatform.persistence.util.upgrade;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataUpgradeService;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.configuration.ConfigurationProperties;
import com.vmware.statsplatform.persistence.impl.ResourceSqlDao;
import com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade.ICentralDBJavaUpgrader;
import com.vmware.vcops.kvstore.cassandra.CassandraClient;
import com.vmware.vcops.kvstore.cassandra.CassandraDAO;
import com.vmware.vcops.kvstore.exception.DBException;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/*
 * Truncates old activity data when there are too many activities for the number of resources.
 */
public class FixLargeActivitiesUpgrader implements ICentralDBJavaUpgrader {

    /**
     * The three instance fields are set at the start of upgrade and read by the helper methods, so
     * those helpers work only during upgrade.
     */
    private static final Logger logger = Logger.getLogger(FixLargeActivitiesUpgrader.class);
    private CassandraClient cassandraClient;
    private ResourceSqlDao dao;
    private ConfigurationProperties properties;

    @Override
    public void upgrade() {
        ActivityDataUpgradeService activityUpgradeService = SpringService.getInstance().getBean("activityDataService", ActivityDataUpgradeService.class);
        if (!activityUpgradeService.doesOldActivityTableExist()) {
            logger.info("Old activity_tbl does not exists, so no need to perform this upgrade. Exiting...");
            return;
        }
        // The kvstoreDAO bean is fetched as a CassandraDAO and cast, because getCount and
        // executeWrite are called on CassandraClient.
        cassandraClient = (CassandraClient) SpringService.getInstance().getBean("kvstoreDAO", CassandraDAO.class);
        dao = SpringService.getInstance().getBean("resourceSqlDao", ResourceSqlDao.class);
        properties = SpringService.getInstance().getBean("persistenceConfigProperties", ConfigurationProperties.class);
        int resourcesCount = 0;
        long activitiesCount = 0;
        // Defaults apply when the properties are not set: at least 50000 activities and a factor
        // of 5.
        long minActivitiesCount = properties.getLong("sqldbupgrade.minActivitiesCount", 50000);
        int factor = properties.getInt("sqldbupgrade.resourceToActivitiesFactor", 5);
        logger.info("minActivitiesCount: " + minActivitiesCount + ", resourceToActivitiesFactor: " + factor);
        try {
            resourcesCount = getResourcesCount();
            logger.info("Total resources in the system: " + resourcesCount);
        } catch (Exception e) {
            logger.error("Unable to fetch resource count from central sql database", e);
            throw new RuntimeException("Unable to fetch resource count from central sql database" + e.getMessage());
        }
        try {
            activitiesCount = cassandraClient.getCount("activity_tbl");
            logger.info("Total activities in the system: " + activitiesCount);
        } catch (DBException e) {
            logger.error("Unable to fetch activities count from cassandra", e);
            throw new RuntimeException("Unable to fetch activities count from cassandra" + e.getMessage());
        }
        // An activity count equal to the minimum also skips the cleanup; only strictly more
        // proceeds.
        if (activitiesCount <= minActivitiesCount){
            logger.info("The current total number of activities: " + activitiesCount + " is less than minimum number of activities required to clean up " + minActivitiesCount + ", so doing nothing.");
            return;
        }
        // The long division truncates. With 60000 activities and factor 5 the limit is 12000, so
        // 15000 resources skip the cleanup while 10000 resources go on to truncate. A factor of 0
        // skips this check, so any count above the minimum truncates.
        if (factor != 0 && activitiesCount / factor < resourcesCount) {
            logger.info("The current total number of activities: " + activitiesCount + " is less than minimum number of activities permitted for " + factor + " times " + resourcesCount + " resources");
            return;
        }

        try {
            logger.info("Truncating activities from cassandra as the number of activities are more than permissible number");
            // Truncation runs before the resource revert, so a revert failure leaves the tables
            // already emptied.
            truncateActivities();
        } catch (DBException e) {
            logger.error("Error truncating activities from cassandra", e);
            throw new RuntimeException("Error truncating activities from cassandra", e);
        }

        try {
            logger.info("Reverting resource state to normal");
            int rowsAffected = revertResourcesToNormal();
            logger.info("Reverted " + rowsAffected + " resources resource_flag  from: " + CommonConstants.ResourceFlagEnum.RESOURCE_STATE_DELETE.name() + " to " + CommonConstants.ResourceFlagEnum.RESOURCE_STATE_NORMAL.name());
        } catch (Exception e) {
            logger.error("Error reverting resources state to normal", e);
            throw new RuntimeException("Error reverting resources state to normal", e);
        }
    }

    private int getResourcesCount(){
        return PersistenceService.executeInTransaction(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return dao.getJdbcTemplate().queryForObject("select count(1) from resource", Integer.class);
            }
        }).intValue();
    }

    /**
     * TRUNCATE removes every row of both tables, not only old ones.
     */
    private void truncateActivities() throws DBException{
        cassandraClient.executeWrite("TRUNCATE activity_tbl", new Object[]{});
        cassandraClient.executeWrite("TRUNCATE queueid_tbl", new Object[]{});
        
    }

    private int revertResourcesToNormal(){
        // The NORMAL name is placed straight into the SQL text, while the DELETE flag is bound as
        // the parameter; only rows currently flagged DELETE change.
        final String sql = "update resource set resource_flag = '"+CommonConstants.ResourceFlagEnum.RESOURCE_STATE_NORMAL.name()+"' where resource_flag = ?";
        return PersistenceService.executeInTransaction(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return dao.getJdbcTemplate().update(sql, new Object[]{CommonConstants.ResourceFlagEnum.RESOURCE_STATE_DELETE.name()});
            }
        }).intValue();
    }

    /**
     * Nothing is stored here, since every bean this upgrader uses comes from SpringService.
     */
    @Override
    public void setUpgradeApplicationContext(ApplicationContext springContext) {

    }
}
