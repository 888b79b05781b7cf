/*
 * Storage for timing records: batch insert, read of every record, and removal of all records.
 */
package com.vmware.statsplatform.persistence.util.performance;

import java.util.List;

public interface IPerformanceDataService {
    void insert(PerformanceData[] dataList);

    List<PerformanceData> readAll();

    void clearAll();

}
