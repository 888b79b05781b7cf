/*
 * Writes display names for alert definitions, symptom definitions, resource kinds, resources and
 * users through the injected nameDao. Every public method runs in a Spring read-write transaction
 * that joins any transaction the caller already has. The nested-map methods flatten an outer key
 * and its inner key/value pairs into one DAO upsert per inner entry. The single-name updates
 * delete existing rows and then insert one row under ALL_LOCALE. The batch methods pass whole
 * lists to the DAO in one call. setNameDao must run before any other method, because nothing else
 * sets the DAO.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alertnote.AlertNoteUserData;
import com.vmware.statsplatform.persistence.cache.ResourceNameCacheListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class AlarmDBNameSqlDataService extends BasicSqlService {
    private static Logger logger = LoggerFactory.getLogger(AlarmDBNameSqlDataService.class);

    /**
     * Does all the SQL for this service and is null until setNameDao runs, so calling any other
     * method first throws NullPointerException.
     */
    private AlarmDBNameSqlDataDao nameDao;

    public void setNameDao(AlarmDBNameSqlDataDao nameDao) {
        this.nameDao = nameDao;
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void updateAlertNames(Map<String, Map<String, String>> alertDefNames) {
        // A null map writes nothing, and so do an empty outer map and null inner maps; for example
        // {"a1": {"k1":"n1","k2":"n2"}} makes the calls insertOrUpdateAlertName("a1","k1","n1")
        // and insertOrUpdateAlertName("a1","k2","n2").
        if (alertDefNames == null) return;

        for (Map.Entry<String, Map<String, String>> entry : alertDefNames.entrySet()) {
            Map<String, String> nameMap = entry.getValue();
            if (nameMap != null) {
                for (Map.Entry<String, String> nameEntry : nameMap.entrySet()) {
                    nameDao.insertOrUpdateAlertName(entry.getKey(), nameEntry.getKey(), nameEntry.getValue());
                }
            }
        }
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void updateSymptomNames(Map<String, Map<String, String>> symptomDefNames) {
        // Flattens the maps the same way as updateAlertNames, sending each inner pair to
        // insertOrUpdateSymptomName.
        if (symptomDefNames == null) return;

        for (Map.Entry<String, Map<String, String>> entry : symptomDefNames.entrySet()) {
            Map<String, String> nameMap = entry.getValue();
            if (nameMap != null) {
                for (Map.Entry<String, String> nameEntry : nameMap.entrySet()) {
                    nameDao.insertOrUpdateSymptomName(entry.getKey(), nameEntry.getKey(), nameEntry.getValue());
                }
            }
        }
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void updateResourceKindNames(Map<String, Map<String, String>> resKindNames) {
        // Flattens the maps the same way as updateAlertNames, sending each inner pair to
        // insertOrUpdateResourceKindName.
        if (resKindNames == null) return;

        for (Map.Entry<String, Map<String, String>> entry : resKindNames.entrySet()) {
            Map<String, String> nameMap = entry.getValue();
            if (nameMap != null) {
                for (Map.Entry<String, String> nameEntry : nameMap.entrySet()) {
                    nameDao.insertOrUpdateResourceKindName(entry.getKey(), nameEntry.getKey(), nameEntry.getValue());
                }
            }
        }
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void updateUserName(String userId, String userName) {
        // Deleting first leaves exactly one row for userId after the insert; both steps share one
        // transaction, so by Spring's default an unchecked exception from the insert also rolls
        // back the delete.
        nameDao.deleteUserName(userId);
        nameDao.insertUserName(userId, userName);
    }


    /**
     * Wildcard key under which the single-name updates store a definition name.
     */
    public static final String ALL_LOCALE = "*";

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void updateAlertName(String alertDefId, String name) {
        // The delete removes every existing name row for the definition, so only the ALL_LOCALE
        // row is left afterwards.
        nameDao.deleteAlertDefinitionName(alertDefId);
        nameDao.insertAlertDefinitionName(alertDefId, ALL_LOCALE, name);
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void deleteAlertDefinition(String alertDefId) {
        // Removes only the definition's name rows through the DAO; nothing else is touched here.
        nameDao.deleteAlertDefinitionName(alertDefId);
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void updateSymptomName(String sympDefId, String name) {
        // Uses the same delete-then-insert replacement as updateAlertName, applied to symptom
        // definition names.
        nameDao.deleteSymptomDefinitionName(sympDefId);
        nameDao.insertSymptomDefinitionName(sympDefId, ALL_LOCALE, name);
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void deleteSymptomDefinition(String sympDefId) {
        nameDao.deleteSymptomDefinitionName(sympDefId);
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void insertOrUpdateResourceName(Integer resourceId, String name, String resKindKey) {
        // The guard skips building the concatenated message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("upsert resource id:" + resourceId + ", name:" + name + ", resKindKey:" + resKindKey);
        }

        nameDao.insertOrUpdateResourceName(resourceId, name, resKindKey);
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void batchResetResources(List<ResourceNameCacheListener.ResourceIdName> values) {
        logger.info("reset all resources in resource_id_name table");
        // The whole list goes to the DAO in a single call, and an empty list is passed through
        // unchanged.
        nameDao.batchInsertResources(values);
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void batchResourceKinds(Map<String, Map<String, String>> resKindNames) {
        logger.info("reset all resource kinds in resource_kind_name table");

        List<AlarmDBNameSqlDataDao.ResourceKindName> names = new ArrayList<AlarmDBNameSqlDataDao.ResourceKindName>();
        // resKindNames must be non-null because there is no null guard here, while null inner maps
        // are skipped.
        for (Map.Entry<String, Map<String, String>> entry : resKindNames.entrySet()) {
            String resourceKindKey = entry.getKey();
            if (entry.getValue() != null) {
                for (Map.Entry<String, String> nameEntry : entry.getValue().entrySet()) {
                    // Each inner pair becomes one ResourceKindName(outer key, inner key, value),
                    // so two kinds with three and one names give four list entries.
                    names.add(new AlarmDBNameSqlDataDao.ResourceKindName(resourceKindKey, nameEntry.getKey(), nameEntry.getValue()));
                }
            }
        }

        nameDao.batchResourceKinds(names);
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void batchUsers(List<AlertNoteUserData> userDatas) {
        logger.info("reset all users in user table");
        // Passes the user list to the DAO in one call.
        nameDao.batchInsertUsers(userDatas);
    }
}
