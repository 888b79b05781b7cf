/*
 * Implements IPerformanceDataService by forwarding each call to PerformanceDataDao inside a
 * transaction on mainTxnManager, with readAll's transaction read-only. The DAO comes through
 * setDao and must be set before any call.
 */
package com.vmware.statsplatform.persistence.util.performance;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class PerformanceDataServiceSqlImpl implements IPerformanceDataService {
    private PerformanceDataDao dao;

    public void setDao(PerformanceDataDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional("mainTxnManager")
    public void insert(PerformanceData[] dataList) {
        dao.insert(dataList);
    }

    @Override
    @Transactional(readOnly = true, value = "mainTxnManager")
    public List<PerformanceData> readAll() {
        return dao.readAll();
    }

    @Override
    @Transactional("mainTxnManager")
    public void clearAll() {
        dao.clear();
    }
}
