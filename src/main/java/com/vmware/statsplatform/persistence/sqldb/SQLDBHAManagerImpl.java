/*
 * Coordinates which cluster node hosts the master SQL database and which hosts the replica, with
 * all nodes sharing state through the SQLHAInfoCache region. electMasterAndWaitForMaster publishes
 * this node's view of the master, blocks until every server has published, and then lets the cache
 * elect a master. It then rewrites persistence.properties to match the result and starts
 * role-specific tasks. A master runs a periodic status checker and a replica runs an HA
 * coordinator, both on one scheduled executor, and each start method cancels the other task. When
 * handleMasterFailed runs on a replica, that replica promotes itself and broadcasts
 * handleNewMaster to the persistence group so other nodes repoint or demote.
 */
package com.vmware.statsplatform.persistence.sqldb;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.vmware.statsplatform.persistence.ConfigUtil;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.xdb.XDBSliceInfo;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.info.MasterXDBInfo;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.geode.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLDBHAManagerImpl implements ISQLDBHAManager {
	protected static final Logger logger = LoggerFactory.getLogger(SQLDBHAManagerImpl.class);
	/**
	 * Seconds; the status checker's fixed rate and both the initial delay and the fixed delay of
	 * the HA coordinator.
	 */
	public static final int detectionIntervalDelay = 30; // in seconds
	
	// private attributes
	private PropertiesConfiguration config = null;
	private Cache theCache = null;
	/**
	 * Shared with SQLDBMasterStatusChecker; after an election it also holds the elected master and
	 * replica names read by the getters below.
	 */
	private SQLHAInfoCache infoCache = null;
	/**
	 * Non-null only while master monitoring is scheduled; the stop method nulls it so repeated
	 * stops are harmless.
	 */
	private ScheduledFuture<?> statusChecker = null;
	private ScheduledFuture<?> haCoordinator = null;
	/**
	 * Two threads, used for the status checker and the HA coordinator; shutdown stops it for good.
	 */
	private ScheduledExecutorService executor;
	
	public SQLDBHAManagerImpl(Cache cache, GemfireFunctionHandler functionHandler) {
		logger.info("create SQLDBHAManagerImpl");
		this.executor =	Executors.newScheduledThreadPool(2);
		this.theCache = cache;
		try {
			// A config load failure is rethrown unchecked, so construction fails and this object
			// is never registered as a function handler.
			this.config = new PropertiesConfiguration(ConfigUtil.getPersistencePropertiesFile());
		} catch (ConfigurationException ex) {
			logger.error("caught an exception:" + ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
		this.infoCache = new SQLHAInfoCache(theCache);
		// The region is created before registerHandler exposes this object to remote function
		// calls such as handleNewMaster.
		this.infoCache.createRegion();
		functionHandler.registerHandler(this);
	}
	
	// elect and wait
	public synchronized void electMasterAndWaitForMaster() {
		// Builds this node's known master from persistence.properties; if no update time is
		// stored, the current time is used as the timestamp.
		String masterConnectionString = config.getString(Utils.DB_CONNECTION_STRING);
		String replicaConnectionString = config.getString(Utils.REPLICA_DB_CONNECTION_STRING);
		SQLDBRole role = Utils.getSQLDBRole(config);
		long timeStamp = config.getLong(Utils.LAST_SQL_DB_UPDATE_TIME, System.currentTimeMillis());
		MasterSQLDB myMaster = new MasterSQLDB(masterConnectionString, replicaConnectionString, role, timeStamp);
		// Set before the wait below, which loops until getPublishedMasterInfo reports at least as
		// many entries as PersistenceService.getServerCount.
		this.infoCache.setKnownMasterInfo(myMaster);
		
		waitForOtherNodesToPublishMasterDB();
		processMasterElectionResult();
	}
	
	// process election
	private synchronized void processMasterElectionResult() {
		// Fills electedMaster, which confirmCurrentSliceAsMaster and getMasterAnalyticsName read
		// afterwards.
		this.infoCache.electAndReconcile();
		logger.info("elected master:" + this.infoCache.electedMaster);
		MasterSQLDB master = this.infoCache.getMasterInfo();
		logger.info("connection string:" + master.masterConnectionString);
		
		// update the persistence.properties file by the elected result
		SQLDBRole existingRole = Utils.getSQLDBRole(config);
		boolean bMaster = confirmCurrentSliceAsMaster();
		logger.info("my current role:" + existingRole + ". I am the elected master:" + bMaster);
		logger.info("set persistence.properties of correct role");
		
		try {
			// The elected timestamp and connection string are written for every node, but the role
			// changes only for nodes already MASTER or REPLICA, so a node in any other role keeps
			// it and just points at the elected master.
			config.setProperty(Utils.LAST_SQL_DB_UPDATE_TIME, master.timeStamp);
			config.setProperty(Utils.DB_CONNECTION_STRING, master.masterConnectionString);
			if(existingRole == SQLDBRole.MASTER || existingRole == SQLDBRole.REPLICA) {
				if(bMaster)
					config.setProperty(Utils.DB_ROLE_STRING, SQLDBRole.MASTER.toString());
				else
					config.setProperty(Utils.DB_ROLE_STRING, SQLDBRole.REPLICA.toString());
			}
			config.save();
		} catch (ConfigurationException ex) {
			logger.error("error:", ex);
			throw new RuntimeException(ex);
		}
		
		// Role is re-read from the saved file so the republished entry and the branch below use
		// the post-election role, e.g. a former REPLICA that won the election is now MASTER.
		existingRole = Utils.getSQLDBRole(config);
		master = new MasterSQLDB(config.getString(Utils.DB_CONNECTION_STRING),
				config.getString(Utils.REPLICA_DB_CONNECTION_STRING), existingRole, master.timeStamp);
		this.infoCache.setKnownMasterInfo(master);
		
		// take actions:
		if(existingRole == SQLDBRole.MASTER) {
			logger.info("current master is me, start monitoring");
			// Published as INITIALIZING; broadcastDBSliceInfo later marks it INITIALIZED, which is
			// what waitIfSQLDBInitializingInOtherNode polls for on other nodes.
			SQLDBSliceInfo masterdbInfo = new SQLDBSliceInfo(PlatformEnvironment.getPersistenceInstanceName(), 
					ConfigUtil.getLocalHostName(), 
					config.getString(Utils.REPLICA_DB_CONNECTION_STRING), 
					XDBSliceInfo.INITIALIZING, System.currentTimeMillis());
			this.infoCache.setMasterSQLDBSliceInfo(masterdbInfo);
			handleBeingMaster();
		}
		else if(existingRole == SQLDBRole.REPLICA) {
			logger.info("current replica is me, start replicating");
			handleBeingReplica();
		}
	}
	
	/**
	 * Polls every 10 seconds with no timeout; an interrupt is logged and polling continues.
	 */
	private void waitForOtherNodesToPublishMasterDB() {
		int nodeCount = PersistenceService.getServerCount();
		logger.info("wait for all " + nodeCount + " have published their master xdb infomation");
		while(true) {
			int publishedNodeCount = this.infoCache.getPublishedMasterInfo();
			if(publishedNodeCount >= nodeCount)
				break;
			
			logger.info(publishedNodeCount + " out of total " + nodeCount + " have published its master db knowledge");
			this.infoCache.printPublishedMasterInfo();
			logger.info("sleep for 10 seconds and check again.");
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ex) {
				logger.error("caught ex:", ex);
			}
		}
		
		logger.info("all nodes have published their master xdb.");
		this.infoCache.printPublishedMasterInfo();
	}
	
	public boolean confirmCurrentSliceAsMaster() {
		logger.info("confirmCurrentSliceAsMaster is called");
		String masterInstanceId = this.infoCache.electedMaster;
		// Requires a completed election, since electedMaster is dereferenced without a null check.
		return masterInstanceId.equals(PlatformEnvironment.getProcessInstanceId());
	}
	
	// take action
	public void handleBeingMaster()
	{
		// 1. tell the replica 
		MasterSQLDB replica = this.infoCache.getReplicaInfo();
		// When replica info is cached, the host from its replica connection string is passed to
		// turnReplicaIntoMaster before master tasks start.
		if(replica != null)
		{
			String replicaIP = Utils.extractIPFromConnectionString(replica.replicaConnectionString);
			SQLDBReplicatorHelper.turnReplicaIntoMaster(replicaIP);
		}
		
		// 2. start monitoring and stop the HA coordinator
		startMasterTasks();
	}

	public void handleBeingReplica()
	{
		// 1. be a replica
		MasterSQLDB master = this.infoCache.getMasterInfo();
		// The host of the elected master's connection string is where this replica starts
		// replicating from.
		String masterIP = Utils.extractIPFromConnectionString(master.masterConnectionString);
		SQLDBReplicatorHelper.startReplica(masterIP);
		
		// 2. HA coordinator
		startReplicaTasks();
	}
	
	public void startMasterTasks()
	{
		// Monitoring starts before the coordinator is cancelled; startReplicaTasks does the
		// reverse pairing.
		startMonitoringSQLDB();
		stopHACoordinator();
	}

	public void startReplicaTasks() {
		startHACoordinator();
		stopMonitoringSQLDB();
	}

	/**
	 * Cancelling any earlier checker first ensures repeated calls never leave two checkers
	 * scheduled.
	 */
	private void startMonitoringSQLDB() {
		// 1. stop if any existing timer
		stopMonitoringSQLDB();
		// 2. start new timer
		statusChecker = executor.scheduleAtFixedRate(new SQLDBMasterStatusChecker(this.infoCache), 0, detectionIntervalDelay, TimeUnit.SECONDS);
		logger.info("db Status Checker started");
	}

	/**
	 * Unlike the status checker, which runs at once and then at a fixed rate, the coordinator
	 * first runs after 30 seconds and each run starts 30 seconds after the previous one ends.
	 */
	private void startHACoordinator() {
		// 1. stop if any existing timer
		stopHACoordinator();
		// 2. start new timer
		haCoordinator = executor.scheduleWithFixedDelay(new SQLDBHACoordinator(), detectionIntervalDelay, detectionIntervalDelay, TimeUnit.SECONDS);
		logger.info("HA Coordinator started");
	}

	private void stopHACoordinator() {
		if(haCoordinator != null)
		{
			logger.info("cancel existing HA coordinator");
			// cancel(true) interrupts a run in progress; nulling the field lets a later start or
			// stop skip this step.
			haCoordinator.cancel(true);
			haCoordinator = null;			
			logger.info("HA Coordinator stopped successfully..");
		}
	}

	private void stopMonitoringSQLDB() {
		if(statusChecker != null)
		{
			logger.info("cancel existing db status checker");
			statusChecker.cancel(true);
			statusChecker = null;
			logger.info("sqlDB Status checker stopped successfully..");
		}
	}
	
	public void shutdown() {
		this.stopMonitoringSQLDB();
		this.stopHACoordinator();
		// After this, scheduling on the executor is rejected, so the start methods cannot be used
		// again.
		this.executor.shutdown();
	}
	
	// wait until the master persistence is initialized
	public void waitIfSQLDBInitializingInOtherNode(int attempts, long attemptInterval){
		//1. if it is master node, it is fine.
		if(confirmCurrentSliceAsMaster())
		{
			// The elected master never waits on itself.
			logger.info("I am sql master, I will proceed.");
			return;
		}
		
		logger.info("I will wait for master persitence to be ready.");
		// Total wait is at most about attempts times attemptInterval, e.g. 60 attempts at 1000 ms
		// is roughly a minute.
		int count = 0;
		while(count < attempts)
		{
			SQLDBSliceInfo existingInfo = this.infoCache.getMasterSQLDBSliceInfo();
			if(existingInfo != null && 
					existingInfo.getStatus() == XDBSliceInfo.INITIALIZED)
			{
				logger.info("exit waitIfSQLDBInitializedInOtherNode. Proceed..");
				return;
			}
			// Logs on the first attempt and then every tenth, e.g. counts 0, 10, 20.
			if(count++ % 10 == 0) {
				logger.info("Waiting for persistence to initialize on node: " + 
						(existingInfo == null? "null" : existingInfo.getGemfireName()));
			}
			try {
				Thread.sleep(attemptInterval);
			} catch (InterruptedException e) {
			}
		}
		// A timeout is only logged; the caller carries on either way.
		if(count >= attempts) {
			logger.error("waitIfXDBInitializingInOtherNode timeout after "
					+ attempts + " attempts");
		}
		else {
			logger.info("Master is up so proceeding now..");
		}
	}
	
	public void broadcastDBSliceInfo() {
		// The role comes from persistence.properties, so it reflects the latest election or
		// failover written there.
		SQLDBRole role = Utils.getSQLDBRole(config);
		
		if(role == SQLDBRole.MASTER)
		{
			// Relies on processMasterElectionResult having stored the master slice info on this
			// node; only its status changes here.
			SQLDBSliceInfo dbInfo = this.infoCache.getMasterSQLDBSliceInfo();
			dbInfo.setStatus(SQLDBSliceInfo.INITIALIZED);
			
			this.infoCache.setMasterSQLDBSliceInfo(dbInfo);
			logger.info("Master SQLDBSLiceInfo is changed "
					+ " to INITIALIZED in HAInfoCache. " + "GemfireName:" + dbInfo.getGemfireName()
					+ ", hostname:" + dbInfo.getHostName() + ", connection string:"
					+ dbInfo.getSqlConnectorString() + ", status:" + dbInfo.getStatus());
		}
		else if(role == SQLDBRole.REPLICA)
		{
			logger.info("publish controller db replica");
			SQLDBSliceInfo dbInfo = new SQLDBSliceInfo(
					PlatformEnvironment.getPersistenceInstanceName(),
					ConfigUtil.getLocalHostName(), 
					config.getString(Utils.REPLICA_DB_CONNECTION_STRING),
					XDBSliceInfo.INITIALIZED, System.currentTimeMillis());
			this.infoCache.setReplicaSQLDBSliceInfo(dbInfo);
			logger.info("Replica Slice Info updated in gemfire cache");
		}
	}
	
	public SQLHAInfoCache getSQLDBHAInfoCache()	{
		return infoCache;
	}

	/**
	 * Returns an empty string before an election or when no master was elected.
	 */
	public String getMasterAnalyticsName() {
		if(this.infoCache != null && this.infoCache.electedMaster != null)
			return this.infoCache.electedMaster;
		
		return "";
	}
	
	public String getReplicaAnalyticsName() {
		if(this.infoCache != null && this.infoCache.electedReplica != null)
			return this.infoCache.electedReplica;
		
		return "";
	}
	
	/**
	 * Promotes this replica: the old master's host goes to turnReplicaIntoMaster, and this node's
	 * own replica URL becomes the master URL.
	 */
	private void changeReplicaToMaster()
	{
		// 1. stop replica
		MasterSQLDB oldMaster = this.infoCache.getMasterInfo();
		String newReplicaIP = Utils.extractIPFromConnectionString(
				oldMaster.masterConnectionString);
		SQLDBReplicatorHelper.turnReplicaIntoMaster(newReplicaIP);
		
		// 2. change spring attached data source to the new connection string
		String masterUrl = config.getString(Utils.REPLICA_DB_CONNECTION_STRING);
		// The Spring pool is repointed before the file is saved, so this node's connections move
		// to the new master first.
		resetMasterInSpring(masterUrl);
		long timeStamp = System.currentTimeMillis();
		
		// now update the persistence.properties
		try {
			config.setProperty(Utils.DB_CONNECTION_STRING, masterUrl);
			config.setProperty(Utils.DB_ROLE_STRING, SQLDBRole.MASTER.toString());
			// Stored as -1 until this node receives its own handleNewMaster broadcast, which
			// writes the real timestamp.
			config.setProperty(Utils.LAST_SQL_DB_UPDATE_TIME, -1);
			config.save();
		} catch (ConfigurationException ex) {
			logger.error("error:", ex);
			throw new RuntimeException(ex);
		}
		
		// update the master information in info cache
		MasterSQLDB info = new MasterSQLDB(masterUrl, masterUrl, SQLDBRole.MASTER, timeStamp);
		this.infoCache.setKnownMasterInfo(info);
		
		// Confirmation and broadcast run on Spring's executorService, so handleMasterFailed
		// returns without waiting for them.
		CheckNewMasterAndBroadcast checker = new CheckNewMasterAndBroadcast(timeStamp);
        ExecutorService executor = SpringService.getInstance().getBean("executorService", ExecutorService.class);
        executor.submit(checker);
	}
	
	private void resetMasterInSpring(String url)
	{
		logger.info("reset connection url in spring to:" + url);
		ComboPooledDataSource dataSource = SpringService.getInstance().getBean(
				"mainJdbcDataSource", ComboPooledDataSource.class);
		dataSource.setJdbcUrl(url);
		dataSource.resetPoolManager(true);
	}
	
	class CheckNewMasterAndBroadcast implements Runnable
	{
		/**
		 * The promotion time, sent to every member so all nodes store the same update time.
		 */
		private long timeStamp;
		public CheckNewMasterAndBroadcast(long timeStamp)
		{
			this.timeStamp = timeStamp;
		}
		
		@Override
		public void run() 
		{
			logger.info("run CheckNewMasterAndBroadcast thread.");
			
			// 1. wait for the replica updated
			boolean isGoodToGo = false;
			ComboPooledDataSource dataSource = SpringService.getInstance().getBean(
					"mainJdbcDataSource", ComboPooledDataSource.class);
			// Retries back to back, with no pause and no limit, until SQLDBReplicatorHelper.check
			// returns true.
			while(!isGoodToGo)
			{
				logger.info("check if replica is up and good. connection string:" + 
						dataSource.getJdbcUrl());
				isGoodToGo = SQLDBReplicatorHelper.check();
				logger.info("result isGoodToGo:" + isGoodToGo);
			}
			
			// 2. now is the time to update in info cache and broadcast.
			SQLDBHAManagerImpl.this.infoCache.setHACoordinatorStatus(MasterXDBInfo.Status.UP);
			// The broadcast goes to the PERSISTENCE_GROUP members with the pool's current URL and
			// the promotion timestamp; results are only logged.
			String funcFullName = ISQLDBHAManager.class.getSimpleName()
					+ ".handleNewMaster";
			List<?> status = GemfireFunctionExecutor.onMembers(
					funcFullName,
					"PERSISTENCE_GROUP",
					UserContextHolder.get(), new Object[]{dataSource.getJdbcUrl(), Long.valueOf(timeStamp)});
			@SuppressWarnings("unchecked")
			final
			List<PlatformResult> results = (List<PlatformResult>) status;
			for (PlatformResult res : results) {
				logger.info(res.toString());
			}
		}
	}

	@Override
	public void handleMasterFailed() {
		// 1. only replica shall proceed, otherwise do nothing			
		SQLDBRole role = Utils.getSQLDBRole(config);
		// Every role except REPLICA returns without acting.
		if (role != SQLDBRole.REPLICA) {
			logger.info("I am not a replica, nothing for me to do and return.");
			return;
		}

		changeReplicaToMaster();
		// Runs after promotion so the node, now MASTER in config, monitors the database and stops
		// its coordinator.
		startMasterTasks();
	}

	@Override
	public void handleNewMaster(String url, Long timeStamp) {
		// 1. if I am the new one, update the time stamp only (I only need to be notified once)
		SQLDBRole role = Utils.getSQLDBRole(config);
		ComboPooledDataSource dataSource = SpringService.getInstance().getBean(
				"mainJdbcDataSource", ComboPooledDataSource.class);
		String currentUrl = dataSource.getJdbcUrl();
		// A master whose pool already uses the broadcast URL is the new master; it only replaces
		// its -1 update time with the timestamp.
		if(role == SQLDBRole.MASTER && currentUrl.equals(url))
		{
			logger.info("I am the new master, I just need to update the timestamp to make it official");
			// now update the persistence.properties
			try {
				config.setProperty(Utils.LAST_SQL_DB_UPDATE_TIME, timeStamp);
				config.save();
				return;
			} catch (ConfigurationException ex) {
				logger.error("error:", ex);
				throw new RuntimeException(ex);
			}
		}
		
		// 2. reset connection url in spring
		resetMasterInSpring(url);
		
		// 3. reset persistence.properties
		boolean becomeReplica = (role == SQLDBRole.MASTER ? true : false);
		// Only a node that was MASTER is demoted to REPLICA; other nodes just take the new URL and
		// timestamp.
		try {
			config.setProperty(Utils.LAST_SQL_DB_UPDATE_TIME, timeStamp);
			config.setProperty(Utils.DB_CONNECTION_STRING, url);
			if(becomeReplica) {
				config.setProperty(Utils.DB_ROLE_STRING, SQLDBRole.REPLICA.toString());
				logger.info("I used to be a master, now I am a replica");
			}
			config.save();
		} catch (ConfigurationException ex) {
			logger.error("error:", ex);
			throw new RuntimeException(ex);
		}
		
		// 4. update in cache
		MasterSQLDB info = new MasterSQLDB(url, 
				config.getString(Utils.REPLICA_DB_CONNECTION_STRING), 
				becomeReplica ? SQLDBRole.REPLICA : SQLDBRole.CLIENT, timeStamp);
		// The cached role is REPLICA for a demoted master and CLIENT for every other node.
		this.infoCache.setKnownMasterInfo(info);
				
		// 5. start tasks if role changes to replica
		if(becomeReplica) {
			// A demoted master starts replicating from the new master's host and runs the HA
			// coordinator.
			SQLDBReplicatorHelper.startReplica(Utils.extractIPFromConnectionString(url));
			startReplicaTasks();
		}
	}
}
