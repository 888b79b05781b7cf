/*
 * Stores adapter kind definitions as XML in the adapter_kind SQL table and mirrors them in a
 * replicated Geode region keyed by the lower-cased adapter kind key; fetch, fetchAll and the name
 * and search lookups read from that region. Writes go through doInsert, doUpdate and doDelete,
 * each in a REQUIRED Spring transaction. None of them touches the region directly: each hands a
 * callback and its argument to the transaction helper, which leads to insertOrUpdateCache or
 * removeFromCache. Changes to one adapter kind are serialized by UpdateAdapterWithLock: it takes a
 * LockManager lock on the key, then fetchAndLock reads the row with SELECT FOR UPDATE, the code
 * edits that copy and insertOrUpdate saves it. initGemfireCache must run after the JDBC template
 * and converter are set, because it creates the region and loads it from the database.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.collect.ImmutableList;
import com.integrien.alive.common.Lock;
import com.integrien.alive.common.LockManager;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindDescribe;
import com.integrien.alive.common.adapters.OpenAPIAdapter;
import com.integrien.alive.common.computedmetric.CMValidator;
import com.integrien.alive.common.exception.ContentDescribeException;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.CommonConstants.AdapterKindType;
import com.integrien.alive.common.util.CommonConstants.ResourceKindSubtype;
import com.integrien.alive.common.util.CommonConstants.ResourceKindType;
import com.integrien.alive.common.util.CopyUtil;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.AdapterKindDescribeListener;
import com.vmware.statsplatform.persistence.IUUIDConverter;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SimpleTransactionCallback;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ComputedMetrics;
import com.vmware.statsplatform.persistence.metadata.ContentDescribeData;
import com.vmware.statsplatform.persistence.metadata.CredentialKind;
import com.vmware.statsplatform.persistence.metadata.CustomGroupMetrics;
import com.vmware.statsplatform.persistence.metadata.DescribeConversionUtil;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.PowerState;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.ResourceKindIdentifier;
import com.vmware.statsplatform.persistence.metadata.describe.AdapterPolicyValidator;
import com.vmware.statsplatform.persistence.metadata.describe.ComputedMetricExpressions;
import com.vmware.statsplatform.persistence.metadata.describe.ContentDescribeProcessor;
import com.vmware.statsplatform.persistence.metadata.describe.DescribeProcessor;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.LanguageNamesDescriber;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindDescriber;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindTypeSubtypes;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.util.AdapterKindAttrsUpdateHelper;
import com.vmware.statsplatform.persistence.util.AdapterKindAttrsUpdateHelper.MetricUpdateSet;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.statsplatform.persistence.util.SpringTransactionHelper;
import com.vmware.statsplatform.persistence.utility.resourcekind.search.ResourceKindsSearchQueryParam;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindDefaultsParam.ResourceKindDefault;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition.StringConditionOperator;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Implements the adapter kind describe service on top of a SQL table plus a Geode region. The
 * constructor takes the transaction pieces and peer services. The setters for the JdbcTemplate and
 * IUUIDConverter must be called before initGemfireCache or any write.
 */
public class AdapterKindDescribeDataServiceSqlImpl implements IAdapterKindDescribeDataService {
    static Logger          logger = LoggerFactory.getLogger(AdapterKindDescribeDataServiceSqlImpl.class);
    private DataSourceTransactionManager txnManager;
    private SpringTransactionHelper txnHelper;
    private IUserDataService             userDataService;
    private ISymptomDefinitionDataService symptomDefinitionDataService;
    private JdbcTemplate jdbcTemplate;
    private IUUIDConverter converter;
    /**
     * Callbacks bound to this instance under the names of the two public cache methods. doInsert
     * and doUpdate register processInsertOrUpdateCB with the AdapterKind just written; doDelete
     * registers processRemoveCB with the lower-cased key.
     */
    private SimpleTransactionCallback processInsertOrUpdateCB = null;
    private SimpleTransactionCallback processRemoveCB = null;

    private Cache gemfireCache;
    /**
     * Region named ADAPTER_KIND_MAP. Keys are the adapter kind key in lower case, so lookups for
     * "MyAdapter" and "myadapter" hit the same entry. It is null until initGemfireCache has run.
     */
    private Region<String, AdapterKind> adapterCache;
    /**
     * Copy-on-write list, so the listener's executor tasks can iterate it while registerListener
     * adds entries. Each iteration sees a stable snapshot.
     */
    private CopyOnWriteArrayList<AdapterKindDescribeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Builds the two commit callbacks here, so they exist before any write method registers them
     * with txnHelper.
     */
    public AdapterKindDescribeDataServiceSqlImpl(DataSourceTransactionManager txnManager
            , SpringTransactionHelper txnHelper
            , IUserDataService userDataService
            , ISymptomDefinitionDataService symptomDefinitionDataService) {
        this.txnManager = txnManager;
        this.txnHelper = txnHelper;
        this.userDataService = userDataService;
        this.symptomDefinitionDataService = symptomDefinitionDataService;
        this.processInsertOrUpdateCB = new SimpleTransactionCallback(this, "insertOrUpdateCache");
        this.processRemoveCB = new SimpleTransactionCallback(this, "removeFromCache");
    }

    /**
     * Used by every SQL statement in this class, including the initial load in initGemfireCache,
     * so it must be set first.
     */
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setConverter(IUUIDConverter converter) {
        this.converter = converter;
    }
    /**
     * Startup sequence: remember the cache, create the replicated region (with its listener when
     * enabled), then load the database rows into it. Calling it twice would try to create the same
     * region name again.
     */
    @Override
    public void initGemfireCache(Cache gemfireCache) {
        logger.info("AdapterKindDescribeDataService init started...");
        this.gemfireCache = gemfireCache;
        createRegion();
        initCacheFromDB();
        logger.info("AdapterKindDescribeDataService init finished");
    }

    /**
     * Null listeners are ignored. The list keeps duplicates, so registering the same listener
     * twice makes it get notified twice.
     */
    @Override
    public void registerListener(AdapterKindDescribeListener listener) {
        if (listener == null) return;
        listeners.add(listener);
    }

    /**
     * Empties the whole region. Because the region is REPLICATE, the clear affects the shared
     * copy, not just this member's view.
     */
    void clearCache() {
        adapterCache.clear();
    }

    /**
     * Creates the region from the REPLICATE shortcut, so every member holds a full copy of the
     * adapter kinds.
     */
    private void createRegion() {
        logger.info("create gemfire cache regions:");
        RegionFactory<String, AdapterKind> factory = gemfireCache.<String, AdapterKind>createRegionFactory(RegionShortcut.REPLICATE) ;
        // The listener that forwards name changes is attached only when the alarm DB SQL flag is
        // on. Otherwise region changes trigger no name updates and no AdapterKindDescribeListener
        // callbacks.
        if( PersistenceService.isAlarmDBSqlEnabled()) {
            factory.addCacheListener(new AdapterCacheListener());
        }
        adapterCache = factory.create("ADAPTER_KIND_MAP");
    }

