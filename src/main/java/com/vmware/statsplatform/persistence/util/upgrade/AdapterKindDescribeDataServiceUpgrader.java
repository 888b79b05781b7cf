/*
 * Loads every adapter_kind row once, as an AdapterKind parsed from its XML fields column, into an
 * in-memory map keyed by lowercase adapter key. fetch and fetchAllWillNotModify read only that
 * map. insertOrUpdate first counts matching rows case-insensitively, then either updates the XML
 * or inserts a new row with a generated id. Each database call runs in a PROPAGATION_REQUIRED
 * transaction taken from the Spring-managed manager, committed on success and rolled back before
 * rethrowing a RuntimeException.
 */
package com.vmware.statsplatform.persistence.util.upgrade;

import com.google.common.collect.ImmutableList;
import com.integrien.alive.common.util.CopyUtil;
import com.vmware.statsplatform.persistence.IUUIDConverter;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class AdapterKindDescribeDataServiceUpgrader

 {
    private static Logger logger = LoggerFactory.getLogger(AdapterKindDescribeDataServiceUpgrader.class);
    private final DataSourceTransactionManager txnManager;
    private final JdbcTemplate jdbcTemplate;
    private final IUUIDConverter converter;
    
    /**
     * All three beans must be in place before initCacheFromDB runs, because loading the cache
     * already uses the transaction manager and JDBC template.
     */
    public AdapterKindDescribeDataServiceUpgrader() {
        this.txnManager = SpringService.getInstance().getBean("mainTxnManager", DataSourceTransactionManager.class);
        this.jdbcTemplate = SpringService.getInstance().getBean("mainjdbcTemplate", JdbcTemplate.class);
        this.converter = SpringService.getInstance().getBean("uuidConverter", IUUIDConverter.class);
        initCacheFromDB();
    }

    // transaction handling
    private TransactionStatus getDefaultTransaction() {
        // join an existing transaction or start a new one
        DefaultTransactionDefinition def = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
        // PROPAGATION_REQUIRED joins a transaction already active on the thread, so commit and
        // rollback here only end the transaction when none was active before.
        return txnManager.getTransaction(def);
    }

    /**
     * A failed rollback is swallowed so the caller's original exception is the one that gets
     * rethrown.
     */
    private void rollback(TransactionStatus st) {
        try {
            if (st != null) {
                txnManager.rollback(st);
            }
        } catch (Throwable e) {
            // Swallow this exception as we are already handling an exception.
        }
    }

    /**
     * A null status means no transaction was obtained, so it fails instead of committing nothing
     * silently.
     */
    private void commit(TransactionStatus st) {
        if (st == null) {
            throw new RuntimeException("null TransactionStatus");
        }
        txnManager.commit(st);
    }

    // end transaction handling

    private static class AdapterKindRowMapper implements RowMapper<AdapterKind> {

        /**
         * Only column 1 is read, so each query using this mapper must select the fields XML column
         * first.
         */
        @Override
        public AdapterKind mapRow(ResultSet rs, int rowNum) throws SQLException {
            String xmlString = rs.getString(1);
            return AdapterKind.fromXMLString(xmlString);
        }

    }

    private List<AdapterKind> getAllFromDB() {
        String sql = "select fields from adapter_kind";
        TransactionStatus st = null;
        try {
            st = getDefaultTransaction();
            List<AdapterKind> results =  jdbcTemplate.query(sql, new AdapterKindRowMapper());
            commit(st);
            return results;
        } catch (RuntimeException ex) {
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
    }
    
    /**
     * Keys are stored lowercased, so lookups through fetchAndLock must lowercase too, and keys
     * differing only in case share one entry.
     */
    private final Map<String, AdapterKind> adapterCache = new HashMap<>();

    
    /**
     * When two rows have keys that match after lowercasing, the first row returned wins and later
     * ones are only logged.
     */
    private void initCacheFromDB() {
        List<AdapterKind> adapterKinds =  getAllFromDB();
        
        for(AdapterKind ak:adapterKinds) {
            String key = ak.getKey().toLowerCase();
            logger.info("adapter kind key:" + key);
            if (adapterCache.containsKey(key)) {
                logger.info("key is already in cache, skip");
                if (logger.isInfoEnabled()) {
                    logger.info(adapterCache.get(key).getSummaryInfo());
                }
            } else {
                logger.info("add adapter to cache");
                insertOrUpdateCache(ak);
            }
            
        }
    }
    
    /**
     * Sorting the language names happens before the object is stored, so every cached entry
     * already has sorted names.
     */
    private void insertOrUpdateCache(AdapterKind data) {
        logger.info("update cache, key = "+data.getKey()+", sorting all language names of adapter");
        String key = data.getKey().toLowerCase();
        data.sortAllLanguageNames();
        adapterCache.put(key, data);
    }

    private AdapterKind fetchInternal(String key){
        return fetchAndLock(key, false);
    }

    /**
     * A cache miss returns null even when bForUpdate is true, so a row missing from the cache is
     * never read from the database. With bForUpdate false the cached object itself is returned,
     * not a copy.
     */
    private AdapterKind fetchAndLock(String key, boolean bForUpdate){
        assert key != null;
        AdapterKind ak = adapterCache.get(key.toLowerCase());
        if (ak == null) {
            logger.info("Adapter kind is not found in AdapterKindCache region for key:" + key);
            return null;
        }
        
        if (!bForUpdate)
        {
          // Return data from cache.
            return ak;
        }
        
        // This query uses the key as given, not lowercased, so it can find no row even when the
        // cache lookup matched case-insensitively.
        String sql = "select fields from adapter_kind where key = ? for update";
        TransactionStatus st = null;
        AdapterKind retVal = null;
        try {
            st = getDefaultTransaction();

            List<AdapterKind> adapterFetched = jdbcTemplate.query(sql, new Object[] {key},
                    new AdapterKindRowMapper());

            if (adapterFetched != null && adapterFetched.size() != 0) {
                retVal = adapterFetched.get(0);
                // A deep copy is returned, so changes the caller makes do not reach the parsed row
                // object.
                retVal = (AdapterKind) CopyUtil.deepCopy(retVal);
            } else {
                logger.warn("no adapter for key:" + key);
            }
            // The FOR UPDATE row lock lasts as long as the surrounding transaction; with no outer
            // transaction, this commit releases it.
            commit(st);
            return retVal;
        } catch (RuntimeException ex) {
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
    }

    /**
     * INSERT_SQL lists no columns, so its three values (converted UUID, key, XML) must follow the
     * column order of adapter_kind.
     */
    static String INSERT_SQL = "insert into adapter_kind values (?, ?, ?)";
    static String UPDATE_SQL = "update adapter_kind set fields = ? where key = ?";
    static String DELETE_SQL = "delete from adapter_kind where key = ?";

    /**
     * Compares uppercased keys on both sides, so "Foo" and "FOO" count as the same existing row.
     */
    private boolean checkIfExistsInDB(String key) {
        TransactionStatus st = null;
        boolean retVal = true;
        try {
            st = getDefaultTransaction();
            String queryString = "select count(1) from adapter_kind where upper(key) = ?";
            int rowCount = jdbcTemplate.queryForObject(queryString, Integer.class, key.toUpperCase());
            if (rowCount == 0) {
                retVal = false;
            }
            commit(st);
        } catch (RuntimeException ex) {
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
        return retVal;
    }
    
    /**
     * Fills in a missing id, forces its type to ADAPTERMETRIC and generates a random UUID when
     * none is set, before the XML is written. The XML therefore already carries the final id.
     */
    private XDBDocumentID doInsert(AdapterKind data) {
        XDBDocumentID retVal = data.getId();
        if(retVal == null) {
            retVal = new XDBDocumentID();
            data.setId(retVal);
        }
        retVal.setType(ObjectType.ADAPTERMETRIC);
        if(retVal.getUUID() == null || retVal.getUUID().isEmpty()) {
            retVal.setUUID(UUID.randomUUID().toString());
        }
        
        TransactionStatus st = null;
        try {
            st = getDefaultTransaction();
            jdbcTemplate.update(INSERT_SQL, new Object[] {converter.convert(data.getId().getUUID()), data.getKey(), data.toXMLString()});
            
            commit(st);
            return retVal;
        } catch (RuntimeException ex) {
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
    }

    /**
     * Matches rows case-insensitively like checkIfExistsInDB. It returns the object's current id,
     * which can be null since nothing assigns one here.
     */
    private XDBDocumentID doUpdate(AdapterKind data){
        XDBDocumentID retVal = data.getId();
        TransactionStatus st = null;
        try {
            st = getDefaultTransaction();
            jdbcTemplate.update("update adapter_kind set fields = ? where upper(key) = ?", new Object[] {data.toXMLString(), data.getKey().toUpperCase()});
            commit(st);
            return retVal;
        } catch (RuntimeException ex) {
            logger.error("error:", ex);
            rollback(st);
            throw ex;
        }
    }

    /**
     * The existence check and the write run as separate transactions unless the caller already
     * holds one. Neither branch touches adapterCache, so fetch keeps returning the data loaded at
     * construction.
     */
    public XDBDocumentID insertOrUpdate(AdapterKind data) {
        String key = data.getKey();
        if (checkIfExistsInDB(key)) {
            return doUpdate(data);
        } else {
            return doInsert(data);
        }
    }

    public AdapterKind fetch(String key) {
        return key!=null? fetchInternal(key):null;
    }
  
    /**
     * The list is an immutable snapshot of the map values, but the AdapterKind objects inside are
     * the cached instances themselves.
     */
    public List<AdapterKind> fetchAllWillNotModify() {
        return ImmutableList.copyOf(adapterCache.values());
    }
}
