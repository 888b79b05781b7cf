/*
 * Makes credentials unique by CredentialKey and then enforces this with a constraint on credential
 * name, adapter key and credential kind key. All credentials come from the resource data service,
 * and each later one whose key equals an earlier key is renamed with a random UUID suffix. Renames
 * are written in one transaction by credential UUID, and the constraint is dropped and re-added in
 * another. setUpgradeApplicationContext must be called before upgrade, since both beans come from
 * that context.
 */
package com.vmware.statsplatform.persistence.util.upgrade;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.impl.CredentialSqlDao;
import com.vmware.statsplatform.persistence.resource.Credential;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.util.CentralSqlDbUpgrade.ICentralDBJavaUpgrader;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.CredentialKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public class AddUniqueCredentialNameConstraint implements ICentralDBJavaUpgrader {

    private Logger logger = Logger.getLogger(AddUniqueCredentialNameConstraint.class);


    private ApplicationContext context;

    @Override
    public void setUpgradeApplicationContext(ApplicationContext springContext) {
        this.context = springContext;
    }

    @Override
    public void upgrade() {

        final CredentialSqlDao credentialDao = context.getBean("credentialSqlDao",CredentialSqlDao.class);

        IResourceDataService dataService = context.getBean("resourceDataService", IResourceDataService.class);
        List<Credential> allCredentials = dataService.getAllCredentialsForMigration();
        if(allCredentials != null && !allCredentials.isEmpty()) {
            // Duplicate detection relies on CredentialKey equality, while the database constraint
            // covers the three listed columns.
            Map<CredentialKey, Credential> tmpMap = new HashMap<>();
            final List<Credential> renameList = new ArrayList<>();

            for(Credential data:allCredentials) {
                CredentialKey key = data.getKey();
                if (tmpMap.containsKey(key)) {
                    logger.warn("contains duplicate credential name:" + key.getName());
                    logger.warn("key:" + key);
                    String newName = key.getName() + "-RENAMED-" + UUID.randomUUID().toString();
                    logger.warn("rename  to new name:" + newName);
                    logger.warn("its id:" + data.getId());
                    // Renaming mutates the duplicate's own key object, which is not yet in the
                    // map, so the put below stores it under its new name without disturbing the
                    // existing entry.
                    data.getKey().setName(newName);
                    renameList.add(data);

                }
                tmpMap.put(data.getKey(), data);
            }

            if (!renameList.isEmpty()) {
                PersistenceService.executeInTransaction(new CallableVoid() {
                    @Override
                    public void callVoid() {
                        for (Credential updateCredential : renameList) {
                            // Rows are addressed by the credential's UUID, so only the name
                            // changes and the other key columns stay as they were.
                            credentialDao.rename(updateCredential.getId().getUUID(), updateCredential.getKey().getName());
                        }
                    }
                });
            }
        }

        final String sqlDrop = "alter table credential drop constraint if exists uniq_credential_name";
        final String sqlAdd = "alter table credential add constraint uniq_credential_name unique (credential_name, adapter_key, credential_kind_key)";
        PersistenceService.executeInTransaction(new CallableVoid() {

            @Override
            public void callVoid() {
                logger.info("run sql:"+ sqlDrop);
                credentialDao.getJdbcTemplate().execute(sqlDrop);
                logger.info("run sql:"+ sqlAdd);
                credentialDao.getJdbcTemplate().execute(sqlAdd);
            }
        });


    }

}
