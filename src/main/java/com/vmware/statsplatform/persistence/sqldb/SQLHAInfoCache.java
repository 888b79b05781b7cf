/*
 * Holds cluster-wide SQL database HA state in four replicated Geode regions and elects a master
 * and a replica from entries that nodes publish. createRegion must run before the other accessors,
 * since the region fields stay null until then; only getHACoordinatorStatus and the coordinator
 * work item check for null. Each node publishes its view through setKnownMasterInfo, keyed by its
 * process instance id. electAndReconcile reads all published entries, picks a master and a
 * replica, and keeps the choice in instance fields; getMasterInfo, hasReplica and getReplicaInfo
 * trigger that election lazily on first use. Coordinator status writes go through a single-thread
 * executor, so they apply in submission order and fire a change event only when the stored value
 * differs.
 */
package com.vmware.statsplatform.persistence.sqldb;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.vcops.platform.api.event.common.MasterXDBStatusChangeEvent;
import com.vmware.vcops.platform.api.model.common.info.MasterXDBInfo;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.PlatformEventSender;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLHAInfoCache {

    static Logger logger = LoggerFactory.getLogger(SQLHAInfoCache.class);

    /**
     * Region names are fixed, so every member that calls createRegion attaches to the same four
     * shared regions.
     */
    private static final String CONTROLLER_DB_HA_STATUS = "CONTROLLER_SQL_DB_HA_STATUS";
    private static final String CONTROLLER_DB_HA_INFO = "CONTROLLER_SQL_DB_HA_INFO";
    private static final String HA_COORDINATOR_INFO = "SQL_HA_COORDINATOR_INFO";
    private static final String MASTER_ELECTION_MAP = "SQL_MASTER_ELECTION_MAP";

    /**
     * One worker thread applies coordinator status updates in submission order, so the
     * read-compare-put in SetHACoordinatorStatusWork never overlaps another update from this
     * instance.
     */
    private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    private Cache gemfireCache;

    // This status map holds master and replica SQLDB status
    private Region<String,SQLDBStatus> haStatusMap;

    // This slice map holds the master and replica slice info
    private Region<String, SQLDBSliceInfo> haInfoMap;

    // This map holds the HA coordinator status
    private Region<String, MasterXDBInfo.Status> haCoordinatorMap;

    //this map is used to store the known master and replica information
    //during the master determination process
    private Region<String,MasterSQLDB> masterElectionMap;

    /**
     * Election results live only in these fields, not in any region, so each instance elects on
     * its own and keeps its choice after the first successful election.
     */
    private boolean bDoneElection=false;
    String electedMaster=null;
    String electedReplica=null;

    public SQLHAInfoCache(Cache gemfireCache) {
        this.gemfireCache = gemfireCache;
    }

    /**
     * Calling this again on the same instance creates nothing new, because each region is created
     * only while its field is null; REPLICATE makes every member hold a full copy of each region.
     */
    public void createRegion() {
        logger.info("Creating XDB HA cache");

        // create status map
        if (haStatusMap==null) {
            RegionFactory<String, SQLDBStatus> statusFactory = gemfireCache
                    .createRegionFactory(RegionShortcut.REPLICATE);
            haStatusMap = statusFactory
                    .create(CONTROLLER_DB_HA_STATUS);
            logger.info("haStatusMap is created successfully:"+haStatusMap);
        }
        // create slice info map
        if (haInfoMap==null) {
            RegionFactory<String, SQLDBSliceInfo> infoFactory = gemfireCache
                    .createRegionFactory(RegionShortcut.REPLICATE);
            haInfoMap = infoFactory
                    .create(CONTROLLER_DB_HA_INFO);
            logger.info("haInfoMap is created successfully:"+haInfoMap);
        }
        // create ha coordinator map
        if (haCoordinatorMap==null) {
            RegionFactory<String, MasterXDBInfo.Status> coordinatorFactory = gemfireCache
                    .createRegionFactory(RegionShortcut.REPLICATE);
            haCoordinatorMap = coordinatorFactory
                    .create(HA_COORDINATOR_INFO);
            logger.info("haCoordinatorMap is created successfully:"+haCoordinatorMap);
        }
        //create the master election map
        if (masterElectionMap == null) {
            RegionFactory<String, MasterSQLDB> electionFactory = gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
            masterElectionMap = electionFactory.create(MASTER_ELECTION_MAP);
            logger.info("masterElectionMap is created successfully:"+ masterElectionMap);
        }
    
        logger.info("SQL DB HA Gemfire cache is created");
    }

    public MasterXDBInfo.Status getHACoordinatorStatus() {
        if (haCoordinatorMap!=null) {
            // The coordinator status is stored under the single key "STATUS" and is null until it
            // is first set.
            MasterXDBInfo.Status status=haCoordinatorMap.get("STATUS");
            return status;
        }
        return null;
    }

    /**
     * Runs on singleExecutor; it compares the new status with the stored one and only on a
     * difference writes it and announces it.
     */
    class SetHACoordinatorStatusWork implements Runnable {

        MasterXDBInfo.Status status;

        SetHACoordinatorStatusWork(MasterXDBInfo.Status status) {
            this.status=status;
        }

        @Override
        public void run() {
            boolean statusChanged=false;
            if (haCoordinatorMap!=null) {
                MasterXDBInfo.Status currentValue=getHACoordinatorStatus();
                // Enum values are compared by identity; an unchanged status neither rewrites the
                // region nor sends an event.
                if (currentValue==null || currentValue!=status) {
                    haCoordinatorMap.put("STATUS", status);
                    statusChanged=true;
                }
            } else {
                logger.error("haCoordinatorMap is not ready");
            }

            if (statusChanged) {
                logger.info("master xdb status is changed to:"+status);
                PlatformEventSender sender = PersistenceService.theEventSender;
                // The sender is a shared static that may be null, in which case the region is
                // still updated but no event goes out.
                if ( sender != null ) {
                    logger.info("send event notification");
                    sender.send(new MasterXDBStatusChangeEvent(status));
                }
            }
        }
    }

    /**
     * Returns at once; the write happens later on the executor thread, so an immediate
     * getHACoordinatorStatus may still return the previous value.
     */
    public void setHACoordinatorStatus(MasterXDBInfo.Status status) {
        SetHACoordinatorStatusWork workItem = new SetHACoordinatorStatusWork(status);
        singleExecutor.submit(workItem);
    }

    protected void setMasterSQLDBStatus(
            SQLDBStatus status) {
        // Master and replica status share one region under the keys "master" and "replica".
        haStatusMap.put("master", status);
    }

    public SQLDBStatus getMasterSQLDBStatus() {
        return haStatusMap.get("master");
    }

    protected void setReplicaSQLDBStatus(
            SQLDBStatus status) {
        haStatusMap.put("replica", status);
    }

    public SQLDBStatus getReplicaSQLDBStatus() {
        return haStatusMap.get("replica");
    }
    /**
     * Stores info only when no master entry exists; the log shows the entry that was kept, or says
     * "received null" when none existed and info was stored. The synchronized keyword only orders
     * callers on this instance.
     */
    public synchronized void setMasterSQLDBSliceInfoIfAbsent(SQLDBSliceInfo info) {
        SQLDBSliceInfo existing = haInfoMap.putIfAbsent("master", info);
        if ( existing != null ) {
            logger.info(String.format("setMasterSQLDBSliceInfoIfAbsent: (Gemfire Name: %s, HostName: %s, ConnStr: %s)", 
                    existing.getGemfireName(), existing.getHostName(), existing.getSqlConnectorString() ));
        } else {
            logger.info("setMasterXDBSliceInfoIfAbsent: received null");
        }
    }

    /**
     * Overwrites the master entry unconditionally and returns the previous one, or null; info must
     * be non-null because its getters are used for logging.
     */
    public synchronized SQLDBSliceInfo setMasterSQLDBSliceInfo(SQLDBSliceInfo info) {
        SQLDBSliceInfo existing = haInfoMap.put("master", info);
        logger.info(String.format("setMasterSQLDBSliceInfo: Master info has been modified in HAInfoCache: (Gemfire Name: %s, HostName: %s, DBConnStr: %s)", 
                info.getGemfireName(), info.getHostName(), info.getSqlConnectorString() ));
        return existing;
    }
    public SQLDBSliceInfo getMasterSQLDBSliceInfo() {
        return haInfoMap.get("master");
    }

    public void setReplicaSQLDBSliceInfo(SQLDBSliceInfo info) {
        haInfoMap.put("replica", info);
    }

    /**
     * Returns the removed replica entry, or null if there was none.
     */
    public SQLDBSliceInfo removeReplicaSQLDBSliceInfo() {
        return haInfoMap.remove("replica");
    }

    public SQLDBSliceInfo getReplicaSQLDBSliceInfo() {
        return haInfoMap.get("replica");
    }
    /**
     * Each node publishes under its process instance id, so republishing replaces that node's
     * earlier entry; getPublishedMasterInfo therefore counts distinct publishers.
     */
    public void setKnownMasterInfo(MasterSQLDB db) {
        String myId=PlatformEnvironment.getProcessInstanceId();
        masterElectionMap.put(myId, db);
        logger.info("node id:"+myId+" sets the following MasterXDB in election cache.");
        logger.info("node role:" + db.sliceDbRole
                + ", master connection :" + db.masterConnectionString
                + ", master connection timestamp:" + db.timeStamp);
        logger.info("replica connection :"+db.replicaConnectionString);
    }
    public int getPublishedMasterInfo() {
        return masterElectionMap.size();
    }
    public void printPublishedMasterInfo() {
        for (Map.Entry<String,MasterSQLDB> entry:masterElectionMap.entrySet()) {
            String id=entry.getKey();
            MasterSQLDB xdb=entry.getValue();
            logger.info("node id:"+id+" has set the following MasterXDB in election cache.");
            logger.info("node role:"+xdb.sliceDbRole+", master connection :"+xdb.masterConnectionString
            +", master connection timestamp:"+xdb.timeStamp);
        }
    }

    /**
     * Only the lazy accessors skip a finished election; a direct call logs the earlier result and
     * then runs the whole election again.
     */
    public void electAndReconcile() {
        if (bDoneElection) {
            logger.info("master election already done");
            logger.info("elected master:" + electedMaster);
            logger.info("elected replica:" + electedReplica);
        }

        logger.info("select master based on cache info");
        this.printPublishedMasterInfo();
        //collect all known master node
        Map<String,MasterSQLDB> masterMap=new HashMap<String,MasterSQLDB>();
        for (Map.Entry<String,MasterSQLDB> entry:masterElectionMap.entrySet()) {
            SQLDBRole role=entry.getValue().sliceDbRole;
            if (role==SQLDBRole.MASTER) {
                masterMap.put(entry.getKey(), entry.getValue());
            }
        }
        // With no MASTER entry the election throws and bDoneElection stays false, so the next lazy
        // accessor retries.
        if (masterMap.isEmpty()) {
            //stop now
            logger.error("there is no master node configured in the cluster");
            throw new RuntimeException("there is no master node configured in the cluster");
        }
        // With several masters, the highest timestamp wins, then the greatest node id, which gives
        // the same winner in any iteration order. E.g. A at 100, B at 200, C at 200: B beats A on
        // timestamp, then C beats B because "B".compareTo("C") < 0.
        if (masterMap.size()!=1) {
            //more than one master: pick the entry with the latest timestamp,
            //ties broken by the greater node id
            String master=null;
            long timeStamp=-1;
            for (Map.Entry<String,MasterSQLDB> entry:masterMap.entrySet()) {
                if (master==null) {
                    master=entry.getKey();
                    timeStamp=entry.getValue().timeStamp;
                    continue;
                }

                if (entry.getValue().timeStamp>timeStamp) {
                    master=entry.getKey();
                    timeStamp=entry.getValue().timeStamp;
                    continue;
                }
                if (entry.getValue().timeStamp==timeStamp) {
                    if (master.compareTo(entry.getKey())<0) {
                        master=entry.getKey();
                    }
                }
            }//done with master selection
            electedMaster=master;
            // The replica is the first key other than the master in region iteration order,
            // whatever its role, so it may be another node that published MASTER.
            for (Map.Entry<String,MasterSQLDB> entry:masterElectionMap.entrySet()) {
                if (entry.getKey().equals(electedMaster)==false) {
                    electedReplica=entry.getKey();
                    break;
                }
            }//done with replica selection
            logger.info("elected master is:" + electedMaster);
            logger.info("elected replica is:"+electedReplica);
        } else {
            // With a single master, the replica is the last REPLICA entry seen; if there is none,
            // electedReplica keeps its prior value, which is null on a first election.
            electedMaster=masterMap.entrySet().iterator().next().getKey();
            for (Map.Entry<String,MasterSQLDB> entry:masterElectionMap.entrySet()) {
                SQLDBRole role=entry.getValue().sliceDbRole;
                if (role==SQLDBRole.REPLICA) {
                    electedReplica=entry.getKey();
                }
            }
            logger.info("no master conflict.");
            logger.info("elected master:"+electedMaster);
            logger.info("elected replica:"+electedReplica);
        }
        bDoneElection=true;
    }

    private void checkAndElect() {
        if (bDoneElection==false) {
            electAndReconcile();
        }
    }

    /**
     * Elects on first use, so it throws when no master has been published; otherwise it returns
     * the elected master's published entry.
     */
    public MasterSQLDB getMasterInfo() {
        checkAndElect();
        return masterElectionMap.get(electedMaster);
    }

    /**
     * True when the election picked a replica; elects first if needed.
     */
    public boolean hasReplica() {
        checkAndElect();
        return (electedReplica!=null);
    }

    /**
     * Returns null when no replica was elected, otherwise that node's published entry.
     */
    public MasterSQLDB getReplicaInfo() {
        checkAndElect();
        if (electedReplica==null)
            return null;
        return masterElectionMap.get(electedReplica);
    }
}
