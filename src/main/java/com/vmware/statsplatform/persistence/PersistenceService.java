/*
 * Central static entry point for the persistence layer: it loads the persistence properties file,
 * elects the SQL master through an HA manager, builds the Spring context and wires its beans into
 * the Gemfire cache and function handler. All state is held in static fields, so the call order
 * matters: loadPersistenceProps (directly or through init or electAndWaitForMaster) must run
 * before the config-reading helpers, and init must finish before the bean lookups and
 * getGemfireCache return anything useful. It also offers ID creation for XDB documents, delegation
 * to a Spring transaction bean, and a Gemfire transaction runner that retries on commit conflicts
 * with a randomized pause.
 */
package com.vmware.statsplatform.persistence;

import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.global.DefaultKVStoreService;
import com.vmware.statsplatform.persistence.global.GlobalKvStore;
import com.vmware.statsplatform.persistence.global.GlobalPersistenceCassandraImpl;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.JobContextKvPurgeTimer;
import com.vmware.statsplatform.persistence.global.KvStoreNotificationHandler;
import com.vmware.statsplatform.persistence.global.KvStoreOldToNewWrapper;
import com.vmware.statsplatform.persistence.impl.ClusterUIDGeneratorKVImpl;
import com.vmware.statsplatform.persistence.impl.GlobalResourceDataService;
import com.vmware.statsplatform.persistence.impl.PropertyStringMappingKVImpl;
import com.vmware.statsplatform.persistence.impl.UserSessionDataServiceImpl;
import com.vmware.statsplatform.persistence.localization.LocalizationDataService;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.monitoring.PersistenceStatsReporter;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.sharding.AlarmShardServer;
import com.vmware.statsplatform.persistence.sharding.AlarmShardingSupportServer;
import com.vmware.statsplatform.persistence.sharding.AlertNoteShardServer;
import com.vmware.statsplatform.persistence.sharding.AlertNoteShardingSupportServer;
import com.vmware.statsplatform.persistence.sharding.AlertShardServer;
import com.vmware.statsplatform.persistence.sharding.AlertShardingSupportServer;
import com.vmware.statsplatform.persistence.sharding.MetricViolationShardServer;
import com.vmware.statsplatform.persistence.sharding.MetricViolationShardingSupportServer;
import com.vmware.statsplatform.persistence.sharding.ResourceHealthShardServer;
import com.vmware.statsplatform.persistence.sharding.ResourceHealthShardingSupportServer;
import com.vmware.statsplatform.persistence.sharding.RootCauseShardServer;
import com.vmware.statsplatform.persistence.sharding.RootCauseShardingSupportServer;
import com.vmware.statsplatform.persistence.sqldb.SQLDBHAManagerImpl;
import com.vmware.statsplatform.persistence.sqldb.SQLHAInfoCache;
import com.vmware.statsplatform.persistence.symptom.ISymptomTypeDataService;
import com.vmware.statsplatform.persistence.util.RemoteExecutor;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.federation.LDUFederation;
import com.vmware.vcops.federation.LDUService;
import com.vmware.vcops.metrics.ComponentMetrics;
import com.vmware.vcops.metrics.JmxResource;
import com.vmware.vcops.platform.api.KVStoreService;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.PlatformEventSender;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.distributedtask.AlreadyRunningException;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheTransactionManager;
import org.apache.geode.cache.CommitConflictException;
import org.apache.geode.distributed.DistributedLockService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceService {
	private static Logger logger = LoggerFactory
			.getLogger(PersistenceService.class);
	static Logger lockTraceLogger = LoggerFactory
			.getLogger("LockTraceLogger");

	/**
	 * Set only by setUpLockTrace from the db.tracelock property and left false until that runs.
	 */
	static boolean traceLockEnabled = false;

	public static final String THE_XDB_SUPER_USER = "superuser";
	public static final String DB_REPLICA_NAME = "replicadb.name";
	public static final String DB_REPLICA_BOOTSTRAP = "replicadb.driver";
	public static final String DB_REPLICA_BRODCAST_DRIVER = "replicadb.broadcastDriver";
	public static final String DB_DRIVER = "db.driver";
	public static final String DB_PORT = "db.port";
	public static final String DB_ROLE = "db.role";
	public static final String LAST_GLOBAL_DB_UPDATED_TIME = "db.lastMasterdbUpdatedTime";

	public static final String ALARM_DB_IS_SQL = "alarm.db.isSql";
	public static final String HISTORY_DB_IS_SQL = "historydb.isSql";
	public static final String DB_IS_SQL = "repl.db.isSql";
	public static final String KV_IS_CASSANDRA = "kv.isCassandra";
	public static final String SQLDB_ROLE = "repl.db.role";
	public static final String DB_IS_RUN_SQL = "repl.db.isRunSql";
	public static PlatformEventSender theEventSender;
	public static AnalyticsClient theAnalyticsClient;

	/**
	 * Shared source of the random extra pause added between Gemfire commit-conflict retries.
	 */
	private static Random r = new Random();
	private static int serverCount;

	/**
	 * Loaded once by loadPersistenceProps and reused afterwards; null means the properties file
	 * has not been read yet.
	 */
	private static PropertiesConfiguration config = null;

	/**
	 * Assigned only at the end of init, so getGemfireCache returns null until every Spring bean
	 * has been set up.
	 */
	private static Cache theCache = null;

	public static enum ControllerDBRole {
		MASTER, REPLICA, MASTER_EXTERNAL, REPLICA_EXTERNAL, CLIENT
	}

	/**
	 * Stays CLIENT until the properties are loaded, and falls back to CLIENT when the role
	 * property is missing or not an exact constant name.
	 */
	public static ControllerDBRole controllerDBRole = ControllerDBRole.CLIENT;

	/**
	 * Created by electAndWaitForMaster; while it is null the wait and analytics-name methods do
	 * nothing or return defaults.
	 */
	private static SQLDBHAManagerImpl sqlhaManager = null;

	private static int gemfirePauseSec = 5;
	/**
	 * With a 5 second pause this gives 60 / 5 = 12 attempts before executeInGemfireTransaction
	 * gives up.
	 */
	private static int gemfireRetryCount = 60 / gemfirePauseSec;

	/**
	 * Assigned only when initLockService creates the service in this member, so it stays null if a
	 * service of that name already existed.
	 */
	private static DistributedLockService persistenceLockService = null;

	public static void setTheEventSender(PlatformEventSender sender) {
		theEventSender = sender;
	}

	public static void setTheAnalyticsClient(AnalyticsClient client) {
		theAnalyticsClient = client;
	}

	public static void setServerCount(int count) {
		serverCount = count;
	}

	public static int getServerCount() {
		return serverCount;
	}

	// wait for master to be ready before going forward
	public static void waitForMasterPersistenceReady(int retryAttempts,
			int retryAttemptDelaySeconds) {
		// Without a prior electAndWaitForMaster there is no manager and the call returns at once
		// without waiting.
		if (sqlhaManager != null) {
			logger.info("sql HA manager wait for master to initialize");
			// The delay is converted to milliseconds, e.g. 5 seconds becomes 5000 ms per attempt.
			sqlhaManager.waitIfSQLDBInitializingInOtherNode(retryAttempts,
					TimeUnit.SECONDS.toMillis(retryAttemptDelaySeconds));
		}
	}

	public static void electAndWaitForMaster(Cache cache,
			GemfireFunctionHandler functionHandler) {
		// Properties must be loaded first so controllerDBRole is known before the HA manager
		// starts the election.
		loadPersistenceProps();
		sqlhaManager = new SQLDBHAManagerImpl(cache, functionHandler);
		sqlhaManager.electMasterAndWaitForMaster();
	}

	public static String getSQLMasterAnalyticsName() {
		if (sqlhaManager == null) {
			// Returns an empty name rather than null when no election has happened.
			return "";
		}
		return sqlhaManager.getMasterAnalyticsName();
	}

	public static String getSQLReplicaAnalyticsName() {
		if (sqlhaManager == null) {
			return "";
		}
		return sqlhaManager.getReplicaAnalyticsName();
	}

	public static void declareMasterReplicaReady() {
		// Needs a prior electAndWaitForMaster call, since the manager field is dereferenced
		// without a null check.
		sqlhaManager.broadcastDBSliceInfo();
	}

	public static SQLHAInfoCache getSQLHAInfoCache() {
		// Dereferences the manager directly; getControllerdbHAInfoCache is the variant that
		// tolerates a missing manager.
		return sqlhaManager.getSQLDBHAInfoCache();
	}

	public static void loadPersistenceProps() {
		// The file is read only on the first call; later calls reuse the same configuration
		// object.
		if (config == null) {
			try {
				config = new PropertiesConfiguration(
						ConfigUtil.getPersistencePropertiesFile());
				// getRoleEnum maps a missing or unknown role to CLIENT instead of throwing.
				controllerDBRole = getRoleEnum(config.getString(SQLDB_ROLE));
			} catch (ConfigurationException ex) {
				logger.error("caught an exception:" + ex.getMessage(), ex);
				// A configuration failure is rethrown unchecked so callers cannot continue with a
				// null config.
				throw new RuntimeException(ex);
			}
		}
	}

	public static void setCentralDBSqlRunning() {
		loadPersistenceProps();

		// The flag is written and saved only once: when central SQL is enabled and the run flag is
		// still false or absent.
		if (isCentralDBSqlEnabled()
				&& !config.getBoolean(DB_IS_RUN_SQL, false)) {
			config.setProperty(DB_IS_RUN_SQL, true);
			try {
				// Saving writes the change back to the persistence properties file so it survives
				// a restart.
				config.save();
			} catch (ConfigurationException ex) {
				logger.error("caught an exception:", ex);
				throw new RuntimeException(ex);
			}
		}
	}

	public static PropertiesConfiguration getConfig() {
		loadPersistenceProps();
		return config;
	}

	public static void init(String[] springConfigFileSystemPath, Cache cache,
			LDUService lduService, LDUFederation federation,
			GemfireFunctionHandler functionHandler) {

		long tstart = System.currentTimeMillis();

		// Properties are loaded before building the file list because the extra Spring files
		// depend on the history-db flag.
		loadPersistenceProps();
		List<String> springFiles = new ArrayList<String>();
		for (String configPath : springConfigFileSystemPath) {
			springFiles.add(configPath);
		}

		List<String> otherSpringFiles = getSpringFilesToLoadV2(config);

		if (otherSpringFiles != null) {
			springFiles.addAll(otherSpringFiles);
		}

		// Caller-supplied files come first, followed by the files chosen from configuration.
		springConfigFileSystemPath = springFiles
				.toArray(new String[springFiles.size()]);

		// The lock service is created before the Spring beans, which may look it up through
		// getLockService.
		initLockService(cache);
		initSpringBeans(springConfigFileSystemPath, cache, lduService,
				federation, functionHandler);
		// Integer division reports whole seconds, e.g. 2500 ms is logged as 2.
		logger.info(String.format(
				"Persistence service is initialized in %d seconds",
				(System.currentTimeMillis() - tstart) / 1000));
		theCache = cache;
	}

	public static List<String> getSpringFilesToLoadV2(
			PropertiesConfiguration config) {

		// The choice is made by isHistoricalDBSqlEnabled, which reads the static config; the
		// result holds either no file or just the historical SQL file.
		List<String> springFiles = new ArrayList<String>();

		// history db
		if (isHistoricalDBSqlEnabled()) {
			springFiles.add(ConfigUtil.getHistoricalDBSQLSpringConfigFile());
			return springFiles;
		}

		return springFiles;
	}

	public static List<String> getSpringFilesToLoad(
			PropertiesConfiguration config) {

		List<String> springFiles = new ArrayList<String>();

		// alarm db
		if (config.getBoolean(ALARM_DB_IS_SQL, true)) {
			springFiles.add(ConfigUtil.getSQLSpringConfigFile());
		}

		// controller db
		if (config.getBoolean(KV_IS_CASSANDRA, false)) {
			springFiles.add(ConfigUtil.getKVCassandraConfigFile());

			if (config.getBoolean(DB_IS_SQL, false)) {
				springFiles.add(ConfigUtil.getMainDBSQLSpringConfigFile());
			}
		}

		// history db
		if (isHistoricalDBSqlEnabled()) {
			springFiles.add(ConfigUtil.getHistoricalDBSQLSpringConfigFile());
		}

		// proxy db
		springFiles.add(ConfigUtil.getMainProxySpringConfigFile());
		springFiles.add(ConfigUtil.getProxyDBSpringConfigFile());

		springFiles.add(ConfigUtil.getSpringUpgrade2File());

		return springFiles;
	}

	public static Cache getGemfireCache() {
		return theCache;
	}

	public static GlobalKvStore getGlobalPersistence() {

		SpringService service = SpringService.getInstance();
		// Before SpringService.init there is no instance, so callers get null instead of an
		// exception.
		if (service == null) {
			return null;
		}

		// The bean is fetched as IGlobalPersistence and returned through the GlobalKvStore return
		// type.
		return service.getBean("globalPersistence", IGlobalPersistence.class);
	}

	public static boolean isGlobalKvInitialized() {

		SpringService service = SpringService.getInstance();
		if (service == null) {
			return false;
		}

		IGlobalPersistence kvStore = service.getBean("globalPersistence",
				IGlobalPersistence.class);
		// True only when Spring is up and the globalPersistence bean resolves to a non-null
		// object.
		return kvStore != null;
	}

	public static void stopServices() {
		logger.info("Stopping HA Manager");
		// The HA manager is stopped before the Spring context is shut down.
		if (sqlhaManager != null) {
			sqlhaManager.shutdown();
		}
		logger.info("HA Manager stopped");

		SpringService instance = SpringService.getInstance();

		if (instance != null) {
			instance.shutdown();
		}

	}

	public static void initSpringBeans(String[] springConfigFileSystemPath,
			Cache cache, LDUService lduService, LDUFederation federation,
			GemfireFunctionHandler functionHandler) {
		// Passes a null task executor, so this path never starts the job-context purge timer.
		initSpringBeans(springConfigFileSystemPath, cache, lduService,
				federation, functionHandler, null);
	}

	public static void initLockService(Cache cache) {
		String serviceName = "persistenceLockService";

		// Guards against creating a second distributed lock service with the same name in this
		// member.
		if (DistributedLockService.getServiceNamed(serviceName) == null) {
			persistenceLockService = DistributedLockService.create(serviceName,
					cache.getDistributedSystem());
		}
	}

	public static DistributedLockService getLockService() {
		return persistenceLockService;
	}

	public static void initSpringBeans(String[] springConfigFileSystemPath,
			Cache cache, LDUService lduService, LDUFederation federation,
			GemfireFunctionHandler functionHandler, DistributedTaskExecutor taskExecutor) {
		logger.info("Start initializing persistence service...");

		// Spring must be initialized first because every later step looks its objects up from the
		// Spring context.
		initSpring(springConfigFileSystemPath);
		logger.info("Spring is initialized");

		// initliaze the notification service
		KvStoreNotificationHandler notificationHandler = SpringService
				.getInstance().getBean("kvstoreNotificationHandler",
						KvStoreNotificationHandler.class);

		// The handler gets its federation and LDU service before it is registered to receive
		// calls.
		notificationHandler.setFederation(federation);
		notificationHandler.setLduService(lduService);

		functionHandler.registerHandler(notificationHandler);

		IGlobalPersistence gp = SpringService.getInstance().getBean(
				"globalPersistence", IGlobalPersistence.class);

		// Only when the global persistence bean is the old-to-new wrapper are both the wrapper and
		// the underlying Cassandra kvstore bean registered with the function handler.
		if (gp instanceof KvStoreOldToNewWrapper) {
			KvStoreOldToNewWrapper gpNew = SpringService.getInstance().getBean(
					"globalPersistence", KvStoreOldToNewWrapper.class);
			functionHandler.registerHandlers(gpNew);

			GlobalPersistenceCassandraImpl gpCassandra = SpringService
					.getInstance().getBean("kvstore",
							GlobalPersistenceCassandraImpl.class);
			functionHandler.registerHandlers(gpCassandra);
		}

		// The key-value store service is a new object around the same global persistence bean and
		// is registered for remote calls.
		KVStoreService kvStoreServer = new DefaultKVStoreService(gp);
		functionHandler.registerHandler(kvStoreServer);

		// initialize local cache service
		logger.info("initializing cache service...");
		ResourceDataCachingService localCacheService = SpringService
				.getInstance().getBean("resourceDataCachingImpl",
						ResourceDataCachingService.class);
		// Each cache-backed service receives the Gemfire cache before its init call, which is
		// expected to use it.
		localCacheService.setGemfireCache(cache);
		localCacheService.init();
		logger.info("cache service is initialized ...");

		// The bean is cast to the concrete class because its init(cache) method is called
		// directly.
		UserSessionDataServiceImpl userSessionService = (UserSessionDataServiceImpl) SpringService
				.getInstance()
				.getBean(SpringService.Beans.DataService.USER_SESSION_DATA_SERVICE
						.getName());
		userSessionService.init(cache);

		// initialize shardname cache service
		IServerCacheSetup shardNameCacheService = SpringService.getInstance()
				.getBean("resourceShardNameCache", IServerCacheSetup.class);
		shardNameCacheService.setGemfireCache(cache);
		shardNameCacheService.init();

		// initialize global cache service
		GlobalResourceDataService globalCacheService = SpringService
				.getInstance().getBean("globalResourceDataService",
						GlobalResourceDataService.class);
		// The global resource service also receives the LDU service, federation and function
		// handler to reach other nodes.
		globalCacheService.init(lduService, federation, functionHandler);

		// Initialize Describe Data Service
		IAdapterKindDescribeDataService describeDataService = SpringService
				.getBean(SpringService.Beans.DataService.DESCRIBE,
						IAdapterKindDescribeDataService.class);
		describeDataService.initGemfireCache(cache);

		// Initialize Localization Data Service
		LocalizationDataService localizationDataService = SpringService
				.getBean(
						SpringService.Beans.DataService.LOCALIZATION_DATA_SERVICE,
						LocalizationDataService.class);
		localizationDataService.initGemfireCache(cache);

		ISymptomTypeDataService symTypeSvc = SpringService
				.getBean(SpringService.Beans.DataService.SYMPTOM_TYPE,
						ISymptomTypeDataService.class);
		// The symptom type service is initialized without the cache, unlike the describe and
		// localization services above.
		symTypeSvc.init();

		// register persistance stats
		ILDUEntity sqlStatsReporter = (ILDUEntity) SpringService.getInstance()
				.getBean("persistenceStatsReporter", PersistenceStatsReporter.class);
		functionHandler.registerHandler(sqlStatsReporter);

		publishJmxResource(sqlStatsReporter);

		// initialize remote executor
		RemoteExecutor executor = SpringService.getInstance().getBean(
				"remoteExecutor", RemoteExecutor.class);
		// The remote executor gets the cache here; isLeaderNode later asks this same bean.
		executor.init(cache);

		// initialize MetricKeyService
		IMetricKeyDataService metricKeyService = SpringService.getInstance()
				.getBean("metricKeyDataService", IMetricKeyDataService.class);
		// The metric key service is registered as a handler and, through a second lookup of the
		// same bean name, set up with the cache.
		functionHandler.registerHandler(metricKeyService);
		IServerCacheSetup metricKeySetup = SpringService.getInstance().getBean(
				"metricKeyDataService", IServerCacheSetup.class);
		metricKeySetup.setGemfireCache(cache);
		metricKeySetup.init();

		// initialize ClusterUIDGeneratorKVImpl
		ClusterUIDGeneratorKVImpl idGenerator = SpringService.getInstance()
				.getBean("clusterUIDGenerator",
						ClusterUIDGeneratorKVImpl.class);
		// The ID generator only receives the cache here and has no separate init call.
		idGenerator.setCache(cache);

		// initialize PropertyStringMappingKVImpl
		PropertyStringMappingKVImpl mappingImpl = SpringService.getInstance()
				.getBean("propertyStringMapping",
						PropertyStringMappingKVImpl.class);
		functionHandler.registerHandler(mappingImpl);

		// serve the sharding clients' calls that reach this shard
		functionHandler.registerHandlers(new AlarmShardServer(), new AlertShardServer(),
				new AlertNoteShardServer(), new MetricViolationShardServer(),
				new ResourceHealthShardServer(), new RootCauseShardServer(),
				new AlarmShardingSupportServer(), new AlertShardingSupportServer(),
				new AlertNoteShardingSupportServer(), new MetricViolationShardingSupportServer(),
				new ResourceHealthShardingSupportServer(), new RootCauseShardingSupportServer());

		// the host's task executor runs the purge of old job contexts
		startJobContextKvPurgeTimer(taskExecutor);

		logger.info("Persistence service is initialized successfully.");

	}

	private static void publishJmxResource(final ILDUEntity sqlStatsReporter) {
		// Registers an MBean whose metrics are pulled on demand through the callable rather than
		// pushed.
		JmxResource resource = JmxResource
				.newBuilder(
						"vCenter Operations Adapter",
						"vC-Ops-Persistence",
						PlatformEnvironment.getPersistenceResourceName())
						.instanceId(
								PlatformEnvironment.getProcessInstanceId())
								.addMetricDomain(PERSISTENCE_METRIC_DOMAIN)
								.collectCallable(
										new Callable<Serializable>() {
											@Override
											public Serializable call() {
												// Each collection asks the reporter for its current
												// slice metrics.
												List<SliceMetricData> result = sqlStatsReporter
														.collectInternalMetricData()
														.getData();
												// The list is copied into an array, which is
												// Serializable as the callable's return type
												// requires.
												return result
														.toArray(new SliceMetricData[result
														                             .size()]);
											}
										}).build();

		ComponentMetrics.publishResourceMBean(resource, null);

	}

	public static ControllerDBRole getRoleEnum(String val) {
		try {
			// valueOf matches exact constant names, so "master" or a null value ends up as CLIENT.
			return ControllerDBRole.valueOf(val);
		} catch (IllegalArgumentException | NullPointerException e) {
			// Both an unknown name and a null value are logged and fall through to the CLIENT
			// default.
			logger.error(
					"IllegalArgumentException while converting string DB Role: "
							+ val + " to Enum", e);
		}

		return ControllerDBRole.CLIENT;
	}

	/**
	 * An interrupt ends the sleep early, is logged, and the interrupt status is set again for the
	 * caller.
	 */
	static void pause(int sec) {
		try {
			// The seconds are converted to milliseconds in int arithmetic.
			Thread.sleep(sec * 1000);
		} catch (InterruptedException ies) {
			logger.error("sleep interrupted");
			Thread.currentThread().interrupt();
		}
	}

	public static SQLHAInfoCache getControllerdbHAInfoCache() {
		// Returns null instead of throwing when no HA manager was created.
		return ((sqlhaManager == null) ? null : sqlhaManager
				.getSQLDBHAInfoCache());
	}

	public static void setUpLockTrace() {
		String traceLock = "db.tracelock";

		// Reads the static config directly, so properties must already be loaded.
		traceLockEnabled = config.getBoolean("db.tracelock", false);

		if (!traceLockEnabled) {
			logger.info("lock trace disabled");
			return;
		}

		logger.info("lock trace enabled");
		// The separate lock trace logger records the switch-on so its own output shows when
		// tracing began.
		lockTraceLogger.info("lock trace enabled: " + traceLockEnabled);
	}

	public static void initSpring(String[] springConfigFileSystemPath) {
		// Spring is initialized from the given file paths; all bean lookups in this class depend
		// on it.
		SpringService.init(springConfigFileSystemPath);
	}

	//
	//
	// This method generates a unique ID(abstraction) which is used to index the
	// given ObjectType
	//
	public static XDBDocumentID createXDBDocumentID(ObjectType type) {
		return createXDBDocumentID(type, null);
	}

	//
	// This method generates a unique ID(abstraction) which is used to index the
	// given ObjectType
	//
	public static XDBDocumentID createXDBDocumentID(ObjectType type, String uuid)
			throws IllegalArgumentException {
		// A null type is rejected before any ID is built.
		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		}

		// Resource IDs are refused here and must come from a separate generator; Validate throws
		// IllegalArgumentException.
		Validate.isTrue(type != ObjectType.RESOURCE,
				"Use ResourceIdGenerator to create Resource XDBID.");

		XDBDocumentID newId = new XDBDocumentID();
		newId.setType(type);
		// Both null and empty strings produce a fresh random UUID, so an empty string is never
		// kept as the ID.
		if (uuid == null || uuid.isEmpty()) {
			newId.setUUID(UUID.randomUUID().toString());
		} else {
			newId.setUUID(uuid);
		}

		// generate an internal id for collector in both the case (with or
		// without a uuid)
		if (type == ObjectType.COLLECTOR) {
			// Collectors always get a cluster-wide numeric ID from the uidGenerator bean, even
			// when the caller supplied a UUID.
			newId.setInternalId(SpringService.getInstance()
					.getBean("uidGenerator", IUIDGenerator.class)
					.getNextUID(type));
		}

		return newId;
	}

	//
	// Replaces the id in the templateId
	//
	public static XDBDocumentID createFromDocumentIDTemplate(ObjectType type,
			XDBDocumentID templateId) throws IllegalArgumentException {
		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		}

		// This check runs only when assertions are enabled; otherwise a RESOURCE type passes
		// through.
		assert (type != ObjectType.RESOURCE);

		XDBDocumentID newId = new XDBDocumentID();

		newId.setType(type);
		// Only a null template UUID is replaced; an empty one is copied as is.
		if (templateId.getUUID() == null) {
			newId.setUUID(UUID.randomUUID().toString());
		} else {
			newId.setUUID(templateId.getUUID());
		}

		// A template's internal ID takes priority; the generator is asked for a new one only for a
		// collector with none.
		if (templateId.getInternalId() != null) {
			newId.setInternalId(templateId.getInternalId());
		} else if (type == ObjectType.COLLECTOR) {
			newId.setInternalId(SpringService.getInstance()
					.getBean("uidGenerator", IUIDGenerator.class)
					.getNextUID(type));
		}

		return newId;
	}

	/**
	 * This method is used to execute code inside transaction.
	 * 
	 * @param callBlock
	 * @param <V>
	 * @return the return value from callBlock.call
	 */
	public static <V> V executeInTransaction(Callable<V> callBlock) {
		// The transaction support bean is looked up on each call, so Spring must be initialized
		// before use.
		ITransactionPropagationSupport supportImpl = SpringService.getInstance()
				.getBean("transactionPropagationSupport",
						ITransactionPropagationSupport.class);
		return supportImpl.executeInTransaction(callBlock);
	}

	public static <V> V executeInTransaction(Callable<V> callBlock,
			TransactionAttribute attribute) {
		ITransactionPropagationSupport supportImpl = SpringService.getInstance()
				.getBean("transactionPropagationSupport",
						ITransactionPropagationSupport.class);
		return supportImpl.executeInTransaction(callBlock, attribute);
	}

	public static <V> V executeInNewTransaction(Callable<V> callBlock,
			TransactionAttribute attribute) {
		ITransactionPropagationSupport supportImpl = SpringService.getInstance()
				.getBean("transactionPropagationSupport",
						ITransactionPropagationSupport.class);
		// Passes the attribute to the bean's new-transaction entry point rather than the one that
		// can join an existing transaction.
		return supportImpl.executeInNewTransaction(callBlock, attribute);
	}

	//
	// Rolls back Gemfire Transactions
	//
	private static void rollbackGemfireTransaction(CacheTransactionManager txMgr) {
		// Rollback errors are logged and swallowed so the original failure is what reaches the
		// caller.
		try {
			if (txMgr != null) {
				txMgr.rollback();
			}
		} catch (Exception ex) {
			logger.info("exception in rollback, " + ex);
		}
	}

	private static <V> V executeInGemfireTransactionInternal(
			Callable<V> callBlock, Cache gemfireCache)
			throws CommitConflictException {
		CacheTransactionManager txMgr = gemfireCache
				.getCacheTransactionManager();

		try {
			// begin transaction if none exists
			boolean isOwner = (!txMgr.exists()) ? true : false;
			if (isOwner) {
				txMgr.begin();
			}
			V retVal = callBlock.call();

			// commit transaction if we are responsible for opening it
			if (isOwner) {
				// A conflict found at commit surfaces here as CommitConflictException and goes to
				// the first catch.
				txMgr.commit();
			}

			return retVal;
		} catch (CommitConflictException ex) {
			logger.debug("caught a CommitConflictException:" + ex + ", retry");
			rollbackGemfireTransaction(txMgr);
			throw ex;
		} catch (Exception ex) {
			logger.error("caught a general exception:" + ex);
			logger.error("stack trace:" + ExceptionUtils.getFullStackTrace(ex));
			// Rollback is called on the current transaction whether or not this call opened it.
			rollbackGemfireTransaction(txMgr);
			// Any other failure, checked or not, is wrapped in a RuntimeException, which the retry
			// loop does not retry.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * This method is used to execute code inside gemfire transaction.
	 * 
	 * @param callBlock
	 * @param gemfireCache
	 * @param <V>
	 * @return the return value from callBlock.call
	 */
	public static <V> V executeInGemfireTransaction(Callable<V> callBlock,
			Cache gemfireCache) {
		int tryCount = 0;

		while (true) {
			try {
				V retVal = executeInGemfireTransactionInternal(callBlock,
						gemfireCache);
				return retVal;
			} catch (CommitConflictException ex) {
				// The counter rises per conflict, so with 12 allowed attempts the 12th conflict is
				// thrown after 11 pauses.
				tryCount++;
				if (tryCount >= gemfireRetryCount) {
					logger.error("exhausted retry limit after "
							+ gemfireRetryCount * gemfirePauseSec + " seconds");
					logger.error("stack trace:"
							+ ExceptionUtils.getFullStackTrace(ex));
					throw ex;
				} else {
					logger.warn(
							"caught CommitConflictException: " + ex + ", retryCount: {}",
							tryCount);
					// Each pause lasts 5 plus 0 to 4 seconds, i.e. 5 to 9 seconds, so conflicting
					// nodes are less likely to retry together.
					pause(gemfirePauseSec + r.nextInt(gemfirePauseSec));
					// pause restores the interrupt flag, so an interrupted sleep ends the retries
					// and rethrows the last conflict.
					if (Thread.currentThread().isInterrupted()) {
						throw ex;
					}
				}
			} catch (RuntimeException ex) {
				// Non-conflict failures go straight to the caller without retrying.
				throw ex;
			}
		}
	}

	//
	// returns true if the current node is the leader
	//
	public static boolean isLeaderNode() {
		RemoteExecutor executor = SpringService.getInstance().getBean(
				"remoteExecutor", RemoteExecutor.class);
		// Leadership is decided by the remote executor bean set up in initSpringBeans.
		return executor.isLeaderNode();
	}

	private static PropertiesConfiguration getPersistenceConfig() {
		if (config == null) {
			// Unlike the SQL flag helpers this does not load the file lazily, so callers fail fast
			// before loadPersistenceProps.
			throw new RuntimeException("Persistence not initialized");
		}

		return config;
	}

	public static boolean searchProfilingEnabled() {
		PropertiesConfiguration config = getPersistenceConfig();
		// Profiling is on unless the property explicitly disables it.
		return config.getBoolean("enableSearchProfiling", true);
	}

	public static boolean isAlarmDBSqlEnabled() {
		// Returns false without loading the file when properties have not been read yet.
		if (config != null) {
			return config.getBoolean(ALARM_DB_IS_SQL, false);
		}
		return false;
	}

	public static boolean isHistoricalDBSqlEnabled() {
		// Also reports false before properties are loaded, which affects getSpringFilesToLoadV2
		// when called early.
		if (config != null) {
			return config.getBoolean(HISTORY_DB_IS_SQL, false);
		}
		return false;
	}

	public static boolean isCentralDBSqlEnabled() {
		// This check loads properties on demand, unlike the alarm and history flag checks.
		if (config == null) {
			loadPersistenceProps();
		}
		boolean isKVEnabled = config.getBoolean(KV_IS_CASSANDRA, false);
		boolean isCentralSQLEnabled = config.getBoolean(DB_IS_SQL, false);
		// Central SQL counts as enabled only when both the Cassandra KV flag and the SQL flag are
		// true.
		return (isKVEnabled && isCentralSQLEnabled);
	}

	public static boolean isKvCassandraEnabled() {
		if (config == null) {
			loadPersistenceProps();
		}

		return config.getBoolean(KV_IS_CASSANDRA, false);
	}

	public static final String SHUTDOWN_WAIT_SECONDS = "shutdownWaitSeconds";
	public static final long DEFAULT_SHUTDOWN_WAIT_SECONDS = 30;
	public static final String PERSISTENCE_METRIC_DOMAIN = "com.vmware.vcops.metric.persistence";

	public static void startJobContextKvPurgeTimer(DistributedTaskExecutor taskExecutor) {
		String taskName = JobContextKvPurgeTimer.class.getSimpleName();
		try {
			// No executor means no timer, which is the case on the initSpringBeans path without a
			// task executor.
			if (taskExecutor == null) {
				return;
			}

			DistributedTask jobContextPurgeTimer = taskExecutor.getTask(taskName);
			// A new timer is submitted only when none is registered under this name or the
			// existing one has failed.
			if (jobContextPurgeTimer == null || jobContextPurgeTimer.getState().getStatus() == DistributedTask.DistributedTaskState.Status.FAILED) {
				taskExecutor.execute(new JobContextKvPurgeTimer());
				logger.info("DistributedTask JobContextKvPurgeTimer has been put to distributed tasks pool");
			}

		} catch (AlreadyRunningException e) {
			logger.info(taskName + " is already running");
		} catch (DistributedTaskException e) {
			logger.error("Failed to launch " + taskName
					+ " upon startup: " + e.getMessage(), e);
		}
	}
}
