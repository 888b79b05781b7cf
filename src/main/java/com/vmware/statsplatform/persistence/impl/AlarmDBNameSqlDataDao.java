/*
 * Maintains the name lookup tables for alert definitions, symptom definitions, resource kinds,
 * resources and users through the JDBC templates inherited from BasicSqlDao. Single-row methods
 * insert, delete or upsert one name keyed by id and, where present, locale. The batch methods
 * replace a whole table: they delete all its rows and then insert the given list in one JDBC
 * batch, but they leave the table untouched when the list is null or empty. The upserts use a
 * writable common table expression with update ... returning, which is PostgreSQL syntax.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alertnote.AlertNoteUserData;
import com.vmware.statsplatform.persistence.cache.ResourceNameCacheListener;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class AlarmDBNameSqlDataDao extends BasicSqlDao {
    protected static Logger logger = LoggerFactory.getLogger(AlertSqlDataDao.class);
    //--------alert name table operations------------
    static String INSERT_ALERT_NAME_SQL = "INSERT INTO alert_definition_name (alert_def_id, locale, name) VALUES (?, ?, ?)";

    /**
     * Plain insert with no existence check; insertOrUpdateAlertName covers the case where the row
     * may already exist.
     */
    public void insertAlertDefinitionName(String alertDefId, String locale, String name) {
        getJdbcTemplate().update(INSERT_ALERT_NAME_SQL,
                alertDefId, locale, name);
    }

    static String DELETE_ALERT_NAME_SQL = "DELETE FROM alert_definition_name WHERE alert_def_id = ?";

    /**
     * Removes the names in every locale for the definition; returns true when at least one row was
     * deleted and false for an id with no rows.
     */
    public boolean deleteAlertDefinitionName(String alertDefId) {
        int count = getJdbcTemplate().update(DELETE_ALERT_NAME_SQL,
                alertDefId);

        return count > 0;
    }

    /**
     * Upserts in one statement: the CTE updates the name for the matching id and locale and
     * returns the changed rows, and the insert adds a new row only if that CTE returned nothing.
     * Example: if ('a1','en') exists, its name is replaced and no row is inserted; if not, the
     * update touches zero rows and one row is inserted.
     */
    static String insertUpdateAlertName =
            "with alertnameupsert as \n" +
                    "(update alert_definition_name set name = :name where alert_def_id = :id and locale = :locale returning *) \n" +
                    "insert into alert_definition_name \n" +
                    "select :id, :locale, :name \n" +
                    "where not exists (select * from alertnameupsert)";

    /**
     * The parameter names id, locale and name must match the placeholders in
     * insertUpdateAlertName; :id and :locale appear in both the update and the insert.
     */
    public void insertOrUpdateAlertName(String alertDefId, String locale, String name) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", alertDefId);
        parameters.addValue("locale", locale);
        parameters.addValue("name", name);
        getNamedParameterJdbcTemplate().update(insertUpdateAlertName,parameters);
    }
    //--------symp name table operations--------
    static String INSERT_SYMPTOM_NAME_SQL = "INSERT INTO symptom_definition_name (symptom_def_id, locale, name) VALUES (?, ?, ?)";

    public void insertSymptomDefinitionName(String sympDefId, String locale, String name) {
        getJdbcTemplate().update(INSERT_SYMPTOM_NAME_SQL,
                sympDefId, locale, name);
    }

    static String DELETE_SYMPTOM_NAME_SQL = "DELETE FROM symptom_definition_name WHERE symptom_def_id = ?";

    /**
     * Works like the alert delete: returns true only when at least one symptom name row, across
     * all locales, was removed.
     */
    public boolean deleteSymptomDefinitionName(String sympDefId) {
        int count = getJdbcTemplate().update(DELETE_SYMPTOM_NAME_SQL,
                sympDefId);

        return count > 0;
    }

    /**
     * Uses the same update-then-insert-if-absent pattern as the alert name upsert, on
     * symptom_definition_name.
     */
    static String insertUpdateSymptomName =
            "with symptomnameupsert as \n" +
                    "(update symptom_definition_name set name = :name where symptom_def_id = :id and locale = :locale returning *) \n" +
                    "insert into symptom_definition_name \n" +
                    "select :id, :locale, :name \n" +
                    "where not exists (select * from symptomnameupsert)";

    public void insertOrUpdateSymptomName(String sympDefId, String locale, String name) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", sympDefId);
        parameters.addValue("locale", locale);
        parameters.addValue("name", name);
        getNamedParameterJdbcTemplate().update(insertUpdateSymptomName,parameters);
    }
    //------------ resource kind name -------------
    static String insertUpdateResourceKindName =
            "with reskindnameupsert as \n" +
                    "(update resource_kind_name set name = :name where resource_kind_key = :id and locale = :locale returning *) \n" +
                    "insert into resource_kind_name \n" +
                    "select :id, :locale, :name \n" +
                    "where not exists (select * from reskindnameupsert)";

    /**
     * Upserts one resource kind name for a locale; the select order id, locale, name must match
     * the column order of resource_kind_name, because the insert lists no columns.
     */
    public void insertOrUpdateResourceKindName(String resKindKey, String locale, String name) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", resKindKey);
        parameters.addValue("locale", locale);
        parameters.addValue("name", name);
        getNamedParameterJdbcTemplate().update(insertUpdateResourceKindName, parameters);
    }

    //----------- resource name ------------------
    private static final String insertUpdateResourceName =
            "with rsnameupsert as \n" +
                    "(update resource_id_name set resource_name = :rsname, resource_kind_key = :rskindkey where resource_id = :rsid returning *) \n" +
                    "insert into resource_id_name \n" +
                    "select :rsid, :rsname, :rskindkey \n" +
                    "where not exists (select * from rsnameupsert)";
    /**
     * Keyed by resource id alone, with no locale: an existing row gets both its name and its kind
     * key replaced. A NamedParameterJdbcTemplate is wrapped around the plain template on each
     * call, and the affected row count is only logged at debug level.
     */
    public void insertOrUpdateResourceName(Integer resourceId, String name, String resKindKey) {
        NamedParameterJdbcTemplate namedTemplate = new NamedParameterJdbcTemplate(this.getJdbcTemplate());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("rsid", resourceId);
        parameters.addValue("rsname", name);
        parameters.addValue("rskindkey", resKindKey);

        int rowCount = namedTemplate.update(insertUpdateResourceName, parameters);
        if (logger.isDebugEnabled()) {
            logger.debug("affected row:" + rowCount);
        }
    }


    /**
     * Positional insert without a column list, so values bind in table column order: id, name,
     * then kind key, as set in batchInsertResources.
     */
    static String INSERT_RESOURCE_ID_NAME_SQL = "INSERT INTO resource_id_name \n values (?, ?, ?)";
    static String DELETE_RESOURCE_ID_NAME_SQL = "DELETE FROM resource_id_name \n";

    /**
     * Replaces the whole resource_id_name table with the given list. A null or empty list returns
     * before the delete, so empty input keeps the existing rows instead of clearing them.
     */
    public void batchInsertResources(final List<ResourceNameCacheListener.ResourceIdName> resources) {
        if (resources == null || resources.size() == 0) {
            return;
        }

        // Clears all rows first, so that afterwards the table holds only the rows from the list.
        getJdbcTemplate().execute(DELETE_RESOURCE_ID_NAME_SQL);

        getJdbcTemplate().batchUpdate(INSERT_RESOURCE_ID_NAME_SQL,
                new BatchPreparedStatementSetter() {
                    // Called once for each index from 0 to getBatchSize()-1; parameter positions 1
                    // to 3 follow the positional insert order.
                    public void setValues(PreparedStatement ps, int i)
                            throws SQLException {
                        ResourceNameCacheListener.ResourceIdName resourceIdName = resources.get(i);
                        ps.setObject(1, resourceIdName.rsId);
                        ps.setObject(2, resourceIdName.rsName);
                        ps.setObject(3, resourceIdName.rsKindKey);
                    }

                    public int getBatchSize() {
                        return resources.size();
                    }
                });
    }
    //------------- user name -----------
    static String INSERT_USER_NAME_SQL = "INSERT INTO user_name (id, name) VALUES (?, ?)";

    /**
     * The id goes through the inherited converter before binding, and deleteUserName converts it
     * the same way, so both address the same stored key.
     */
    public void insertUserName(String id, String name) {
        getJdbcTemplate().update(INSERT_USER_NAME_SQL,
                converter.convert(id), name);
    }

    static String DELETE_USER_NAME_SQL = "DELETE FROM user_name WHERE id = ?";

    public boolean deleteUserName(String id) {
        int count = getJdbcTemplate().update(DELETE_USER_NAME_SQL,
                converter.convert(id));

        return count > 0;
    }

    static String DELETE_USER_SQL = "DELETE FROM user_name \n";

    /**
     * Replaces all of user_name in the same way as batchInsertResources: nothing happens for a
     * null or empty list; otherwise every row is deleted and the list is inserted in one batch.
     */
    public void batchInsertUsers(final List<AlertNoteUserData> users) {
        if (users == null || users.size() == 0) {
            return;
        }

        getJdbcTemplate().execute(DELETE_USER_SQL);

        getJdbcTemplate().batchUpdate(INSERT_USER_NAME_SQL,
                new BatchPreparedStatementSetter() {
                    public void setValues(PreparedStatement ps, int i)
                            throws SQLException {
                        AlertNoteUserData userData = users.get(i);
                        ps.setObject(1, userData.userId);
                        ps.setObject(2, userData.userName);
                    }

                    // The batch size is the full list size, so all users go into a single JDBC
                    // batch.
                    public int getBatchSize() {
                        return users.size();
                    }
                });
    }

    //------------ resource_kind_name --------------------------

    static String INSERT_RESOURCE_KIND_NAME_SQL = "INSERT INTO resource_kind_name \n values (?, ?, ?)";
    static String DELETE_RESOURCE_KIND_NAME_SQL = "DELETE FROM resource_kind_name \n";

    /**
     * Replaces all of resource_kind_name, in every locale, with the given names; null or empty
     * input leaves the table as it is.
     */
    public void batchResourceKinds(final List<ResourceKindName> rkNames) {
        if (rkNames == null || rkNames.size() == 0) {
            return;
        }

        getJdbcTemplate().execute(DELETE_RESOURCE_KIND_NAME_SQL);

        getJdbcTemplate().batchUpdate(INSERT_RESOURCE_KIND_NAME_SQL,
                new BatchPreparedStatementSetter() {
                    public void setValues(PreparedStatement ps, int i)
                            throws SQLException {
                        ResourceKindName rkName = rkNames.get(i);
                        ps.setObject(1, rkName.resourceKindKey);
                        ps.setObject(2, rkName.locale);
                        ps.setObject(3, rkName.name);
                    }

                    public int getBatchSize() {
                        return rkNames.size();
                    }
                });
    }

    /**
     * Holds one resource_kind_name row; the field order matches the positional insert in
     * batchResourceKinds.
     */
    static class ResourceKindName {
        public String resourceKindKey;
        public String locale;
        public String name;

        public ResourceKindName(String resourceKindKey, String locale, String name) {
            this.resourceKindKey = resourceKindKey;
            this.locale = locale;
            this.name = name;
        }
    }
}