    /**
     * PROPAGATION_REQUIRED joins a transaction already active on this manager in the thread, or
     * starts a new one. Because of that, the commit calls in this class only finish the physical
     * transaction when they started it.
     */
    protected TransactionStatus getDefaultTransaction() {
        return txnManager.getTransaction(new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED));
    }
    /**
     * Any failure during rollback is swallowed, so the caller can rethrow the original exception
     * instead of one raised by the rollback. A null status is a no-op, which covers failures
     * thrown by getDefaultTransaction itself.
     */
    protected void rollback(TransactionStatus st) {
        try {
            if(st != null) txnManager.rollback(st);
        } catch(Throwable e) {
        }
    }
    /**
     * Rejects a null status before delegating, so a missing transaction surfaces as an error
     * rather than being silently skipped.
     */
    protected void commit(TransactionStatus st) {
        if(st == null) throw new RuntimeException("null TransactionStatus");
        txnManager.commit(st);
    }

    /**
     * Maps one row whose first selected column holds the adapter kind XML into an AdapterKind
     * through AdapterKind.fromXMLString.
     */
    static class AdapterKindRowMapper implements RowMapper<AdapterKind> {

        @Override
        public AdapterKind mapRow(ResultSet rs, int rowNum) throws SQLException {
            String xmlString = rs.getString(1);
            return AdapterKind.fromXMLString(xmlString);
        }
    }
    /**
     * Reads every row straight from the database, bypassing the region. It is used at startup and
     * for migration. Errors are logged, rolled back and rethrown.
     */
    private List<AdapterKind> getAllFromDB() {
        final String sql = "select fields from adapter_kind";
        TransactionStatus st = null;
        try {
            st = getDefaultTransaction();
            List<AdapterKind> results = jdbcTemplate.query(sql, new AdapterKindRowMapper());
            commit(st);
            return results;
        } catch(RuntimeException ex) {
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
    }
    /**
     * Loads the database rows into the region at startup. A key already present is left as is,
     * because another member of the replicated region may have filled it first. Two rows whose
     * keys differ only in case map to one region key, and the first row read wins.
     */
    private void initCacheFromDB() {
        List<AdapterKind> adapterKinds = getAllFromDB();
        for (AdapterKind ak : adapterKinds) {
            String key = ak.getKey().toLowerCase();
            logger.info("adapter kind key:" + key);
            if (adapterCache.containsKey(key)) {
                logger.info("key is already in cache, skip");
                if (logger.isInfoEnabled()) {
                    logger.info(adapterCache.get(key).getSummaryInfo());
                }
                continue;
            }
            logger.info("add adapter to cache");
            insertOrUpdateCache(ak);
        }
    }
    /**
     * Region writer used by the insert and update commit callback and by the startup load. It
     * lower-cases the key and sorts the language names before storing, so readers of the region
     * see sorted names.
     */
    public void insertOrUpdateCache(AdapterKind data) {
        logger.info("update cache, key = " + data.getKey() + ", sorting all language names of adapter");
        String key = data.getKey().toLowerCase();
        data.sortAllLanguageNames();
        adapterCache.put(key, data);
    }
    /**
     * Region remover used by the delete commit callback. Lower-casing keeps it matching keys
     * stored by insertOrUpdateCache.
     */
    public void removeFromCache(String adapterKindKey) {
        logger.info("remove cache, key = " + adapterKindKey + "");
        String key = adapterKindKey.toLowerCase();
        adapterCache.remove(key);
    }

    /**
     * A null collection means every adapter kind (through fetchAll); an empty one gives an empty
     * list. Unknown keys are dropped, so the result can be shorter than the input. Found entries
     * are deep-copied, so callers may change them without touching the region.
     */
    @Override
    public List<AdapterKind> fetchByKeys(Collection<String> keys) {
        if (keys == null) return fetchAll();
        if (keys.isEmpty()) {
            return Collections.emptyList();
        }
        List<AdapterKind> aks = new ArrayList<AdapterKind>();
        for (String key : keys) {
            AdapterKind ak = fetchInternal(key);
            if (ak != null) {
                long startTime = System.currentTimeMillis();
                aks.add(CopyUtil.deepCopy(ak));
                if (logger.isDebugEnabled()) {
                    logger.debug("DeepCopy of the adapter object took:"+(System.currentTimeMillis() - startTime)+" ms.");
                }
            }
        }
        return aks;
    }

    /**
     * Returns a deep copy of each value in the region, so a caller can edit the results and hand
     * them to insertOrUpdate without affecting the cache until the commit callback runs.
     */
    @Override
    public List<AdapterKind> fetchAll(){
        List<AdapterKind> retVal = new ArrayList<AdapterKind>();
        for(AdapterKind cachedAdapter : adapterCache.values()){
            retVal.add(CopyUtil.deepCopy(cachedAdapter));
        }
        return retVal;
    }
    /**
     * Plain region read with no row lock and no copy step.
     */
    private AdapterKind fetchInternal(String key) {
        return fetchAndLock(key, false);
    }
    /**
     * With bForUpdate false, it returns what the region holds for the lower-cased key. With
     * bForUpdate true, it first checks that the key is in the region, then reads the database row
     * with SELECT FOR UPDATE. When called inside an outer transaction, the row lock lasts until
     * that transaction ends. A key missing from the region returns null even if the row exists in
     * the database.
     */
    @Override
    public AdapterKind fetchAndLock(String key, boolean bForUpdate) {
        assert key != null;
        AdapterKind ak = adapterCache.get(key.toLowerCase());
        if (ak == null) {
            logger.info("Adapter kind is not found in AdapterKindCache region for key:" + key);
            return null;
        } else if (bForUpdate) {
            // Lock the row in the database and return a copy of the stored adapter kind.
            final String sql = "select fields from adapter_kind where key = ? for update";
            TransactionStatus st = null;
            AdapterKind retVal = null;
            try{
                st = getDefaultTransaction();
                // The query passes the key as given, so the row lookup depends on how the database
                // compares the stored key with the caller's case.
                List<AdapterKind> adapterFetched = jdbcTemplate.query(sql,new Object[]{key}, new AdapterKindRowMapper());
                // No row means retVal stays null and is returned after a normal commit rather than
                // raising an error.
                if(adapterFetched == null || adapterFetched.size() == 0){
                    logger.warn("no adapter for key:" + key);
                }else{
                    retVal = CopyUtil.deepCopy(adapterFetched.get(0));
                }
                commit(st);
                return retVal;
            }catch(RuntimeException ex){
                logger.error("error:", ex);
                rollback(st);
                throw ex;
            }
        }
        return ak;
    }

    /**
     * Passing null asks getAdapterKinds for every adapter kind. The map compares keys
     * case-insensitively, and an adapter kind appears only when it has custom group metrics that
     * produce at least one expression. doCrossAdapterValidation relies on this method to see the
     * other adapters' metrics.
     */
    @Override
    public Map<String, ComputedMetricExpressions> getCustomGroupMetrics(Set<String> adapterKindKeys) {
        Collection<AdapterKind> adapterKinds = getAdapterKinds(adapterKindKeys);
        Map<String, ComputedMetricExpressions> result = new TreeMap<String, ComputedMetricExpressions>(String.CASE_INSENSITIVE_ORDER);
        for (AdapterKind adapterKind : adapterKinds) {
            if (adapterKind != null) {
                CustomGroupMetrics customGroupMetrics = adapterKind.getCustomGroupMetrics();
                if (customGroupMetrics != null) {
                    ComputedMetricExpressions cgExpressions = new ComputedMetricExpressions(customGroupMetrics.getComputedMetrics());
                    if (!cgExpressions.metricExpressions.isEmpty()) {
                        result.put(adapterKind.getKey(), cgExpressions);
                    }
                }
            }
        }

        return result;
    }

    /**
     * A null key is rejected with IllegalArgumentException. An unknown adapter kind or resource
     * kind yields null, logged at debug level, rather than an exception.
     */
    @Override
    public PowerState getResourceKindPowerState(ResourceKindKey resourceKindKey) {
        if (resourceKindKey == null) {
            throw new IllegalArgumentException("resourceKindKey is null");
        }
        AdapterKind adapterKind = fetchWillNotModify(resourceKindKey.adapterKind);
        if (adapterKind == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("adapter kind not found for key = " + resourceKindKey.adapterKind);
            }
            return null;
        }

        ResourceKind resourceKind = adapterKind.getResourceKindWithKey(resourceKindKey.resourceKind);
        if (resourceKind == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("resource kind not found for key = " + resourceKindKey);
            }
            return null;
        }

        return resourceKind.getPowerState();
    }

    /**
     * Produces a map from "adapterKey:resourceKindKey" to a locale-to-name map. For example,
     * adapter "A" with resource kind "Host" whose nameKey has en "Host System" gives {"A:Host":
     * {"en": "Host System"}}. Resource kinds whose nameKey has no localized text are left out.
     */
    @Override
    public Map<String, Map<String, String>> getResourceKindNames(AdapterKind adapterKind) {
        // A null list short-circuits here, because the loop below would otherwise fail on it.
        if (adapterKind.getResourceKinds() == null) {
            return Collections.emptyMap();
        }

        Map<Integer, Map<String, String>> nameKeyMap = getNameKeyMap(adapterKind.getNamesMap());

        Map<String, Map<String, String>> resKindNameMap = new HashMap<String, Map<String, String>>();
        for (ResourceKind resKind : adapterKind.getResourceKinds()) {
            String resKindKey = adapterKind.getKey() + ":" + resKind.getKey();
            Integer nameKey = resKind.getNameKey();
            Map<String, String> localeToNameMap = nameKeyMap.get(nameKey);
            if (localeToNameMap != null) {
                for (Map.Entry<String, String> entry : localeToNameMap.entrySet()) {
                    addToDefNameMap(resKindNameMap, resKindKey, entry.getKey(), entry.getValue());
                }
            }
        }
        return resKindNameMap;
    }

    /**
     * Same shape as getResourceKindNames, but keyed by alert definition id. The alert definitions
     * come from userDataService, and each is resolved against this adapter's names through its
     * nameKey.
     */
    @Override
    public Map<String, Map<String, String>> getAlertDefinitionNames(AdapterKind adapterKind) {
        Map<Integer, Map<String, String>> nameKeyMap = getNameKeyMap(adapterKind.getNamesMap());

        Map<String, Map<String, String>> alertDefNameMap = new HashMap<String, Map<String, String>>();
        for (AlertDefinitionData alertDef : userDataService.getAlertDefinitionsForAdapter(adapterKind.getKey())) {
            Integer nameKey = alertDef.getNameKey();
            if (nameKeyMap.get(nameKey) != null) {
                for (Map.Entry<String, String> entry : nameKeyMap.get(nameKey).entrySet()) {
                    addToDefNameMap(alertDefNameMap, alertDef.getAlertDefinitionId(), entry.getKey(), entry.getValue());
                }
            }
        }
        return alertDefNameMap;
    }

    /**
     * Same as the alert variant, but for symptom definitions from symptomDefinitionDataService,
     * keyed by their unique key.
     */
    @Override
    public Map<String, Map<String, String>> getSymptomDefinitionNames(AdapterKind adapterKind) {
        Map<Integer, Map<String, String>> nameKeyMap = getNameKeyMap(adapterKind.getNamesMap());

        Map<String, Map<String, String>> symptomDefNameMap = new HashMap<String, Map<String, String>>();
        for (SymptomDefinitionData symptomDef : symptomDefinitionDataService.getSymptomDefinitionsForAdapter(adapterKind.getKey())) {
            Integer nameKey = symptomDef.getNameKey();
            if (nameKeyMap.get(nameKey) != null) {
                for (Map.Entry<String, String> entry : nameKeyMap.get(nameKey).entrySet()) {
                    addToDefNameMap(symptomDefNameMap, symptomDef.getUniqueKey(), entry.getKey(), entry.getValue());
                }
            }
        }

        return symptomDefNameMap;
    }

    /**
     * Turns the per-language name lists into nameKey -> locale -> short description. For example,
     * en [(7,"CPU")] and fr [(7,"Processeur")] give {7: {en: "CPU", fr: "Processeur"}}. A null
     * list gives an empty map.
     */
    private Map<Integer, Map<String, String>> getNameKeyMap(List<LanguageNames> namesMap) {
        Map<Integer, Map<String, String>> nameKeyMap = new HashMap<Integer, Map<String, String>>();
        if (namesMap != null) {
            for (LanguageNames lns : namesMap) {
                String locale = lns.getLang();
                for (LocalizedName ln : lns.getNames()) {
                    addToNameKeyMap(nameKeyMap, ln.getKey(), locale, ln.getShortDescription());
                }
            }
        }
        return nameKeyMap;
    }

    private void addToNameKeyMap(Map<Integer, Map<String, String>> nameKeyMap, Integer nameKey, String locale, String localizedStr) {
        Map<String, String> localeToStr = nameKeyMap.get(nameKey);
        if (localeToStr == null) {
            localeToStr = new HashMap<String, String>();
            nameKeyMap.put(nameKey, localeToStr);
        }
        // If a language lists the same key twice, or a language appears twice, the later
        // description replaces the earlier one.
        localeToStr.put(locale, localizedStr);
    }

    /**
     * Entries with a null locale or a null text are dropped, so the resulting maps hold no null
     * keys or values for the name service.
     */
    private void addToDefNameMap(Map<String, Map<String, String>> alertDefNameMap, String definitionId, String locale, String localizedStr) {
        if (locale == null || localizedStr == null) {
            return;
        }
        Map<String, String> localeToStr = alertDefNameMap.get(definitionId);
        if (localeToStr == null) {
            localeToStr = new HashMap<String, String>();
            alertDefNameMap.put(definitionId, localeToStr);
        }
        localeToStr.put(locale, localizedStr);
    }

    /**
     * Region listener that turns adapter kind changes into name table updates and listener
     * notifications. Name maps are computed on the calling thread, and the database calls and
     * notifications run on the shared executor, so region operations do not wait for them.
     */
    private class AdapterCacheListener extends CacheListenerAdapter<String, AdapterKind> {

        private ExecutorService executors;
        private AlarmDBNameSqlDataService nameService;

        /**
         * Looks up its executor and name service from the Spring context when createRegion builds
         * it. Both beans must exist before initGemfireCache runs with the alarm DB flag on.
         */
        public AdapterCacheListener() {
            executors = SpringService.getInstance().getBean("alarmDBNameUpdateExecutorService", ExecutorService.class);
            nameService = SpringService.getInstance().getBean("alarmDBNameDataService", AlarmDBNameSqlDataService.class);
        }

        /**
         * A newly created entry has no old names to compare with, so every non-empty name map is
         * sent in full.
         */
        @Override
        public void afterCreate(EntryEvent<String, AdapterKind> event) {
            final AdapterKind adapterKind = event.getNewValue();
            final Map<String, Map<String, String>> alertDefinitionNames =
                    AdapterKindDescribeDataServiceSqlImpl.this.getAlertDefinitionNames(adapterKind);
            final Map<String, Map<String, String>> symptomDefinitionNames =
                    AdapterKindDescribeDataServiceSqlImpl.this.getSymptomDefinitionNames(adapterKind);
            final Map<String, Map<String, String>> resKindNames =
                    AdapterKindDescribeDataServiceSqlImpl.this.getResourceKindNames(adapterKind);
            // The task captures the precomputed maps and the new AdapterKind. Work in it finishes
            // after afterCreate has returned.
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    if (!alertDefinitionNames.isEmpty()) {
                        nameService.updateAlertNames(alertDefinitionNames);
                    }
                    if (!symptomDefinitionNames.isEmpty()) {
                        nameService.updateSymptomNames(symptomDefinitionNames);
                    }
                    if (!resKindNames.isEmpty()) {
                        nameService.updateResourceKindNames(resKindNames);
                    }
                    // A failing listener is logged and skipped, so the remaining listeners are
                    // still notified.
                    for (AdapterKindDescribeListener listener: listeners) {
                        try {
                            listener.update(adapterKind);
                        } catch (Exception ex) {
                            logger.error("failed to notify listner: " + ex.getMessage(), ex);
                        }
                    }
                }
            });
        }

        /**
         * No name updates or listener notifications are made when an entry is removed from the
         * region.
         */
        public void afterDestroy(EntryEvent<String, AdapterKind> event) {
        }

        /**
         * Computes the old and new name maps on the event thread. The task then sends only
         * additions and changes found by compareNameMaps, so an update that alters no names makes
         * no name-service calls. It still notifies the listeners.
         */
        @Override
        public void afterUpdate(EntryEvent<String, AdapterKind> event) {
            final Map<String, Map<String, String>> oldAlertDefinitionNames =
                    AdapterKindDescribeDataServiceSqlImpl.this.getAlertDefinitionNames(event.getOldValue());
            final Map<String, Map<String, String>> newAlertDefinitionNames =
                    AdapterKindDescribeDataServiceSqlImpl.this.getAlertDefinitionNames(event.getNewValue());
            final Map<String, Map<String, String>> oldSymptomDefinitionNames =
                    AdapterKindDescribeDataServiceSqlImpl.this.getSymptomDefinitionNames(event.getOldValue());
            final Map<String, Map<String, String>> newSymptomDefinitionNames =
                    AdapterKindDescribeDataServiceSqlImpl.this.getSymptomDefinitionNames(event.getNewValue());
            final Map<String, Map<String, String>> oldResKindNames =
                    AdapterKindDescribeDataServiceSqlImpl.this.getResourceKindNames(event.getOldValue());
            final Map<String, Map<String, String>> newResKindNames =
                    AdapterKindDescribeDataServiceSqlImpl.this.getResourceKindNames(event.getNewValue());
            final AdapterKind adapterKind = event.getNewValue();
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Map<String, String>> alertNamesToAddOrUpdate = new HashMap<String, Map<String, String>>();
                    Map<String, Map<String, String>> sympNamesToAddOrUpdate = new HashMap<String, Map<String, String>>();
                    compareNameMaps(oldAlertDefinitionNames, newAlertDefinitionNames, alertNamesToAddOrUpdate);
                    compareNameMaps(oldSymptomDefinitionNames, newSymptomDefinitionNames, sympNamesToAddOrUpdate);
                    if (!alertNamesToAddOrUpdate.isEmpty()) {
                        nameService.updateAlertNames(alertNamesToAddOrUpdate);
                    }
                    if (!sympNamesToAddOrUpdate.isEmpty()) {
                        nameService.updateSymptomNames(sympNamesToAddOrUpdate);
                    }
                    Map<String, Map<String, String>> rkNamesToAddOrUpdate = new HashMap<String, Map<String, String>>();
                    compareNameMaps(oldResKindNames, newResKindNames, rkNamesToAddOrUpdate);
                    if (!rkNamesToAddOrUpdate.isEmpty()) {
                        nameService.updateResourceKindNames(rkNamesToAddOrUpdate);
                    }
                    for (AdapterKindDescribeListener listener: listeners) {
                        try {
                            listener.update(adapterKind);
                        } catch (Exception ex) {
                            logger.error("failed to notify listner: " + ex.getMessage(), ex);
                        }
                    }
                }
            });
        }

        /**
         * Collects what is new or changed in newNames compared with oldNames. An id missing from
         * oldNames is copied whole; otherwise only locales that are missing or differ are added.
         * Example: old {a: {en: X}}, new {a: {en: X, fr: Y}, b: {en: Z}} gives {a: {fr: Y}, b:
         * {en: Z}}. Ids or locales present only in oldNames are not reported.
         */
        private void compareNameMaps(Map<String, Map<String, String>> oldNames, Map<String, Map<String, String>> newNames,
                Map<String, Map<String, String>> namesToAddOrUpdate) {

            for (Map.Entry<String, Map<String, String>> entry : newNames.entrySet()) {
                String definitionId = entry.getKey();
                Map<String, String> newName = entry.getValue();
                Map<String, String> oldName = oldNames.get(definitionId);
                if ( oldName == null) {
                    namesToAddOrUpdate.put(definitionId, newName);
                    continue;
                }

                for (Map.Entry<String, String> nameEntry : newName.entrySet()) {
                    String locale = nameEntry.getKey();
                    String newVal = nameEntry.getValue();
                    String oldVal = oldName.get(locale);
                    if (oldVal == null || !oldVal.equals(newVal) ) {
                        addToNameMap(namesToAddOrUpdate, definitionId, locale, newVal);
                    }
                }
            }
        }

        /**
         * Gets or creates the inner locale map for the id and stores the value in it.
         */
        private void addToNameMap(Map<String, Map<String, String>> nameMap, String definitionId, String locale, String value) {
            Map<String, String> localeToName = nameMap.get(definitionId);
            if (localeToName == null) {
                localeToName = new HashMap<String, String>();
                nameMap.put(definitionId, localeToName);
            }
            localeToName.put(locale, value);
        }
    }


    /**
     * Accepts a TAG type with no subtype, or a GROUP type with subtype GROUP_RULES_MANAGED. Any
     * other type, or a mismatched subtype, throws RuntimeException.
     */
    private void checkIsApplicable(CommonConstants.ResourceKindType type, CommonConstants.ResourceKindSubtype subtype) {
        if (type == CommonConstants.ResourceKindType.TAG) {
            if (subtype != null) {
                throw new RuntimeException("ResourceKindSubtype should be null");
            }
        } else if (type == CommonConstants.ResourceKindType.GROUP) {
            if (subtype != CommonConstants.ResourceKindSubtype.GROUP_RULES_MANAGED) {
                throw new RuntimeException("ResourceKindSubtype should be GROUP_RULES_MANAGED");
            }
        } else {
            throw new RuntimeException("ResourceKind type should be Tag or GROUP");
        }
    }

    /**
     * Guards the dynamic resource kind operations. The checks run in order: adapter kind present,
     * adapter kind equal to "Container" ignoring case, name present, then type and subtype through
     * checkIsApplicable. The first failure throws.
     */
    private void checkValidity(String adapterKind, ResourceKind resourceKind, String resourceKindName) {
        if (adapterKind == null || adapterKind.isEmpty()) {
            throw new RuntimeException("AdapterKind is null or empty");
        } else if (!("Container".equalsIgnoreCase(adapterKind))) {
            throw new RuntimeException("Only Container adapter kinds are currently supported");
        } else if (resourceKindName == null || resourceKindName.isEmpty()) {
            throw new RuntimeException("ResourceKindName is null or empty");
        } else {
            checkIsApplicable(resourceKind.getType(), resourceKind.getSubType());
        }
    }
    /**
     * Registers the given name as a new localized name in the adapter kind's best existing
     * language, then copies onto the resource kind whatever key processDynamicAddedLocalizedNames
     * leaves on the LocalizedName object. Reading the key back after that call matters, because
     * the key passed to the constructor is only its starting value.
     */
    private void fillNameKey(AdapterKind adapterKind, ResourceKind newResourceKind, String newResourceKindName) {
        assert newResourceKindName != null;

        String bestLanguageCode = adapterKind.getLangNamesUtil().getBestExistingLanguageCode(true);
        assert bestLanguageCode != null;

        LanguageNames languageNames = new LanguageNames(bestLanguageCode);
        LocalizedName localizedName = new LocalizedName(newResourceKindName, newResourceKindName, 1);
        List<LocalizedName> localizedNameList = new ArrayList<LocalizedName>();
        localizedNameList.add(localizedName);
        languageNames.setNames(localizedNameList);
        List<LanguageNames> newLangNames = new ArrayList<LanguageNames>();
        newLangNames.add(languageNames);

        // Changes adapterKind's name lists in place, so the caller must persist adapterKind
        // afterwards for the name to survive.
        LanguageNamesDescriber.processDynamicAddedLocalizedNames(adapterKind, newLangNames);
        //Get the nameKey.
        newResourceKind.setNameKey(localizedName.getKey());
    }

    /**
     * Column order for INSERT_SQL is converted UUID, key, XML. UPDATE_SQL is not used by doUpdate,
     * which has its own statement that matches upper(key).
     */
    static String INSERT_SQL = "insert into adapter_kind values (?, ?, ?)";
    static String UPDATE_SQL = "update adapter_kind set fields = ? where key = ?";
    /**
     * Matches the key exactly as passed, unlike the upper-cased comparisons in checkIfExistsInDB
     * and doUpdate.
     */
    static String DELETE_SQL = "delete from adapter_kind where key = ?";
    /**
     * Counts rows whose upper-cased key equals the upper-cased argument, so "myadapter" finds a
     * row stored as "MyAdapter". Errors are rethrown after rollback, so a failure never reports
     * false.
     */
    private boolean checkIfExistsInDB(String key) {
        TransactionStatus st = null;
        boolean retVal = true;
        try{
            st = getDefaultTransaction();
            String queryString = "select count(1) from adapter_kind where upper(key) = ?";
            int rowCount = jdbcTemplate.queryForObject(queryString, Integer.class, key.toUpperCase());
            if(rowCount == 0){
                retVal = false;
            }
            commit(st);
        }catch(RuntimeException ex){
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
        return retVal;
    }
    /**
     * Gives the object an XDBDocumentID if it has none, forces its type to ADAPTERMETRIC and
     * assigns a random UUID when the UUID is null or empty. These changes are made on the passed
     * object, so the caller sees the assigned id.
     */
    private XDBDocumentID doInsert(AdapterKind data) {
        XDBDocumentID retVal = data.getId();
        if(retVal == null){
            retVal = new XDBDocumentID();
            data.setId(retVal);
        }
        retVal.setType(ObjectType.ADAPTERMETRIC);
        if(retVal.getUUID() == null || retVal.getUUID().isEmpty()){
            retVal.setUUID(UUID.randomUUID().toString());
        }
        TransactionStatus st = null;
        try{
            st = getDefaultTransaction();
            // The UUID string goes through the injected converter before binding, so the stored id
            // column has whatever form the converter produces.
            jdbcTemplate.update(INSERT_SQL,
                    new Object[]{converter.convert(data.getId().getUUID()), data.getKey(),
                            data.toXMLString()});
            // Registered before commit, so the callback is tied to this transaction. The object
            // passed in becomes the value written to the region by insertOrUpdateCache.
            txnHelper.registerCallbackOnCommitForPersistenceOnly(processInsertOrUpdateCB, data);
            commit(st);
        }catch(RuntimeException ex){
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
        return retVal;
    }
    /**
     * Overwrites the XML of the row whose key matches case-insensitively. The returned id is
     * whatever the object carries, and no new id is assigned here.
     */
    private XDBDocumentID doUpdate(AdapterKind data) {
        XDBDocumentID retVal = data.getId();
        TransactionStatus st = null;
        try{
            st = getDefaultTransaction();
            // Zero matched rows is not treated as an error here. insertOrUpdate only calls this
            // after checkIfExistsInDB has found the row.
            jdbcTemplate.update("update adapter_kind set fields = ? where upper(key) = ?",
                    new Object[]{data.toXMLString(), data.getKey().toUpperCase()});
            txnHelper.registerCallbackOnCommitForPersistenceOnly(processInsertOrUpdateCB, data);
            commit(st);
        }catch(RuntimeException ex){
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
        return retVal;
    }
    /**
     * Deletes the row and registers removal of the lower-cased key from the region. Returns the
     * object's id unchanged.
     */
    private XDBDocumentID doDelete(AdapterKind data) {
        XDBDocumentID retVal = data.getId();
        TransactionStatus st = null;
        try{
            st = getDefaultTransaction();
            jdbcTemplate.update(DELETE_SQL,
                    new Object[]{data.getKey()});
            txnHelper.registerCallbackOnCommitForPersistenceOnly(processRemoveCB, data.getKey().toLowerCase());
            commit(st);
        }catch(RuntimeException ex){
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
        return retVal;
    }
    /**
     * Chooses update or insert with a separate count query. When called inside an outer
     * transaction, the existence check and the write share that transaction.
     */
    @Override
    public XDBDocumentID insertOrUpdate(AdapterKind data) {
        String key = data.getKey();
        if(checkIfExistsInDB(key)){
            //update
            return doUpdate(data);
        }else{
            //insert
            return doInsert(data);
        }
    }
    /**
     * Passes the object to doDelete, which uses its key for the delete statement and its id for
     * the return value.
     */
    @Override
    public XDBDocumentID delete(AdapterKind data) {
        return doDelete(data);
    }

    /**
     * Reads the region value for the lower-cased key with no copy and no lock. Callers must not
     * change the returned object, since it is what the region holds.
     */
    @Override
    public AdapterKind fetchWillNotModify(String adapterKindKey) {
        return adapterCache.get(adapterKindKey.toLowerCase());
    }

    /**
     * Same as the single-key read for each key. Unknown keys are skipped, and a null key would
     * fail on toLowerCase.
     */
    @Override
    public List<AdapterKind> fetchWillNotModify(Collection<String> keys) {
        List<AdapterKind> returnList = new ArrayList<AdapterKind>();
        for (String key : keys) {
            AdapterKind adapterKind = adapterCache.get(key.toLowerCase());
            if (adapterKind != null) {
                returnList.add(adapterKind);
            }
        }

        return returnList;
    }

    /**
     * Template for a change to one adapter kind under the LockManager lock for its key. A subclass
     * implements update(), and may store its result in adapterKind for the caller to read after
     * doUpdate returns.
     */
    private abstract class UpdateAdapterWithLock {
        final String adapterKindKey;
        /**
         * Result slot filled by the update() implementations that return an adapter kind. It stays
         * null if update() was not run because no lock was obtained.
         */
        AdapterKind adapterKind;
        private final long timeout;
        private final int retryCount;

        public UpdateAdapterWithLock(String adapterKindKey) {
            this(adapterKindKey, 0, 0);
        }

        public UpdateAdapterWithLock(String adapterKindKey, long timeout, int retryCount) {
            assert adapterKindKey != null;
            this.adapterKindKey = adapterKindKey;
            // Negative timeouts and retry counts become zero. A retryCount of zero is then read by
            // lockAdapterKind as "keep trying until a lock is returned".
            this.timeout = timeout <= 0 ? 0L : timeout;
            this.retryCount = retryCount <= 0 ? 0 : retryCount;
        }

        /**
         * Acquires the lock, runs update() only when a lock was obtained, and releases the lock in
         * finally even when update() throws. When no lock is obtained, update() is skipped and
         * nothing signals it to the caller except adapterKind staying null.
         */
        public UpdateAdapterWithLock doUpdate() {
            Lock<String> lock = null;
            try {
                if (logger.isInfoEnabled()) {
                    logger.info("trying to acquire lock adapter kind: " + adapterKindKey);
                }
                long begin = System.currentTimeMillis();
                lock = lockAdapterKind();
                if (lock != null) {
                    if (logger.isInfoEnabled()) {
                        logger.info("got lock " + adapterKindKey + " in " + (System.currentTimeMillis() - begin) + " msec");
                    }
                    update();
                }
            } catch (ContentDescribeException cde) {
                // ContentDescribeException is logged with its stack trace and rethrown unchanged.
                // Other runtime exceptions are logged with the message only and rethrown. Anything
                // else is wrapped in RuntimeException.
                logger.error("encountered error updating adapter kind = " + adapterKindKey + ": " + cde.getMessage(), cde);
                throw cde;
            } catch (RuntimeException re) {
                logger.error("encountered error updating adapter kind = " + adapterKindKey + ": " + re.getMessage());
                throw re;
            } catch (Exception ex) {
                logger.error("encountered error updating adapter kind = " + adapterKindKey + ": " + ex.getMessage(), ex);
                throw new RuntimeException(ex);
            } finally {
                // Called for every outcome, including when lock is still null because locking
                // failed or threw.
                LockManager.unlockAdapterKind(lock);
            }
            return this;
        }

        /**
         * Calls LockManager.lockAdapterKind with the timeout until it returns a lock. With
         * retryCount 0 it keeps calling until it succeeds. With retryCount 3 it makes at most four
         * calls: the first plus three retries, because attempts is checked before it is
         * incremented. It then returns null.
         */
        private Lock<String> lockAdapterKind() {
            if (logger.isDebugEnabled()) {
                logger.debug("try to acquire adapter lock with key = " + adapterKindKey + ", timeout = "
                        + timeout + ", retryCount = " + retryCount);
            }
            Lock<String> lock = null;
            int attempts = 0;
            while ((lock = LockManager.lockAdapterKind(adapterKindKey, timeout)) == null
                    && (retryCount==0 || attempts++ < retryCount)) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Release discoveryLock and wait: adapterKindKey = " + adapterKindKey);
                }
            }
            return lock;
        }

        /**
         * Runs while the adapter kind lock is held. Implementations usually fetch with
         * fetchAndLock(key, true), change the copy and call insertOrUpdate.
         */
        protected abstract void update();
    }

    /**
     * Adds one dynamic resource kind to an existing adapter kind and returns the resource kind
     * keys that were actually added. Validation, the row lock, the duplicate check and the save
     * all happen inside one PersistenceService transaction, under the LockManager lock for the
     * adapter kind.
     */
    @Override
    public Set<String> createResourceKind(final String adapterKind,
                                                     final ResourceKind newResourceKind, final String resourceKindName) {
        final Set<String> result = new HashSet<String>();

        CallableVoid stmt = new CallableVoid() {

            @Override
            public void callVoid() {
                // Validated inside the transaction, so any failure rolls back through
                // executeInTransaction and releases the lock through doUpdate.
                checkValidity(adapterKind, newResourceKind, resourceKindName);

                // Returns a deep copy of the database row with the row locked. The changes below
                // are made on that copy, not on the region value.
                AdapterKind persAdapterKind = fetchAndLock(adapterKind, true);

                if (persAdapterKind != null) {
                    List<ResourceKind> lstResKinds = persAdapterKind.getResourceKinds();

                    // Resource kind keys are compared ignoring case, so "Host" is rejected when
                    // "host" exists.
                    for (ResourceKind resKnd : lstResKinds) {
                        if (newResourceKind.getKey().equalsIgnoreCase(resKnd.getKey())) {
                            throw new LocalizedRuntimeException(
                                    "ResourceKind by key " + newResourceKind.getKey() + " already exist",
                                    LocalizedMsg._tr("ResourceKind by key '%1' already exist",
                                            newResourceKind.getKey()));
                        }
                    }

                    // Sets the nameKey before addNewResourceKinds so the new resource kind is
                    // added already pointing at its localized name.
                    fillNameKey(persAdapterKind, newResourceKind, resourceKindName);
                    List<ResourceKind> newResourceKinds = new ArrayList<ResourceKind>();
                    newResourceKinds.add(newResourceKind);
                    Set<String> addedResourceKindKeys = addNewResourceKinds(persAdapterKind, newResourceKinds);
                    assert addedResourceKindKeys != null && !addedResourceKindKeys.isEmpty();
                    result.addAll(addedResourceKindKeys);
                    // Saving registers the region update for commit. The returned set was filled
                    // above, so on a failing save the exception propagates and the caller never
                    // sees the set.
                    insertOrUpdate(persAdapterKind);
                } else {
                    throw new LocalizedRuntimeException(
                            "AdapterKind " + adapterKind + " does not exist",
                            LocalizedMsg._tr("AdapterKind %1 does not exist", adapterKind));
                }
            }
        };

        // Locks on the adapter kind key exactly as the caller passed it.
        UpdateAdapterWithLock updateBlock = new UpdateAdapterWithLock(adapterKind) {
            @Override
            protected void update() {
                PersistenceService.executeInTransaction(stmt);
            }
        };
        updateBlock.doUpdate();
        return result;
    }

    /**
     * For each adapter kind key, returns the resource kinds whose keys match any requested key
     * ignoring case. A null map returns null and an empty map returns an empty map. Adapter kinds
     * with null or empty requested sets, unknown adapter kinds and adapter kinds with no matches
     * are left out. The returned sets hold the region's own ResourceKind objects.
     */
    @Override
    public Map<String, Set<ResourceKind>> getResourceKinds(final Map<String, Set<String>> adapterResourceKindMap) {

        if (adapterResourceKindMap == null) {
            return null;
        }
        if (adapterResourceKindMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Set<ResourceKind>> returnMap = new HashMap<String, Set<ResourceKind>>();
        for (Entry<String, Set<String>> entry : adapterResourceKindMap.entrySet()) {
            String adapterKey = entry.getKey();
            final Set<String> searchResourceKinds = entry.getValue();
            if (searchResourceKinds == null || searchResourceKinds.size() == 0) {
                continue;
            }
            AdapterKind ak = fetchInternal(adapterKey);
            if (ak == null) {
                logger.info("No AdapterKind is found with adapterKind Key:" + adapterKey);
                continue;
            } else {
                if (ak.getResourceKinds() != null && ak.getResourceKinds().size() > 0) {
                    List<ResourceKind> resourceKinds = ak.getResourceKinds();
                    // Commons Collections predicate. It tests each resource kind against every
                    // requested key, so cost grows with the number of resource kinds times the
                    // number of requested keys.
                    org.apache.commons.collections.Predicate predicate = new org.apache.commons.collections.Predicate() {
                        @Override
                        public boolean evaluate(Object obj) {
                            ResourceKind resourceKind = (ResourceKind) obj;
                            for (String searchResourceKind : searchResourceKinds) {
                                if (searchResourceKind.equalsIgnoreCase(resourceKind.getKey())) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    };
                    Set<ResourceKind> matchedResourceKinds = new HashSet<ResourceKind>();
                    CollectionUtils.select(resourceKinds, predicate, matchedResourceKinds);

                    if(matchedResourceKinds.size()>0) {
                        returnMap.put(adapterKey, matchedResourceKinds);
                    }
                }
            }
        }
        return returnMap;
    }

    /**
     * Null-tolerant region read that returns null for a null key. Unlike fetchByKeys, it applies
     * no deep copy.
     */
    @Override
    public AdapterKind fetch(String key) {
        return (key != null) ? fetchInternal(key) : null;
    }

    /**
     * Replaces an existing dynamic resource kind's definition and name. Validation runs before the
     * lock is taken, so invalid input fails without locking. The update runs without
     * PersistenceService.executeInTransaction, so fetchAndLock and insertOrUpdate each run their
     * own REQUIRED transaction.
     */
    @Override
    public void updateResourceKind(final String adapterKindStr,
                                   final ResourceKind newResourceKind, final String newResourceKindName) {

        checkValidity(adapterKindStr, newResourceKind, newResourceKindName);

        UpdateAdapterWithLock updateBlock = new UpdateAdapterWithLock(adapterKindStr) {

            @Override
            protected void update() {

                AdapterKind persAdapterKind = fetchAndLock(adapterKindStr, true);

                // An unknown adapter kind or a key that matches nothing leaves everything
                // unchanged, with no error.
                if (persAdapterKind != null && persAdapterKind.getResourceKinds() != null) {
                    // Iterates a snapshot of the list, so the loop is unaffected if the describer
                    // changes the adapter kind's own list.
                    List<ResourceKind> resourceKinds = new ArrayList<ResourceKind>(persAdapterKind.getResourceKinds());

                    for (ResourceKind persResourceKind : resourceKinds) {
                        if (persResourceKind.getKey().equalsIgnoreCase(newResourceKind.getKey())) {

                            // The name is registered before the describer copies the new
                            // definition over the stored one, so the stored resource kind gets the
                            // new nameKey.
                            fillNameKey(persAdapterKind, newResourceKind, newResourceKindName);

                            ResourceKindDescriber describer = new ResourceKindDescriber(persAdapterKind, persAdapterKind);
                            describer.updateResourceKind(newResourceKind, persResourceKind);
                            insertOrUpdate(persAdapterKind);
                        }
                    }
                }
            }
        };

        updateBlock.doUpdate();
    }

    /**
     * Locks the adapter kind named by the describe, runs the full describe processing and returns
     * the adapter kind it produced. The result is null if update() did not run.
     */
    @Override
    public AdapterKind processDescribe(AdapterKind describe, boolean forceDescribe, boolean forceUpdateContent
            , Set<String> forceUpdateLocalizedNames, ContentDescribeData contentDescribeData) {
        UpdateAdapterWithLock updateBlock = new UpdateAdapterWithLock(describe.getKey()) {
            @Override
            protected void update() {
                this.adapterKind = processDescribeInternal(describe, forceDescribe, forceUpdateContent
                        , forceUpdateLocalizedNames, contentDescribeData);
            }
        };
        updateBlock.doUpdate();
        return updateBlock.adapterKind;
    }

    /**
     * Runs in three stages. First, one transaction checks custom group metric conflicts, locks the
     * row, merges the describe and saves it. Second, if the merge asked for it, content describe
     * processing runs outside that transaction. Third, a second transaction validates policy
     * package entries. Because processDiscoveryMetadata also calls this for unknown adapter kinds
     * while holding the same LockManager lock, this method takes no lock of its own.
     */
    private AdapterKind processDescribeInternal(final AdapterKind describe, final boolean forceDescribe, final boolean forceUpdateContent
            , final Set<String> forceUpdateLocalizedNames, final ContentDescribeData contentDescribeData) {

        // Local Callable class, so isContentUpdateNeeded can be read after executeInTransaction
        // returns. A plain anonymous Callable would not expose that flag.
        class AdapterDescribeCallable implements Callable<AdapterKind> {
            public boolean isContentUpdateNeeded = false;

            public AdapterKind call() {
                long now = System.currentTimeMillis();
                logger.info("processDescribe for:  {}", describe.getKey());
                // Runs before anything is written, so a conflicting custom group metric aborts the
                // transaction before the row is touched.
                doCrossAdapterValidation(describe);
                // For a first-time describe this can be null. DescribeProcessor receives that null
                // together with the incoming describe.
                AdapterKind adapterDescToUpdate = fetchAndLock(describe.getKey(), true);
                DescribeProcessor describer = new DescribeProcessor(adapterDescToUpdate, describe);
                isContentUpdateNeeded = describer.processAdapterKindDescribe(forceDescribe, forceUpdateContent, forceUpdateLocalizedNames
                        , contentDescribeData);
                adapterDescToUpdate = describer.getUpdatedAdapter();
                insertOrUpdate(adapterDescToUpdate);
                logger.info("finish proc describe data for: {} in {} msec", adapterDescToUpdate.getKey(), System.currentTimeMillis() - now);
                return adapterDescToUpdate;
            }

        }

        // The transaction result is the saved adapter kind. The flag is only meaningful after
        // call() has completed without throwing.
        AdapterDescribeCallable callBlock = new AdapterDescribeCallable();
        AdapterKind adapterKind = PersistenceService.executeInTransaction(callBlock);
        // Content processing runs after the first transaction has completed, using the same force
        // flag the caller passed for content.
        if (callBlock.isContentUpdateNeeded) {
            contentDescribeData.setIsForceUpdate(forceUpdateContent);
            ContentDescribeProcessor contentDescribeProcessor = new ContentDescribeProcessor(contentDescribeData);
            contentDescribeProcessor.processContentDescribeData();
        }
        // The returned value comes from this step: either the re-saved adapter kind when
        // validation changed it, or the one from the describe transaction.
        AdapterKind result = validatePolicyPackageEntries(adapterKind);

        return result;
    }

    /**
     * Re-reads the row under lock in its own transaction, so it sees the describe just saved. It
     * runs AdapterPolicyValidator on it and saves again only when the validator reports a change.
     * If the adapter kind is missing or unchanged, the input object is returned.
     */
    private AdapterKind validatePolicyPackageEntries(final AdapterKind inputAdapter){
        Callable<AdapterKind> stmt = new Callable<AdapterKind>() {

            @Override
            public AdapterKind call() throws Exception {
                String key=inputAdapter.getKey();
                logger.info("process validatePolicyPackageEntries for:  {}", key);

                    AdapterKind adapterKindFetched = fetchAndLock(key, true);

                    if (adapterKindFetched == null) {
                        logger.info("adapter not found by key {}", key);
                        return inputAdapter;
                    }

                    AdapterPolicyValidator validator = new AdapterPolicyValidator(adapterKindFetched);
                    boolean adapterKindChanged = validator.validate();

                    if (adapterKindChanged) {
                        logger.info("updating adapter kind");
                        insertOrUpdate(adapterKindFetched);
                        return adapterKindFetched;
                    }
                    return inputAdapter;
            }

        };

        long transactionExecStart =System.currentTimeMillis();
        AdapterKind result = PersistenceService.executeInTransaction(stmt);
        logger.info("transaction execution took {} ms",System.currentTimeMillis()-transactionExecStart);
        return result;
    }

    /**
     * Locks the adapter kind key and runs the removal, returning the removed adapter kind as it
     * was in the region.
     */
    @Override
    public AdapterKind processDescribeRemoval(final String adKind) {
        UpdateAdapterWithLock updateBlock = new UpdateAdapterWithLock(adKind) {
            @Override
            protected void update() {
                this.adapterKind = processDescribeRemovalInternal(adKind);
            }
        };
        updateBlock.doUpdate();
        return updateBlock.adapterKind;
    }

    /**
     * Reads the adapter kind from the region and deletes its row in one transaction. Deleting the
     * content describe with a ContentDescribeData built from the key comes after, outside that
     * transaction. It has no LockManager lock of its own, so processDescribeRemoval is the locked
     * entry point.
     */
    public AdapterKind processDescribeRemovalInternal(final String adapterKind) {

        Callable<AdapterKind> callBlock = new Callable<AdapterKind>() {
            public AdapterKind call() {
                long now = System.currentTimeMillis();
                // Taken from the region, not with fetchAndLock. The delete therefore uses the
                // cached object's key and id.
                AdapterKind adapterDescToRemove = fetch(adapterKind);
                delete(adapterDescToRemove);
                logger.info("finish describe removal for: {} in {} msec", adapterDescToRemove.getKey(), System.currentTimeMillis() - now);
                return adapterDescToRemove;
            }
        };
        AdapterKind aKind  =PersistenceService.executeInTransaction(callBlock);
        ContentDescribeProcessor contentDescribeProcessor = new ContentDescribeProcessor(new ContentDescribeData(adapterKind, true, true));
        contentDescribeProcessor.deleteContentDescribe();
        return aKind;
    }

    /**
     * Rejects a describe whose custom group metrics reuse a MetricKey already defined by another
     * adapter kind. For example, if adapter B already defines key K and the describe for A also
     * defines K, a RuntimeException names both expressions. Its own entry is skipped, so an
     * adapter kind can be described again with the same metrics.
     */
    private void doCrossAdapterValidation(AdapterKind adapterKind) {
        assert adapterKind != null;

        CustomGroupMetrics customGroupMetrics = adapterKind.getCustomGroupMetrics();
        if (customGroupMetrics == null) {
            return;
        }
        ComputedMetricExpressions cgExpressions = new ComputedMetricExpressions(customGroupMetrics.getComputedMetrics());
        Map<MetricKey, String> metricExpressionsMap = cgExpressions.metricExpressions;
        assert metricExpressionsMap != null;
        if (metricExpressionsMap.isEmpty()) {
            return;
        }

        String adapterKey = adapterKind.getKey();
        assert adapterKey != null;

        // Uses the region state, so the comparison is against what the other adapter kinds had
        // when this call began.
        Map<String, ComputedMetricExpressions> allCustomGroupMetrics = getCustomGroupMetrics(null);
        assert allCustomGroupMetrics != null;

        for (Map.Entry<String, ComputedMetricExpressions> cgMetricsEntry : allCustomGroupMetrics.entrySet()) {
            String otherAdapterKey = cgMetricsEntry.getKey();
            if (adapterKey.equalsIgnoreCase(otherAdapterKey)) {
                continue;
            }

            ComputedMetricExpressions otherCgExpressions = cgMetricsEntry.getValue();
            Map<MetricKey, String> otherMetricExpressions = otherCgExpressions.metricExpressions;
            assert otherMetricExpressions != null;

            for (Map.Entry<MetricKey, String> otherMetricExpressionEntry : otherMetricExpressions.entrySet()) {
                MetricKey otherCgMetricKey = otherMetricExpressionEntry.getKey();
                // Only MetricKey equality is compared; two identical expressions under the same
                // key still count as a conflict.
                String conflictedExpression = metricExpressionsMap.get(otherCgMetricKey);
                if (conflictedExpression != null) {
                    throw new RuntimeException("AdapterKind's (key = " + adapterKey + ") custom group metric (metricKey = "
                            + otherCgMetricKey + ", expression = " + conflictedExpression + ") conflicted with AdapterKind's ("
                            + otherAdapterKey + ") custom group metric(metricKey = " + otherCgMetricKey + ", expression = "
                            + otherMetricExpressionEntry.getValue() + ")");
                }
            }
        }
    }

    /**
     * Merges resource kinds, localized names and string or numeric properties found at runtime
     * into an adapter kind. It returns the adapter kind together with the added resource kind keys
     * and the properties added per resource kind. When the adapter kind does not exist yet, it
     * creates it first from a default describe. Errors are logged, not thrown: the result then
     * carries a null adapter kind and an empty property map.
     */
    @Override
    public MetadataDiscoveryResult processDiscoveryMetadata(final String adapterKindKey
            , final Collection<ResourceKindDescribe> discoveredResKinds
            , final Collection<MultiLanguageDescriptionsDescribe> discoveredLocalisedNames
            , final Map<String, Map<MetricKey, Boolean>> resKndPropKeys) {

        // With neither resource kinds nor properties to add, the method just returns the cached
        // adapter kind and takes no lock.
        if ((discoveredResKinds == null || discoveredResKinds.isEmpty()) && (resKndPropKeys == null || resKndPropKeys.isEmpty())) {
            logger.info("empty new resource kinds");
            AdapterKind adapterKind = fetch(adapterKindKey);
            return new MetadataDiscoveryResult(adapterKind, null, null);
        }

        if(logger.isDebugEnabled() && discoveredResKinds != null) {
            for (ResourceKindDescribe one : discoveredResKinds) {
                logger.debug("new resource kind describe:" + one.getKey());
            }
        }
        AdapterKind adapterKind = null;
        long discMetadataStartTime = System.currentTimeMillis();
        if (logger.isInfoEnabled()) {
            logger.info("processing discovered metadata: adapterKindKey = " + adapterKindKey);
            if (discoveredResKinds != null) {
                logger.info("new resourcekinds count = " + discoveredResKinds.size());
                for (ResourceKindDescribe one : discoveredResKinds) {
                    logger.info("resource kind:" + one.getKey());
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("try to acquire adapterCacheLock: adapterKindKey = " + adapterKindKey);
        }
        final Set<String> addedResKndKeys = new HashSet<String>();
        final Map<String, Set<MetricKey>> addedResKindProperties = new HashMap<String, Set<MetricKey>>();
        try {
            Callable<AdapterKind> stmt = new Callable<AdapterKind>() {
                @Override
                public AdapterKind call() throws Exception {
                    // Runs under the LockManager lock inside a transaction, so the row lock and
                    // the LockManager lock are both held while merging.
                    AdapterKind adapterKind = fetchAndLock(adapterKindKey, true);
                    if (adapterKind == null) {
                        logger.info("Adapter kind " + adapterKindKey + " does not exist");
                        String adapterKindKeyLocale = adapterKindKey;
                        // The default describe is generated from the adapter kind key alone and
                        // converted as if it came from a normal describe. It is then run through
                        // processDescribeInternal to create the row, all inside the current
                        // transaction.
                        AdapterDescribe adapterDescribe = OpenAPIAdapter.generateDefaultDescribe(adapterKindKeyLocale);
                        ContentDescribeData contentDescribeData = new ContentDescribeData();
                        adapterKind = DescribeConversionUtil.convertAdapterDescribe(adapterDescribe, contentDescribeData);
                        adapterKind = processDescribeInternal(adapterKind, false, false, null, contentDescribeData);
                    }

                    assert (adapterKind != null) : "adapter kind " + adapterKindKey + " is null";
                    boolean adapterKindChanged = updateResKndsAndLocalizedNames(adapterKind, discoveredResKinds
                            , discoveredLocalisedNames, addedResKndKeys);
                    // The non-short-circuit |= makes sure properties are processed even when
                    // resource kinds already changed the adapter kind.
                    adapterKindChanged |= updateMetadataForProperties(adapterKind, resKndPropKeys, addedResKindProperties);
                    // A single save covers both kinds of change, and nothing is written when
                    // nothing changed.
                    if (adapterKindChanged) {
                        insertOrUpdate(adapterKind);
                    }

                    return adapterKind;
                }
            };

            // One-second lock timeout with retryCount 0, so lockAdapterKind keeps retrying in
            // one-second attempts until it gets the lock.
            UpdateAdapterWithLock updateAdapterStmt = new UpdateAdapterWithLock(adapterKindKey, 1000, 0) {
                @Override
                protected void update() {
                    this.adapterKind = PersistenceService.executeInTransaction(stmt);
                }
            };
            updateAdapterStmt.doUpdate();
            adapterKind = updateAdapterStmt.adapterKind;
        } catch (Exception e) {
            // Clearing the properties map tells the caller no properties were added, since the
            // transaction that added them failed.
            adapterKind = null;
            addedResKindProperties.clear();
            logger.error("processDiscoveryMetadata for adapterKindKey = " + adapterKindKey
                    + " failed: " + e.getMessage(), e);
        }
        if (logger.isInfoEnabled()) {
            logger.info("execution time = " + (System.currentTimeMillis() - discMetadataStartTime) + "ms.");
        }

        return new MetadataDiscoveryResult(adapterKind, addedResKndKeys, addedResKindProperties);
    }

    /**
     * Adds discovered resource kinds, and any localized names that come with them, to adapterKind
     * in memory and records the added keys in addedResKndKeys. It returns true when it changed the
     * adapter kind. Names are only processed when resource kinds are present.
     */
    private boolean updateResKndsAndLocalizedNames(AdapterKind adapterKind
            , Collection<ResourceKindDescribe> discoveredResKinds, Collection<MultiLanguageDescriptionsDescribe> discoveredLocalisedNames
            , Set<String> addedResKndKeys) {
        // The caller must pass an empty set, because the method only adds to it.
        assert addedResKndKeys != null && addedResKndKeys.isEmpty();
        boolean adapterKindChanged = false;
        if (discoveredResKinds != null && !discoveredResKinds.isEmpty()) {
            Map<Integer, Integer> nameConversions = null;
            if ((discoveredLocalisedNames != null) && (discoveredLocalisedNames.size() > 0)) {
                logger.info("Creating " + discoveredLocalisedNames.size() + " localized names for adapter kind "
                        + adapterKind.getKey());

                // Names are added before resource kinds so their new keys exist when the resource
                // kinds are attached.
                List<LanguageNames> newNameDescribe = DescribeConversionUtil.convertMultiLangNameDescribes(discoveredLocalisedNames);
                // nameConversions maps the name keys used in the discovered data to the keys
                // assigned in this adapter kind. It stays null when no names came with the
                // discovery.
                nameConversions = LanguageNamesDescriber.processDynamicAddedLocalizedNames(adapterKind, newNameDescribe);
                adapterKindChanged = true;
            }
            logger.info("Creating " + discoveredResKinds.size() + " resource kinds for adapter kind "
                    + adapterKind.getKey());
            if (discoveredResKinds.size() > 0) {

                List<ResourceKind> resKindsToCreate = new ArrayList<ResourceKind>();
                for (ResourceKindDescribe resourceKindDescribe: discoveredResKinds) {
                    ResourceKind persResourceKind = DescribeConversionUtil.convertResourceKind(resourceKindDescribe);
                    // Rewrites each resource kind's name keys through the conversion map, so a
                    // resource kind that referred to name 3 in the discovery data refers to
                    // whatever key 3 became in the adapter kind.
                    ResourceKindDescriber.resetNameKeys(persResourceKind, nameConversions);
                    resKindsToCreate.add(persResourceKind);
                }

                Set<String> actualAddedResKndKeys = addNewResourceKinds(adapterKind, resKindsToCreate);
                if (actualAddedResKndKeys != null && !actualAddedResKndKeys.isEmpty()) {
                    addedResKndKeys.addAll(actualAddedResKndKeys);
                }
                adapterKindChanged = true;
            }
        }

        return adapterKindChanged;
    }

    /**
     * For each resource kind key and property MetricKey, it creates the attribute groups and
     * attribute when the adapter kind lacks them, and records the MetricKey in
     * addedResKindProperties. The collected changes are then applied to adapterKind through a
     * MetricUpdateSet. Returns true only when the context reports that an update is needed.
     */
    private boolean updateMetadataForProperties(final AdapterKind adapterKind
            , final Map<String, Map<MetricKey, Boolean>> resKndPropKeys, Map<String, Set<MetricKey>> addedResKindProperties) {
        boolean adapterKindChanged = false;
        if (resKndPropKeys != null && !resKndPropKeys.isEmpty()) {

            AdapterKindAttrsUpdateHelper.AdapterUpdateContext ctx
                    = new AdapterKindAttrsUpdateHelper.AdapterUpdateContext(adapterKind);
            for (Map.Entry<String, Map<MetricKey, Boolean>> oneResKndProps : resKndPropKeys.entrySet()) {
                String resKindKey = oneResKndProps.getKey();
                Map<MetricKey, Boolean> props = oneResKndProps.getValue();

                for (Map.Entry<MetricKey, Boolean> propEntry : props.entrySet()) {
                    MetricKey metricKey = propEntry.getKey();
                    // A null flag counts as false, so such a property is created as a non-string
                    // attribute.
                    boolean isStringValue = (propEntry.getValue() != null) && propEntry.getValue().booleanValue();
                    String attributeKeyStr = metricKey.getAttribute();

                    ResourceKindAttribute resourceKindAttribute
                            = ctx.getKindAttribute(resKindKey, attributeKeyStr);
                    if (resourceKindAttribute == null) {
                        // Unknown property: create its groups and attribute and record it as added.
                        ctx.createGroupsAndAttributes(metricKey, resKindKey, isStringValue);
                        // Grouped per resource kind key so the caller can report exactly which
                        // properties were created where.
                        Set<MetricKey> metricKeys = addedResKindProperties.get(resKindKey);
                        if (metricKeys == null) {
                            metricKeys = new HashSet<MetricKey>();
                            addedResKindProperties.put(resKindKey, metricKeys);
                        }
                        metricKeys.add(metricKey);
                    }
                }
            }
            if (ctx.needsUpdate()) {
                MetricUpdateSet updateSet = ctx.toMetricUpdateSet();
                if (logger.isInfoEnabled()) {
                    logger.info(updateSet.toString());
                }
                // The update set is applied through a second context built on the same adapter
                // kind object, and adapterKind is changed in place.
                AdapterKindAttrsUpdateHelper.AdapterUpdateContext updateCtx
                        = new AdapterKindAttrsUpdateHelper.AdapterUpdateContext(adapterKind);
                updateSet.update(updateCtx);
                adapterKindChanged = true;
            }
        }
        return adapterKindChanged;
    }

    /**
     * Looks up the attribute that a metric key names in a cached resource kind. The leading nodes
     * of the key select nested attribute groups by name, ignoring case, and the metric name
     * selects the attribute inside the last group. An invalid metric key throws. A missing adapter
     * kind, resource kind, group or attribute returns null with a log line.
     */
    @Override
    public ResourceKindAttribute queryResourceAttributeForMetricKey(String adapterKey,
            String resourceKindKey, MetricKey metricKey) {
        try {
            metricKey.validate();
        } catch (MetricKey.IllegalMetricKeyException ex) {
            logger.error("invalid metric key:" + ex, ex);
            throw new RuntimeException("Invalid metric key:" + metricKey.toString());
        }
        // Lower-cased here, and fetchWillNotModify lower-cases again, which has no further effect.
        String key = adapterKey.toLowerCase();
        AdapterKind cachedData = fetchWillNotModify(key);
        if (cachedData == null) {
            logger.warn("cannot find adapter kind with key:" + adapterKey);
            return null;
        } else {
            ResourceKind cachedResourceKind = cachedData.getResourceKindWithKey(resourceKindKey);
            if (cachedResourceKind == null) {
                logger.warn("cannot find resource kind:" + resourceKindKey);
                return null;
            } else {
                List<ResourceKindAttrGroup> resourceGroupsToSearch = cachedResourceKind.getResourceGroups();
                MetricKey.NodeList nodes = metricKey.getNodes();
                ResourceKindAttrGroup parent = null;
                // All nodes except the last are group names. For nodes [cpu, core, usage],
                // parentSize is 2: i=0 finds "cpu" and descends into its child groups, and i=1
                // (equal to size-2) finds "core" and makes it the parent. The attribute is then
                // searched among core's child attributes.
                int parentSize = nodes.size() - 1;
                for (int i = 0; i < parentSize; ++i) {
                    String key1 = nodes.get(i).name;
                    if (logger.isDebugEnabled()) {
                        logger.debug("finding ResourceGroupDescribe for key:" + key1);
                    }
                    if (resourceGroupsToSearch == null || resourceGroupsToSearch.isEmpty()) {
                        logger.error("cannot find ResourceGroupDescribe for key:" + key1);
                        return null;
                    } else {
                        boolean bFound = false;
                        for (ResourceKindAttrGroup oneGroup : resourceGroupsToSearch) {
                            if (oneGroup.getKey().equalsIgnoreCase(key1)) {
                                // Only the second-to-last node sets parent; earlier nodes just
                                // narrow the next level of groups to search.
                                if (i != nodes.size() - 2) {
                                    resourceGroupsToSearch = oneGroup.getChildGroups();
                                } else {
                                    parent = oneGroup;
                                }
                                bFound = true;
                                break;
                            }
                        }

                        if (!bFound) {
                            logger.error("cannot find ResourceGroupDescribe for key:" + key1);
                            return null;
                        }
                    }
                }

                ResourceKindAttribute retVal = null;
                String metricName = metricKey.getMetricName();
                // When the key has group nodes but no parent group was resolved, no attribute
                // search is done.
                if (parentSize > 0 && parent == null) {
                    logger.warn("cannot find ResourceKindAttrGroup for metric:" + metricKey.toString());
                } else {
                    List<ResourceKindAttribute> attributes = cachedResourceKind.getResourceAttributes();
                    // With a single-node key, parentSize is 0 and the resource kind's top-level
                    // attributes are searched.
                    if (parent != null) {
                        attributes = parent.getChildAttributes();
                    }
                    if (attributes != null && !attributes.isEmpty()) {

                        for (ResourceKindAttribute oneAttr : attributes) {
                            if (oneAttr.getKey().equalsIgnoreCase(metricName)) {
                                retVal = oneAttr;
                                break;
                            }
                        }
                        if (retVal == null) {
                            logger.warn("cannot find ResourceAttribute for metric:" + metricKey.toString());
                        }

                        return retVal;
                    } else {
                        if (parent != null) {
                            logger.warn("no child attribute for ResourceGroupAttribute:" + parent.getKey());
                        }

                        logger.warn("no child attribute for resource kind:" + cachedResourceKind.getKey());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns region values for the given keys, skipping null keys and unknown adapter kinds. A
     * null collection returns adapterCache.values() directly rather than a list built here.
     */
    @Override
    public Collection<AdapterKind> getAdapterKinds(Collection<String> adapterKindKeys) {
        Collection<AdapterKind> resultAdapterKinds = null;
        if (adapterKindKeys != null) {
            resultAdapterKinds = new ArrayList<AdapterKind>(adapterKindKeys.size());
            for (String adapterKindKey : adapterKindKeys) {
                if (adapterKindKey == null) {
                    logger.debug("found null adapterKindKey");
                    continue;
                }
                AdapterKind adapterKind = adapterCache.get(adapterKindKey.toLowerCase());
                if (adapterKind != null) {
                    resultAdapterKinds.add(adapterKind);
                }
            }
        } else {
            resultAdapterKinds = adapterCache.values();
        }

        return resultAdapterKinds;
    }

    /**
     * Immutable Guava list of the region values at the time of the call. The elements are not
     * deep-copied, so they must not be changed.
     */
    @Override
    public List<AdapterKind> fetchAllWillNotModify() {
        return ImmutableList.copyOf(adapterCache.values());
    }
    /**
     * Maps each resource kind of the requested adapter kinds (all adapter kinds when null) to its
     * type and subtype. The ResourceKindKey uses the adapter kind string as passed in, not the
     * stored key, so its case follows the input.
     */
    @Override
    public ResourceKindTypeSubtypes getResourceKindTypeSubtypes(Set<String> adapterKinds) {
        if (adapterKinds == null) {
            adapterKinds = adapterCache.keySet();
        }
        Map<ResourceKindKey, Pair<ResourceKindType, ResourceKindSubtype>>
        resultMap = new HashMap<ResourceKindKey, Pair<ResourceKindType, ResourceKindSubtype>>();
        for (String adapterKind : adapterKinds) {
            AdapterKind adapterKindObj = adapterCache.get(adapterKind.toLowerCase());
            if (adapterKindObj != null) {
                List<ResourceKind> resourceKinds = adapterKindObj.getResourceKinds();
                if (resourceKinds != null && !resourceKinds.isEmpty()) {
                    for (ResourceKind resourceKind : resourceKinds) {
                        ResourceKindKey resKndKey = new ResourceKindKey(adapterKind, resourceKind.getKey());
                        Pair<ResourceKindType, ResourceKindSubtype> typeSubtype
                        = new Pair<ResourceKindType, ResourceKindSubtype>(resourceKind.getType(), resourceKind.getSubType());
                        resultMap.put(resKndKey, typeSubtype);
                    }
                }
            }
        }
        return new ResourceKindTypeSubtypes(resultMap);
    }

    /**
     * Checks unregisterFormulas input. The namespace must be non-empty. A null or empty map is
     * allowed and selects every resource kind. A null metric set for a resource kind means all of
     * its metrics in the namespace. An empty set, a null key or an invalid MetricKey throws
     * IllegalArgumentException.
     */
    private static void validateResKndAttributes(String namespace
            , Map<ResourceKindKey, Set<MetricKey>> resKndAttributes) {
        if (namespace != null && !namespace.isEmpty()) {
            if (resKndAttributes != null && !resKndAttributes.isEmpty()) {
                for (Map.Entry<ResourceKindKey, Set<MetricKey>> rkMetricFormEntry : resKndAttributes.entrySet()) {
                    ResourceKindKey rkKey = rkMetricFormEntry.getKey();
                    if (rkKey == null) {
                        throw new IllegalArgumentException("ResourceKindKey canot be null.");
                    }
                    Set<MetricKey> metricKeys = rkMetricFormEntry.getValue();
                    if (metricKeys != null && metricKeys.isEmpty()) {
                        throw new IllegalArgumentException("metricKeys should be null or not empty.");
                    }
                    if (metricKeys == null) {
                        continue;
                    }
                    for (MetricKey metricKey : metricKeys) {
                        if (metricKey == null) {
                            throw new IllegalArgumentException("MetricKey canot be null.");
                        }
                        try {
                            metricKey.validate();
                        } catch (MetricKey.IllegalMetricKeyException ex) {
                            throw new IllegalArgumentException(ex);
                        }
                    }
                }
            } else {
                // No validation needed.
            }
        } else {
            throw new IllegalArgumentException("namespace should not be null or empty.");
        }
    }
    /**
     * Groups ResourceKindKeys by adapter kind. For example, (A,x), (A,X) and (B,y) give {A: {x},
     * B: {y}}: resource kind keys are deduplicated ignoring case, while adapter kind keys are
     * grouped exactly as written. With a null or empty map, every cached adapter kind that has
     * resource kinds is listed with all its resource kind keys.
     */
    private Map<String, Set<String>> getAdapterResKndMap(Map<ResourceKindKey, ?> resKndObjMap) {
        Map<String, Set<String>> adapterResKindKeys;
        if (resKndObjMap != null && !resKndObjMap.isEmpty()) {
            adapterResKindKeys = new HashMap<String, Set<String>>(resKndObjMap.size());
            for (ResourceKindKey rkKey : resKndObjMap.keySet()) {
                Set<String> resourceKindKeys = adapterResKindKeys.get(rkKey.adapterKind);
                if (resourceKindKeys == null) {
                    resourceKindKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                    adapterResKindKeys.put(rkKey.adapterKind, resourceKindKeys);
                }
                resourceKindKeys.add(rkKey.resourceKind);
            }
        } else {
            adapterResKindKeys = new HashMap<String, Set<String>>(adapterCache.size());
            for (AdapterKind ak : adapterCache.values()) {
                List<ResourceKind> resourceKinds = ak.getResourceKinds();
                if (resourceKinds != null && !resourceKinds.isEmpty()) {
                    String adapterKindKey = ak.getKey();
                    Set<String> resKindKeys = new HashSet<String>(resourceKinds.size());
                    for (ResourceKind resourceKind : resourceKinds) {
                        resKindKeys.add(resourceKind.getKey());
                    }
                    adapterResKindKeys.put(adapterKindKey, resKindKeys);
                }
            }
        }
        return adapterResKindKeys;
    }

    /**
     * Formula removal step for one adapter kind. The base class calls
     * processResourceKindAttributes for the resource kinds it handles, and this subclass clears
     * computed metrics in the namespace and reports which ones were cleared.
     */
    private class UnregisterFormulasStatement extends FormulaUpdateStatementBase<Set<MetricKey>> {

        UnregisterFormulasStatement(String adapterKindKey, Set<String> resourceKindKeys
                , Map<ResourceKindKey, Set<MetricKey>> resKndKeys, String namespaceName) {
            super(adapterKindKey, resourceKindKeys, resKndKeys, namespaceName);
        }

        @Override
        protected Set<MetricKey> processResourceKindAttributes(ResourceKind resourceKind, ResourceKindKey resKndKey)
                throws Exception {

            // A resource kind missing from the caller's map, or a null map, passes null to
            // clearMetrics. The assert rejects an empty set, which validation already refused.
            Set<MetricKey> metricKeys = resKndKeys != null ? resKndKeys.get(resKndKey) : null;
            assert metricKeys == null || !metricKeys.isEmpty();
            ComputedMetrics computedMetrics = resourceKind.getComputedMetrics();
            if (computedMetrics == null) {
                return null;
            }
            // The returned set is whatever clearMetrics reports as cleared, which becomes that
            // resource kind's entry in the result.
            Set<MetricKey> clearedMetrics = computedMetrics.clearMetrics(namespaceName, metricKeys);

            return clearedMetrics;
        }

    }

    /**
     * Runs the removal adapter kind by adapter kind, each under its own LockManager lock. A
     * failure for one adapter kind is logged and the loop continues, so the returned map holds
     * only the adapter kinds that succeeded.
     */
    @Override
    public Map<ResourceKindKey, Set<MetricKey>> unregisterFormulas(final String namespace
            , final Map<ResourceKindKey, Set<MetricKey>> resKndAttributes) {

        validateResKndAttributes(namespace, resKndAttributes);

        // With a null or empty map this covers every cached resource kind, so a namespace can be
        // cleared everywhere in one call.
        final Map<String, Set<String>> adapterResKindKeys = getAdapterResKndMap(resKndAttributes);

        final Map<ResourceKindKey, Set<MetricKey>> result = new HashMap<ResourceKindKey, Set<MetricKey>>();
        for (Map.Entry<String, Set<String>> entry : adapterResKindKeys.entrySet()) {
            final String adapterKindKey = entry.getKey();
            final Set<String> resourceKindKeys = entry.getValue();
            UpdateAdapterWithLock updateBlock = new UpdateAdapterWithLock(adapterKindKey) {
                @Override
                protected void update() {
                    try {
                        Callable<Map<ResourceKindKey, Set<MetricKey>>> stmt = new UnregisterFormulasStatement(
                                adapterKindKey, resourceKindKeys, resKndAttributes, namespace);

                        // call() runs directly on this thread, not through
                        // PersistenceService.executeInTransaction.
                        Map<ResourceKindKey, Set<MetricKey>> unregisteredMetrics =  stmt.call();
                        if (unregisteredMetrics != null) {
                            result.putAll(unregisteredMetrics);
                        }
                    } catch (Exception ex) {
                        logger.error("failed to unregister formulas for adapter kind = "
                                + adapterKindKey + ": " + ex.getMessage(), ex);
                    }
                }
            };
            updateBlock.doUpdate();
        }

        return result;
    }

    /**
     * Finds one resource kind by key, ignoring case, in the cached adapter kind. Returns null for
     * a null key, an unknown adapter kind or no match. The ResourceKind is the cached one, not a
     * copy.
     */
    @Override
    public ResourceKind getResourceKind(ResourceKindKey resourceKindKey) {
        if (resourceKindKey == null) return null;

        AdapterKind ak = fetchInternal(resourceKindKey.adapterKind);
        if (ak == null) {
               logger.info("No AdapterKind is found with adapterKind Key:" + resourceKindKey.adapterKind);
               return null;
           }
        for (ResourceKind resourceKind  : ak.getResourceKinds()) {
            if (resourceKindKey.resourceKind.equalsIgnoreCase(resourceKind.getKey())) {
                return resourceKind;
            }
        }
        logger.warn("No Resource kind is found with resourceKind Key:" + resourceKindKey.resourceKind
                + " and adapterKind Key:" + resourceKindKey.adapterKind);
        return null;
    }

    /**
     * Maps stored adapter kind keys to their types. When the argument is null, every cached key is
     * used. Input keys are matched ignoring case, and result keys use the stored spelling.
     */
    @Override
    public Map<String, AdapterKindType> getAdapterKindTypes(Set<String> adapterKinds) {

        if (adapterKinds == null) {
            adapterKinds = adapterCache.keySet();
        }
        Map<String, AdapterKindType> result = new HashMap<String, AdapterKindType>(adapterKinds.size());
        for (String adapterKind : adapterKinds) {
            AdapterKind adapterKindObj = adapterCache.get(adapterKind.toLowerCase());
            if (adapterKindObj != null) {
                result.put(adapterKindObj.getKey(), adapterKindObj.getType());
            }
        }

        return result;
    }

    /**
     * An empty adapter kind or token returns an empty map, while null means no restriction. A
     * non-null token becomes a CONTAINS condition applied to the localized name.
     */
    @Override
    public Map<String, String> getAdapterKindNames(String adapterKind, String localizedNameToken) {
        if ((adapterKind != null && adapterKind.isEmpty())
                || (localizedNameToken != null && localizedNameToken.isEmpty())) {
            return Collections.emptyMap();
        }

        ICondition<String> condition = null;
        if (localizedNameToken != null) {
            condition = StringValueCondition.createCondition(localizedNameToken
                    , StringConditionOperator.CONTAINS);
        }
        return getAdapterKindNames(adapterKind, condition);
    }

    /**
     * Returns stored adapter kind key -> localized name, in case-insensitive order. The name comes
     * from the adapter kind's nameKey; when it has no localized text, the key itself is used as
     * the name and is what the condition tests.
     */
    @Override
    public Map<String, String> getAdapterKindNames(String adapterKind, ICondition<String> condition) {
        if ((adapterKind != null && adapterKind.isEmpty()) ) {
            return Collections.emptyMap();
        }

        Collection<AdapterKind> requestedAdapterKinds = adapterCache.values();
        if (adapterKind != null) {
            AdapterKind ak = adapterCache.get(adapterKind.toLowerCase());
            requestedAdapterKinds = ak == null ? Collections.<AdapterKind>emptyList() : Collections.singleton(ak);
        }

        Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String localizedKey;
        for (AdapterKind ak: requestedAdapterKinds) {
            localizedKey = ak.getLangNamesUtil().getByKeyAndGrepShortDesc(ak.getNameKey(), null);
            if (localizedKey == null) {
                localizedKey = ak.getKey();
            }

            if (condition == null || condition.isTrue(localizedKey)) {
                result.put(ak.getKey(), localizedKey);
            }
        }

        return result;
    }

    /**
     * Formula registration step for one adapter kind. For each resource kind the base class hands
     * it, it adds the caller's formulas under the namespace and reports their metric keys as
     * registered.
     */
    private class RegisterFormulasStatement extends FormulaUpdateStatementBase<Map<MetricKey, String>> {

        RegisterFormulasStatement(String adapterKindKey, Set<String> resourceKindKeys
                , Map<ResourceKindKey, Map<MetricKey, String>> resKndFormulas, String namespaceName) {
            super(adapterKindKey, resourceKindKeys, resKndFormulas, namespaceName);
            assert !resKndFormulas.isEmpty();
        }

        @Override
        protected Set<MetricKey> processResourceKindAttributes(ResourceKind resourceKind, ResourceKindKey resKndKey)
                throws Exception {

            Map<MetricKey, String> metricFormulas = resKndKeys.get(resKndKey);
            assert metricFormulas != null && !metricFormulas.isEmpty();

            ComputedMetrics computedMetrics = resourceKind.getComputedMetrics();
            // Resource kinds without computed metrics get a new ComputedMetrics object attached
            // first, so the formulas have somewhere to go.
            if (computedMetrics == null) {
                computedMetrics = new ComputedMetrics();
                resourceKind.setComputedMetrics(computedMetrics);
            }
            computedMetrics.addComputedMetrics(namespaceName, metricFormulas);

            return metricFormulas.keySet();
        }

    }

    /**
     * Validates every formula up front, then registers them adapter kind by adapter kind under
     * LockManager locks. Per adapter kind failures are logged and skipped, so the result lists
     * only the resource kinds that were processed.
     */
    @Override
    public Map<ResourceKindKey, Set<MetricKey>> registerFormulas(final String namespace,
            final Map<ResourceKindKey, Map<MetricKey, String>> resKndFormulas) {
        validateResKndFormulas(namespace, resKndFormulas);

        // validateResKndFormulas has already rejected an empty map, so this always groups the
        // caller's keys rather than falling back to all resource kinds.
        final Map<String, Set<String>> adapterResKindKeys = getAdapterResKndMap(resKndFormulas);

        final Map<ResourceKindKey, Set<MetricKey>> result = new HashMap<ResourceKindKey, Set<MetricKey>>();
        for (Map.Entry<String, Set<String>> entry : adapterResKindKeys.entrySet()) {
            final String adapterKindKey = entry.getKey();
            final Set<String> resourceKindKeys = entry.getValue();
            UpdateAdapterWithLock updateBlock = new UpdateAdapterWithLock(adapterKindKey) {
                @Override
                protected void update() {
                    try {
                        Callable<Map<ResourceKindKey, Set<MetricKey>>> stmt = new RegisterFormulasStatement(
                                adapterKindKey, resourceKindKeys, resKndFormulas, namespace);

                        Map<ResourceKindKey, Set<MetricKey>> registeredMetrics =  stmt.call();
                        if (registeredMetrics != null) {
                            result.putAll(registeredMetrics);
                        }
                    } catch (Exception ex) {
                        logger.error("failed to register formulas for adapter kind = "
                                + adapterKindKey + ": " + ex.getMessage(), ex);
                    }
                }
            };
            updateBlock.doUpdate();
        }

        return result;
    }

    /**
     * Stricter than the unregister check: the map, each formula map and each formula must be
     * non-empty, every MetricKey must validate and every formula must pass CMValidator. The first
     * failure throws IllegalArgumentException.
     */
    private static void validateResKndFormulas(String namespace
            , Map<ResourceKindKey, Map<MetricKey, String>> resKndFormulas) {
        if (namespace != null && !namespace.isEmpty()) {
            if (resKndFormulas != null && !resKndFormulas.isEmpty()) {
                for (Map.Entry<ResourceKindKey, Map<MetricKey, String>> rkMetricFormEntry : resKndFormulas.entrySet()) {
                    ResourceKindKey rkKey = rkMetricFormEntry.getKey();
                    if (rkKey == null) {
                        throw new IllegalArgumentException("ResourceKindKey canot be null.");
                    }
                    Map<MetricKey, String> metricFormulas = rkMetricFormEntry.getValue();
                    if (metricFormulas == null || metricFormulas.isEmpty()) {
                        throw new IllegalArgumentException("attrFormulas cannot be null or empty.");
                    }
                    for (Map.Entry<MetricKey, String> metricFormulasEntry : metricFormulas.entrySet()) {
                        MetricKey metricKey = metricFormulasEntry.getKey();
                        if (metricKey == null) {
                            throw new IllegalArgumentException("AttributeKey canot be null.");
                        }
                        try {
                            metricKey.validate();
                        } catch (MetricKey.IllegalMetricKeyException ex) {
                            throw new IllegalArgumentException(ex);
                        }
                        String formula = metricFormulasEntry.getValue();
                        if (formula == null || formula.isEmpty() ) {
                            throw new IllegalArgumentException("formula cannot be null or empty or formula.");
                        } else {
                            // A new validator per formula, so the error message reported belongs
                            // to the formula that failed.
                            CMValidator validator = new CMValidator();
                            if (!validator.validate(formula)) {
                                throw new IllegalArgumentException("formula is not correct: "
                                        + validator.getErrMsg());
                            }
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("resKndFormulas cannot be null or empty.");
            }
        } else {
            throw new IllegalArgumentException("namespace should not be null or empty.");
        }
    }

    /**
     * Linear scan that deep-copies every adapter kind through fetchAll before comparing ids. The
     * cost grows with the number and size of adapter kinds. Returns null when no id matches.
     */
    @Override
    public AdapterKind get(XDBDocumentID id) {
        List<AdapterKind> adapters = fetchAll();
        for (AdapterKind adapter : adapters) {
            if (id.equals(adapter.getId())) {
                return adapter;
            }
        }
        return null;
    }

    /**
     * Wraps the two keys into the bulk lookup and unwraps the single result. Null keys, an unknown
     * adapter kind or an unknown credential kind return null.
     */
    @Override
    public CredentialKind getCredentialKind(String adapterKindKey, String credKindKey) {

        if (adapterKindKey == null || credKindKey == null) {
            return null;
        }

        Collection<String> credKndKeys = Collections.singleton(credKindKey);
        Map<String, Collection<String>> adapterCredKinds = Collections.singletonMap(adapterKindKey, credKndKeys);
        Map<String, List<CredentialKind>> credentialKinds = getCredentialKinds(adapterCredKinds);
        if (credentialKinds == null || credentialKinds.isEmpty()) {
            return null;
        }
        assert credentialKinds.size() == 1;
        // The one entry is keyed by the stored key case, which may differ from the caller's.
        List<CredentialKind> credKinds = credentialKinds.values().iterator().next();
        assert credKinds != null && credKinds.size() == 1;
        return credKinds.get(0);
    }

    /**
     * Returns deep copies of credential kinds per stored adapter kind key. A null map requests
     * every adapter kind with all its credential kinds, and an empty map returns an empty map. A
     * null collection for one adapter kind means all of that adapter kind's credential kinds.
     * Adapter kinds with nothing to return are left out.
     */
    @Override
    public Map<String, List<CredentialKind>> getCredentialKinds(
            Map<String, Collection<String>> adapterCredKinds) {
        if (adapterCredKinds != null && adapterCredKinds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<CredentialKind>> result = new HashMap<String, List<CredentialKind>>();

        //A null map requests all AdapterKinds with all CredentialKinds
        Collection<AdapterKind> adapterKinds = getAdapterKinds(
                adapterCredKinds != null ? adapterCredKinds.keySet() : null);
        assert adapterKinds != null;
        if (adapterKinds.isEmpty()) {
            return Collections.emptyMap();
        }

        // Rebuilt with case-insensitive map and set, so adapter kind "myadapter" matches stored
        // "MyAdapter" and credential kind "PASS" matches "pass".
        Map<String, Collection<String>> adapterCredKindsCaseIns = null;
        if (adapterCredKinds != null) {
            adapterCredKindsCaseIns = new TreeMap<String, Collection<String>>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, Collection<String>> adapterCredKindsEntry : adapterCredKinds.entrySet()) {
                Collection<String> credKnds = adapterCredKindsEntry.getValue();
                Set<String> credKndsCaseInsensitive = null;
                if (credKnds != null) {
                    credKndsCaseInsensitive = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                    credKndsCaseInsensitive.addAll(credKnds);
                }
                adapterCredKindsCaseIns.put(adapterCredKindsEntry.getKey(), credKndsCaseInsensitive);
            }
        }

        for (AdapterKind adapterKind : adapterKinds) {

            String adapterKindKey = adapterKind.getKey();

            Collection<String> credKndKeys = null;
            if (adapterCredKinds != null) {
                credKndKeys = adapterCredKindsCaseIns.get(adapterKindKey);
            }

            List<CredentialKind> credentialKinds = adapterKind.getCredentialKinds();
            if (credentialKinds == null || credentialKinds.isEmpty()) {
                continue;
            }

            List<CredentialKind> credKndsResult = new ArrayList<CredentialKind>(credentialKinds.size());
            for (CredentialKind credentialKind : credentialKinds) {
                String credKndKey = credentialKind.getKey();
                // credKndKeys is null either for a null-map request or for an adapter kind whose
                // requested collection was null. In both cases no filtering is applied.
                if (credKndKeys != null && !credKndKeys.contains(credKndKey)) {
                    continue;
                }
                CredentialKind credentialKindCopy = CopyUtil.deepCopy(credentialKind);
                credKndsResult.add(credentialKindCopy);
            }

            if (!credKndsResult.isEmpty()) {
                result.put(adapterKindKey, credKndsResult);
            }
        }

        return result;
    }

    /**
     * Deep copies keyed by stored adapter kind key. The update methods change these copies and
     * then save them, so the region is untouched until the commit callback runs.
     */
    private Map<String, AdapterKind> fetchAllInMap() {
        List<AdapterKind> allAdapters = fetchAll();
        Map<String, AdapterKind> retVal = new HashMap<String, AdapterKind>();
        for (AdapterKind one : allAdapters) {
            retVal.put(one.getKey(), one);
        }
        return retVal;
    }

    /**
     * Applies showTag values to resource kinds found across the deep copies. If any requested
     * resource kind is not found, it throws before anything is written. Otherwise it saves the
     * changed adapter kinds in one transaction.
     */
    @Override
    public void updateResourceKindShowTags(Map<ResourceKindKey, Boolean> resourceKindShowTags) {

        if (resourceKindShowTags == null || resourceKindShowTags.isEmpty()) {
            return;
        }

        // The copy shrinks as resource kinds are found, so both loops can stop early and whatever
        // remains names the missing keys.
        Map<ResourceKindKey, Boolean> resourceKindShowTagsCopy = new HashMap<ResourceKindKey, Boolean>(resourceKindShowTags);
        Map<String, AdapterKind> affectedAdapterKinds = new TreeMap<String, AdapterKind>(String.CASE_INSENSITIVE_ORDER);
        Iterator<Entry<String, AdapterKind>> akCacheIterator = fetchAllInMap().entrySet().iterator();
        while (akCacheIterator.hasNext() && !resourceKindShowTagsCopy.isEmpty()) {
            Entry<String, AdapterKind> akEntry = akCacheIterator.next();
            String adapterKindKey = akEntry.getKey();
            AdapterKind adapterKind = akEntry.getValue();
            List<ResourceKind> resourceKinds = adapterKind.getResourceKinds();
            if (resourceKinds == null) {
                continue;
            }
            Iterator<ResourceKind> rkIterator = resourceKinds.iterator();
            while (rkIterator.hasNext() && !resourceKindShowTagsCopy.isEmpty()) {
                ResourceKind resourceKind = rkIterator.next();
                ResourceKindKey iterRKKey = new ResourceKindKey(adapterKindKey, resourceKind.getKey());
                if (resourceKindShowTagsCopy.containsKey(iterRKKey)) {
                    Boolean showTag = resourceKindShowTagsCopy.remove(iterRKKey);
                    // Treats null as its own value. A null request clears a set flag, and a
                    // non-null request that equals the current value causes no write.
                    if ((showTag == null && resourceKind.getShowTag() != null)
                            || (showTag != null && !showTag.equals(resourceKind.getShowTag()))) {
                        resourceKind.setShowTag(showTag);
                        affectedAdapterKinds.put(adapterKindKey, adapterKind);
                    }
                }
            }
        }

        if (!resourceKindShowTagsCopy.isEmpty()) {
            throw new RuntimeException("The following resource kinds are not found: " + resourceKindShowTagsCopy.keySet());
        }

        // Adapter kinds are collected in a case-insensitive map, so one adapter kind is saved once
        // even if several of its resource kinds changed.
        if (!affectedAdapterKinds.isEmpty()) {
            TransactionStatus st = null;
            try{
                st = this.getDefaultTransaction();
                for (AdapterKind ak : affectedAdapterKinds.values()) {
                    this.insertOrUpdate(ak);
                }
                this.commit(st);
            }catch(RuntimeException ex){
                logger.error("error:", ex);
                this.rollback(st);
                throw ex;
            }

        }
    }

    /**
     * Removes a dynamic resource kind from the Container adapter kind under the LockManager lock.
     * The resource kind must exist, and checkIsApplicable must accept its type. Argument checks
     * run before locking.
     */
    @Override
    public void deleteResourceKind(final String adapterKindStr, final String resourceKindStr) {
        if (adapterKindStr == null || adapterKindStr.isEmpty()) {
            throw new RuntimeException("AdapterKind is null or empty");
        } else if (!("Container".equalsIgnoreCase(adapterKindStr))) {
            throw new RuntimeException("Only Container adapter kinds are currently supported");
        } else if (resourceKindStr == null || resourceKindStr.isEmpty()) {
            throw new RuntimeException("ResourceKind is null or empty");
        }else{
            UpdateAdapterWithLock updateBlock = new UpdateAdapterWithLock(adapterKindStr) {
                @Override
                protected void update() {

                        // fetchAndLock opens its own REQUIRED transaction here, since update() is
                        // not wrapped in executeInTransaction.
                        AdapterKind persAdapterKind =  fetchAndLock(adapterKindStr, true);

                        if (persAdapterKind == null) {
                            throw new RuntimeException("AdapterKind " + adapterKindStr + " does not exist");
                        }

                        TransactionStatus st = null;

                        if ("Container".equalsIgnoreCase(adapterKindStr)) {
                            try{

                                boolean bFound = false;
                                List<ResourceKind> resourceKinds = persAdapterKind.getResourceKinds();
                                for (ResourceKind persResourceKind: resourceKinds) {
                                    if (persResourceKind.getKey().equalsIgnoreCase(resourceKindStr)) {
                                        // The type check runs on the stored resource kind, so only
                                        // TAG kinds, or GROUP kinds with the rules-managed
                                        // subtype, can be removed.
                                        checkIsApplicable(persResourceKind.getType(), persResourceKind.getSubType());
                                        ResourceKindDescriber.removeResourceKind(persAdapterKind, persResourceKind);
                                        insertOrUpdate(persAdapterKind);
                                        bFound = true;
                                        break;
                                    }
                                }
                                if (!bFound) {
                                    throw new RuntimeException("Adapter kind " + adapterKindStr + " does not have resource kind " + resourceKindStr);
                                }
                            }catch(RuntimeException ex){
                                logger.error("error:", ex);
                                rollback(st);
                                throw ex;
                            }
                        } else {
                            throw new RuntimeException("Adapter kind " + adapterKindStr + " type is not Container");
                        }

                    return;
                }
            };

            updateBlock.doUpdate();
        }
    }
    /**
     * An empty token returns no names, while null means no filtering. Otherwise it builds a
     * CONTAINS condition and delegates to the condition overload.
     */
    private ResourceKindNames getResourceKindNamesInternal(Set<String> adapterKinds, Set<String> resourceKinds
            , String localizedNameToken) {
        if (localizedNameToken != null && localizedNameToken.isEmpty()) {
            return new ResourceKindNames(Collections.<ResourceKindKey, String>emptyMap());
        }

        ICondition<String> condition = null;
        if (localizedNameToken != null) {
            condition = StringValueCondition.createCondition(localizedNameToken
                    , StringConditionOperator.CONTAINS);
        }
        return getResourceKindNamesInternal(adapterKinds, resourceKinds, condition);
    }

    /**
     * Returns ResourceKindKey -> localized name for the requested adapter kinds (all when null).
     * When resourceKinds is non-empty, only those keys are looked up, ignoring case. The key
     * becomes the name when no localized text exists, and the condition is tested against that
     * name.
     */
    private ResourceKindNames getResourceKindNamesInternal(Set<String> adapterKinds, Set<String> resourceKinds
            , ICondition<String> condition) {
        Collection<AdapterKind> requestedAdapterKinds = getAdapterKinds(adapterKinds);
        Map<ResourceKindKey, String> resultMap = new HashMap<ResourceKindKey, String>();
        for (AdapterKind kind : requestedAdapterKinds) {
            List<ResourceKind> requestedKinds = kind.getResourceKinds();
            // Requested keys that the adapter kind lacks are dropped, so asking for one resource
            // kind across all adapter kinds returns it only where it exists.
            if (resourceKinds != null && !resourceKinds.isEmpty()) {
                requestedKinds = new ArrayList<ResourceKind>(resourceKinds.size());
                for (String resourceKind : resourceKinds) {
                    ResourceKind resKind = kind.getResourceKindWithKey(resourceKind);
                    if (resKind != null) {
                        requestedKinds.add(resKind);
                    }
                }
            }
            if (requestedKinds != null) {
                for (ResourceKind resKind : requestedKinds) {
                    String localizedNameOfResKind = kind.getLangNamesUtil().getByKeyAndGrepShortDesc(resKind.getNameKey(), null);
                    if (localizedNameOfResKind == null) {
                        localizedNameOfResKind = resKind.getKey();
                    }
                    if (condition == null || condition.isTrue(localizedNameOfResKind)) {
                        resultMap.put(new ResourceKindKey(kind.getKey(), resKind.getKey()), localizedNameOfResKind);
                    }
                }
            }
        }

        return new ResourceKindNames(resultMap);
    }
    /**
     * Builds adapter kind -> resource kind -> identifier -> enum value -> localized value, with
     * every level compared ignoring case. Empty adapter or resource kind strings return an empty
     * result, and null means no restriction. Only enumerated identifiers are included.
     */
    @Override
    public IdentifierEnumLocalizedValues getIdentifierEnumLocalizedValues(String adapterKind
            , String resourceKind, ICondition<String> condition) {
        IdentifierEnumLocalizedValues result = new IdentifierEnumLocalizedValues(
                new TreeMap<String, Map<String, Map<String, Map<String, String>>>>(String.CASE_INSENSITIVE_ORDER));
        if ((adapterKind != null && adapterKind.isEmpty())
                || (resourceKind != null && resourceKind.isEmpty())) {
            return result;
        }

        Collection<AdapterKind> requestedAdapterKinds = adapterCache.values();
        if (adapterKind != null) {
            AdapterKind ak = adapterCache.get(adapterKind.toLowerCase());
            requestedAdapterKinds = ak == null ? Collections.<AdapterKind>emptyList() : Collections.singleton(ak);
        }

        for (AdapterKind ak: requestedAdapterKinds) {
            AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak.getLangNamesUtil().getFullFallBackNames();
            assert localizedNames != null;
            List<ResourceKind> resourceKinds = ak.getResourceKinds();
            if (resourceKinds == null || resourceKinds.isEmpty()) {
                continue;
            }
            Map<String, Map<String, Map<String, String>>> rkEnumValues =
                    new TreeMap<String, Map<String, Map<String, String>>>(String.CASE_INSENSITIVE_ORDER);
            for (ResourceKind rk: resourceKinds) {
                // Uses equals, so the resource kind filter must match the stored key's case
                // exactly, unlike the ignore-case matching elsewhere in this class.
                if (resourceKind != null && !resourceKind.equals(rk.getKey())) {
                    continue;
                }
                List<ResourceKindIdentifier> resourceKindIdentifiers = rk.getResourceIdentifiers();
                if (resourceKindIdentifiers == null) {
                    continue;
                }

                Map<String, Map<String, String>> rkiEnumValues =
                        new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);
                for (ResourceKindIdentifier rki: resourceKindIdentifiers) {
                    // An enumerated identifier is added even when its value map ends up empty, for
                    // example when the condition rejects every value.
                    if (rki.isEnumerated()) {
                        Map<String, String> enumValueMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                        Map<String, Integer> enumLocalizedValueMap = rki.getEnumLocalizedValueMap();
                        if (enumLocalizedValueMap != null) {
                            for (Entry<String, Integer> entry : enumLocalizedValueMap.entrySet()) {
                                Integer nameKey = entry.getValue();
                                LocalizedName localEnumName = nameKey != null
                                        ? localizedNames.getLocalizedName(nameKey) : null;
                                // An enum value whose name key is missing or unresolved is shown
                                // as the raw value, and that raw value is what the condition
                                // tests.
                                String enumLocalValue = localEnumName != null
                                        ? localEnumName.getShortDescription() : entry.getKey();
                                if (enumLocalValue != null) {
                                    if (condition == null || condition.isTrue(enumLocalValue)) {
                                        enumValueMap.put(entry.getKey(), enumLocalValue);
                                    }
                                }
                            }
                        }
                        rkiEnumValues.put(rki.getKey(), enumValueMap);
                    }
                    if (!rkiEnumValues.isEmpty()) {
                        rkEnumValues.put(rk.getKey(), rkiEnumValues);
                    }
                }
                if (!rkEnumValues.isEmpty()) {
                    result.enumLocalizedValues.put(ak.getKey(), rkEnumValues);
                }
            }
        }

        return result;
    }

    /**
     * Two modes. Without a parent resource, it searches the resource kinds whose names pass the
     * name filters. With a parent resource, it collects the resource kinds of the parent's
     * descendants up to childDepth, optionally including the parent. Both apply
     * acceptedByFilterFields and maxCount, where -1 means unlimited. A null parameter returns
     * null.
     */
    @Override
    public ResourceKindSearchResult searchResourceKinds(ResourceKindsSearchQueryParam searchQueryParam) {
        long startTime = System.currentTimeMillis();
        logger.debug("start searchResourceKinds with param = {}", searchQueryParam);

        if (searchQueryParam == null) {
            return null;
        }
        ResourceKindSearchResult resourceKindSearchResult = null;

        int totalCount = 0;
        Map<String, Set<ResourceKind>> adapterRsourceKindMap = new HashMap<String, Set<ResourceKind>>();

        ResourceKindNames resourceKindNames = getResourceKindNamesInternal(searchQueryParam.adapterKinds
                , searchQueryParam.resourceKinds, searchQueryParam.resourceKindName);
        assert resourceKindNames != null;

        // The name filter has already narrowed the candidates by adapter kind, resource kind and
        // localized name, so this loop only applies the field filters and the search string.
        if (searchQueryParam.parentResource == null) {
            String searchStr = searchQueryParam.searchString == null ? null
                    : searchQueryParam.searchString.toLowerCase();
            for (ResourceKindKey key : resourceKindNames.resKndNames.keySet()) {
                AdapterKind ak = fetchWillNotModify(key.adapterKind);
                if (ak == null) {
                    logger.warn("Did not find AdapterKind with key = {}", key.adapterKind);
                    continue;
                }
                ResourceKind resourceKind = ak.getResourceKindWithKey(key.resourceKind);
                if (resourceKind == null) {
                    logResKndNull(ak, key, searchQueryParam);
                    continue;
                }
                if (!acceptedByFilterFields(resourceKind, searchQueryParam)) {
                    continue;
                }
                // The adapter entry is created before the search-string test, so an adapter kind
                // can appear with an empty set when none of its kinds contain the string.
                Set<ResourceKind> resourceKindSet = adapterRsourceKindMap.get(ak.getKey());
                if (resourceKindSet == null){
                    resourceKindSet = new HashSet<ResourceKind>();
                    adapterRsourceKindMap.put(ak.getKey(),resourceKindSet);
                }
                String resourceKindLocalizedName = resourceKindNames.getResourceKindName(key);
                // Case-insensitive substring match on the localized name. For example, "host"
                // matches "Host System", and a blank search string accepts everything.
                if (StringUtils.isBlank(searchStr) || resourceKindLocalizedName.toLowerCase().indexOf(searchStr) != -1){
                    resourceKindSet.add(CopyUtil.deepCopy(resourceKind));
                    totalCount++;
                }
                // Stops the whole scan once maxCount matches have been collected.
                if (searchQueryParam.maxCount != -1 && totalCount >= searchQueryParam.maxCount ){
                    break;
                }
            }
        } else {
            // The parent is resolved through the global caching service. If its document id is
            // unknown, the method returns an empty result with a count of 0.
            Set<UUID> parents = new HashSet<UUID>();
            parents.add(searchQueryParam.parentResource);

            Set<XDBDocumentID> resToGetKinds = new HashSet<XDBDocumentID>();
            GlobalResourceDataService globalResourceDataService =
                    SpringService.getBean(SpringService.Beans.DataService.GLOBAL_CACHING, GlobalResourceDataService.class);
            XDBDocumentID parentDocId = globalResourceDataService.getIdByUUID(searchQueryParam.parentResource);
            if (parentDocId == null) {
                logger.warn("parent resource document by UUID = "
                        + searchQueryParam.parentResource + " is not found.");
                return new ResourceKindSearchResult(adapterRsourceKindMap, resourceKindNames, 0/*totalCount*/);
            }

            if (searchQueryParam.includeParentResourceKind) {
                resToGetKinds.add(parentDocId);
            }
            // Collects document ids of descendants down to childDepth levels below the parent,
            // added to any parent id already in the set.
            getParentChildRelationship(parents, searchQueryParam.childDepth, 0, resToGetKinds);

            IResourceDataCachingService resourceCache =
                    SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
            Map<String, Set<String>> adapterResourceKinds = new HashMap<String, Set<String>>();
            for (XDBDocumentID docId : resToGetKinds) {
                ResourceKey resourceKey = resourceCache.getResourceKey(docId);
                if (resourceKey == null) {
                    continue;
                }
                // Several resources usually share one resource kind, so each adapter and resource
                // kind pair is resolved only once.
                boolean alreadyProcessed =
                        isResourceKindProcessed(resourceKey.getAdapterKind(), resourceKey.getResourceKind(), adapterResourceKinds);
                if (alreadyProcessed) {
                    continue;
                }
                AdapterKind adapterKind = fetchWillNotModify(resourceKey.getAdapterKind());
                assert adapterKind != null : "adapterKind is null";
                if (adapterKind.getResourceKinds() == null) {
                    continue;
                }
                for (ResourceKind resourceKind : adapterKind.getResourceKinds()) {
                    assert resourceKind.getKey() != null : "resourceKind.getKey() != null";
                    if (resourceKind.getKey().equalsIgnoreCase(resourceKey.getResourceKind())) {
                        String adapterKindKey = adapterKind.getKey();
                        Set<ResourceKind> set = adapterRsourceKindMap.get(adapterKindKey);
                        boolean accepted = acceptedByFilterFields(resourceKind, searchQueryParam);
                        // After maxCount is reached, matching kinds are still counted but not
                        // added. For example, with maxCount 2 and three accepted kinds, the sets
                        // hold two and totalCount is 3. Kinds rejected by the filters are neither
                        // counted nor added.
                        if (((searchQueryParam.maxCount != -1 && totalCount >= searchQueryParam.maxCount) || !accepted)) {
                            if (accepted) {
                                totalCount++;
                            }
                            continue;
                        }
                        if (set == null) {
                            set = new HashSet<ResourceKind>();
                            adapterRsourceKindMap.put(adapterKindKey, set);
                        }
                        set.add(resourceKind);
                        totalCount++;
                        break;
                    }
                }
            }
        }

        resourceKindSearchResult = new ResourceKindSearchResult(adapterRsourceKindMap, resourceKindNames
                , totalCount);
        logger.debug("searchResourceKinds: fetchAll took " + (System.currentTimeMillis() - startTime) + " ms.");
        return resourceKindSearchResult;
    }

    /**
     * Logs one error listing the searched key, the query and each resource kind key the adapter
     * kind does have, so a missing lookup can be compared with what is stored.
     */
    private void logResKndNull(AdapterKind adapterKind, ResourceKindKey key
            , ResourceKindsSearchQueryParam searchQueryParam) {

        String errorMsg = "Resource Kind is null, key = " + key + ",\n searchQueryParam = " + searchQueryParam;
        List<ResourceKind> resourceKinds = adapterKind.getResourceKinds();
        if (resourceKinds != null) {
            if (!resourceKinds.isEmpty()) {
                errorMsg += ",\n adapter resource kinds: ";
                for (ResourceKind oneRK : resourceKinds) {
                    if (oneRK != null) {
                        errorMsg += "\n key = " + oneRK.getKey();
                    } else {
                        errorMsg += "\n this resource kind is null.";
                    }
                }
            } else {
                errorMsg += ",\n adapter resource kinds is empty.";
            }
        } else {
            errorMsg += ",\n adapter resource kinds is null.";
        }
        logger.error(errorMsg);
    }

    /**
     * Records the pair and returns true when it was already present. The first call for ("A","vm")
     * returns false and a second returns true. Comparison is case-sensitive.
     */
    private static boolean isResourceKindProcessed(String adapterKind, String resourceKind
            , Map<String, Set<String>> processedResourceKinds) {
        assert adapterKind != null;
        assert resourceKind != null;
        assert processedResourceKinds != null;
        Set<String> resourceKinds = processedResourceKinds.get(adapterKind);
        if (resourceKinds == null) {
            resourceKinds = new HashSet<String>();
            processedResourceKinds.put(adapterKind, resourceKinds);
        }
        boolean isNew = resourceKinds.add(resourceKind);
        return !isNew;
    }

    /**
     * Applies the three optional filters in turn, where a null filter is skipped. A type matches
     * when equal, and a resource kind with no type counts as GENERAL. A subtype matches only when
     * both sides are non-null and equal. A null showTag on the resource kind counts as false. A
     * non-null but empty types or subtypes list rejects every resource kind.
     */
    public boolean acceptedByFilterFields(ResourceKind resourceKind, ResourceKindsSearchQueryParam searchQueryParam) {

        if (searchQueryParam.types != null) {
            boolean notAcceptedByFilterFields = true;
            for (ResourceKindType type : searchQueryParam.types) {
                if (type == null) {
                    continue;
                }
                if ((resourceKind.getType() == null && type == ResourceKindType.GENERAL)
                        || (resourceKind.getType() != null && resourceKind.getType().equals(type))) {
                    notAcceptedByFilterFields = false;
                    break;
                }
            }
            if (notAcceptedByFilterFields) {
                return false;
            }
        }

        if (searchQueryParam.subtypes != null) {
            boolean notAcceptedByFilterFields = true;
            for (ResourceKindSubtype subtype : searchQueryParam.subtypes) {
                if (resourceKind.getSubType() != null && subtype != null
                        && resourceKind.getSubType().equals(subtype)) {
                    notAcceptedByFilterFields = false;
                    break;
                }
            }
            if (notAcceptedByFilterFields) {
                return false;
            }
        }

        if (searchQueryParam.showTag != null) {
            boolean notAcceptedByFilterFields = true;
            boolean rkShowTag = resourceKind.getShowTag() == null ? false : resourceKind.getShowTag().booleanValue();
            if (rkShowTag == searchQueryParam.showTag.booleanValue()) {
                notAcceptedByFilterFields = false;
            }
            if (notAcceptedByFilterFields) {
                return false;
            }
        }

        return true;
    }

    /**
     * Depth-limited walk of child relationships. Level 0 collects direct children, and the next
     * call collects their children, until maxLevel. With maxLevel 0 nothing is added. Children
     * with no ResourceKey are skipped and their subtrees are not walked.
     */
    private void getParentChildRelationship(Collection<UUID> parents, int maxLevel, int currentLevel, Set<XDBDocumentID> result){
        if (currentLevel >=maxLevel){
            return;
        }
        GlobalResourceDataService globalResourceDataService =  SpringService.getInstance().getBean("globalResourceDataService", GlobalResourceDataService.class);
        for (UUID parent : parents){
            XDBDocumentID parentDocId = globalResourceDataService.getIdByUUID(parent.toString());
            if (parentDocId != null) {
                List<XDBDocumentID> children = globalResourceDataService.getChildren(parentDocId.getUUID());
                if (children != null) {
                    Set<UUID> childs = new HashSet<UUID>();
                    for (XDBDocumentID child : children){
                        ResourceKey resourceKey = globalResourceDataService.getResourceKey(child);
                        if (resourceKey == null) {
                            logger.warn("Can't get resource key from uuid- " + child.getUUID());
                            continue;
                        }
                        childs.add(UUID.fromString(child.getUUID()));
                        result.add(child);
                    }
                    getParentChildRelationship(childs, maxLevel, currentLevel+1, result);
                }
            } else {
                logger.warn("Wrong resource to get child relationship uuid- " + parent);
            }
        }
    }

    /**
     * Fills in defaults before handing the list to the describer: dynamic becomes true and a
     * missing type becomes GENERAL. The returned keys are what the describer reports as added,
     * which may be fewer than requested.
     */
    @Override
    public Set<String> addNewResourceKinds(AdapterKind existingAdapterKind, List<ResourceKind> newResourceKinds) {
        logger.info("addNewResourceKinds for adapter:" + existingAdapterKind.getKey());
        for (ResourceKind kind : newResourceKinds) {
            logger.info("new resource kind:" + kind.getKey());
            if (kind.getDynamic() == null) {
                kind.setDynamic(true);
            }
            if (kind.getType() == null) {
                kind.setType(ResourceKindType.GENERAL);
            }
        }

        return ResourceKindDescriber.addNewResourceKindDescribes(newResourceKinds, existingAdapterKind);
    }

    /**
     * Applies DT and early warning defaults to resource kinds in one transaction that covers the
     * lookup, the check for missing keys and every save, so a missing key rolls back everything.
     */
    @Override
    public void updateResourceKindDefaults(Map<ResourceKindKey, ResourceKindDefault> resourceKindDefaults) {

        if (resourceKindDefaults == null || resourceKindDefaults.isEmpty()) {
            return;
        }

        TransactionStatus st = null;

        try{
            st = getDefaultTransaction();

            Map<ResourceKindKey, ResourceKindDefault> resourceKindDefaultsCopy
            = new HashMap<ResourceKindKey, ResourceKindDefault>(resourceKindDefaults);
            Map<String, AdapterKind> affectedAdapterKinds = new TreeMap<String, AdapterKind>(String.CASE_INSENSITIVE_ORDER);
            Iterator<Entry<String, AdapterKind>> akCacheIterator = fetchAllInMap().entrySet().iterator();
            while (akCacheIterator.hasNext() && !resourceKindDefaultsCopy.isEmpty()) {
                Entry<String, AdapterKind> akEntry = akCacheIterator.next();
                String adapterKindKey = akEntry.getKey();
                AdapterKind adapterKind = akEntry.getValue();
                List<ResourceKind> resourceKinds = adapterKind.getResourceKinds();
                if (resourceKinds == null) {
                    continue;
                }
                Iterator<ResourceKind> rkIterator = resourceKinds.iterator();
                while (rkIterator.hasNext() && !resourceKindDefaultsCopy.isEmpty()) {
                    ResourceKind resourceKind = rkIterator.next();
                    ResourceKindKey iterRKKey = new ResourceKindKey(adapterKindKey, resourceKind.getKey());
                    ResourceKindDefault resourceKindDefault = resourceKindDefaultsCopy.remove(iterRKKey);
                    if (resourceKindDefault != null) {
                        boolean rkUpdated = false;
                        // A change is detected when the stored flag is null or differs. The
                        // setters run unconditionally, so the flags always end equal to the
                        // requested defaults. The || short-circuit only skips the second
                        // comparison, not the setter that follows it.
                        rkUpdated = rkUpdated || (resourceKind.isDtEnabled() == null
                                || resourceKind.isDtEnabled().booleanValue() != resourceKindDefault.dtEnabled);
                        resourceKind.setDtEnabled(resourceKindDefault.dtEnabled);
                        rkUpdated = rkUpdated || (resourceKind.isEarlyWarningAlertEnabled() == null
                                || resourceKind.isEarlyWarningAlertEnabled().booleanValue() != resourceKindDefault.earlyWarningEnabled);
                        resourceKind.setEarlyWarningAlertEnabled(resourceKindDefault.earlyWarningEnabled);
                        if (rkUpdated) {
                            affectedAdapterKinds.put(adapterKindKey, adapterKind);
                        }
                    }
                }
            }

            // Checked before any save, so unknown resource kinds leave the database untouched.
            if (!resourceKindDefaultsCopy.isEmpty()) {
                throw new RuntimeException("The following resource kinds are not found: " + resourceKindDefaultsCopy.keySet());
            }

            for (AdapterKind ak : affectedAdapterKinds.values()) {
                this.insertOrUpdate(ak);
            }

            this.commit(st);
        }catch(RuntimeException ex) {
            this.rollback(st);
            logger.error("error:", ex);
            throw ex;
        }
    }

    /**
     * Single-key wrapper where null means any adapter kind or resource kind, with the token
     * handled as in the string-token internal lookup.
     */
    @Override
    public ResourceKindNames getResourceKindNames(String adapterKind, String resourceKind
            , String localizedNameToken) {
        Set<String> adapterKinds = null;
        Set<String> resourceKinds = null;
        if (adapterKind != null) {
            adapterKinds = Collections.singleton(adapterKind);
        }
        if (resourceKind != null) {
            resourceKinds = Collections.singleton(resourceKind);
        }
        return getResourceKindNamesInternal(adapterKinds, resourceKinds, localizedNameToken);
    }

    /**
     * Same single-key wrapping as the token variant, but passing a ready-made condition.
     */
    @Override
    public ResourceKindNames getResourceKindNames(String adapterKind, String resourceKind
            , ICondition<String> condition) {
        Set<String> adapterKinds = null;
        Set<String> resourceKinds = null;
        if (adapterKind != null) {
            adapterKinds = Collections.singleton(adapterKind);
        }
        if (resourceKind != null) {
            resourceKinds = Collections.singleton(resourceKind);
        }
        return getResourceKindNamesInternal(adapterKinds, resourceKinds, condition);
    }

    /**
     * Reads directly from the database rather than the region, so it also sees rows the region
     * does not hold.
     */
    @Override
    public List<AdapterKind> fetchAllForMigration() {
        return getAllFromDB();
    }

    /**
     * Inserts only adapter kinds whose keys, ignoring case, are not already in the database. Each
     * insert runs in its own transaction and registers its own region update.
     */
    @Override
    public void insertAllForMigration(List<AdapterKind> adapters) {
        List<AdapterKind> existingAdapters = getAllFromDB();
        Set<String> existingAdapterKeys = new HashSet<String>();
        if (existingAdapters != null && !existingAdapters.isEmpty()) {
            for (AdapterKind one: existingAdapters) {
                existingAdapterKeys.add(one.getKey().toLowerCase());
            }
        }

        for (AdapterKind adapter: adapters) {
            if (existingAdapterKeys.contains(adapter.getKey().toLowerCase())) {
                //already stored in the database, skip it
                continue;
            }
            doInsert(adapter);
        }
    }

    /**
     * Updates rows that already exist, ignoring case, and inserts the rest. Each write is its own
     * transaction and registers the region update for its adapter kind.
     */
    @Override
    public void insertOrUpdateForMigration(List<AdapterKind> adapters) {
        List<AdapterKind> existingAdapters = getAllFromDB();
        Set<String> existingAdapterKeys = new HashSet<String>();
        if (existingAdapters != null && !existingAdapters.isEmpty()) {
            for (AdapterKind one: existingAdapters) {
                existingAdapterKeys.add(one.getKey().toLowerCase());
            }
        }

        for (AdapterKind adapter: adapters) {
            if (existingAdapterKeys.contains(adapter.getKey().toLowerCase())) {
                doUpdate(adapter);
            } else {
                doInsert(adapter);
            }
        }
    }
}
