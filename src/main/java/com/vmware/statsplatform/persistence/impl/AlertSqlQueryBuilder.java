/*
 * Turns an AlertQuerySpec into SQL text over the alert table, plus a map of named parameter
 * values. The constructor runs processQuerySpec once. It works out the row limit, the active-only
 * flag, the ORDER BY clause and the WHERE body, and keeps them in fields. getQuery, getCountQuery,
 * getGroupQuery and getAlertResourceIdsQuery then reuse that state to build their statements. Each
 * filter value is converted to the form stored in the database: resource UUIDs become internal
 * ids, and enums and impact names become integer levels. getQuery and getGroupQuery may add more
 * entries to the same vars map, so read getVars after building the query string.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.CommonUtils;
import com.vmware.statsplatform.persistence.IUUIDConverter;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.exception.ResourceNotInPersistenceException;
import com.vmware.statsplatform.persistence.filter.FilterUtil;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alert;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertGroupQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.AlertQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Logger;

/**
 * Each instance holds the SQL fragments for exactly one spec. The query getters read only the
 * fields filled during construction and never look at the spec again.
 */
public class AlertSqlQueryBuilder {

    private static final Logger logger = Logger.getLogger(AlertSqlQueryBuilder.class);
    /**
     * WHERE body without the keyword. An empty builder means no filtering, which is why every
     * getter checks for both null and empty text before appending " WHERE ".
     */
    private StringBuilder condition = null;
    /**
     * Full "ORDER BY ..." text. It is null when the spec has no sort criteria or is an
     * AlertGroupQuerySpec, and null also switches off the LIMIT in getQuery.
     */
    private StringBuilder sortClause = null;
    /**
     * Named parameter values, keyed without the leading colon. A plain filter's key is its column
     * name, an underscore and the running filter index, so the third filter converted gets suffix
     * "_2".
     */
    private Map<String, Object> vars = null;
    /**
     * Upper bound for LIMIT, computed as from + count. With from=20 and count=10 it is 30, so the
     * rows before offset 20 still come back from the database. A value of -1 means no limit.
     */
    private int count = -1;
    private List<SortCriteria<AlertField<?>>> sortCriterias = null;
    /**
     * Used only for alertID and owner filter values, which go through convertToUUIDList before
     * binding.
     */
    private IUUIDConverter converter;
    /**
     * Internal integer resource ids that the condition is restricted to. They come from an
     * explicit resourceId filter or from the default local-resource restriction in
     * createQueryCondition.
     */
    private Set<Integer> resourceIdSet = null;

    /**
     * Set by createFilterCondition when any filter, nested ones included, targets the resource id
     * column. createQueryCondition reads it only after the whole filter tree has been walked,
     * which is why the walk runs first.
     */
    private boolean containResourceIdFilter = false;
    /**
     * Computed before the condition is built, because createQueryCondition uses it to decide
     * whether to intersect the resource set with alive resources.
     */
    private boolean activeOnly = false;
    /**
     * When true at the moment createQueryCondition runs, the automatic resource-id restriction is
     * left out of the condition.
     */
    private boolean returnPrimaryAndRedundantCopies = false;

    /**
     * Table and qualified column names used for the joins that support sorting by problem name,
     * resource name and resource kind, and for the group-by queries.
     */
    private final static String SQL_TABLE_ALERT = "alert";
    private final static String SQL_TABLE_ALERTDEF = "alert_definition_name";
    private final static String SQL_TABLE_RESOURCENAME = "resource_id_name";
    private final static String SQL_TABLE_RESOURCEKINDNAME = "resource_kind_name";
    private final static String SQL_COLUMN_ALERT_ALERTDEFID = SQL_TABLE_ALERT + ".alert_def_id";
    private final static String SQL_COLUMN_ALERT_RESOURCEID = SQL_TABLE_ALERT + ".resource_id";
    private final static String SQL_COLUMN_ALERT_CRITICALITY = SQL_TABLE_ALERT + ".criticality";
    private final static String SQL_COLUMN_ALERTDEF_ALERTDEFID = SQL_TABLE_ALERTDEF + ".alert_def_id";
    private final static String SQL_COLUMN_ALERTDEF_LOCALE = SQL_TABLE_ALERTDEF + ".locale";
    private final static String SQL_COLUMN_ALERTDEF_NAME = SQL_TABLE_ALERTDEF + ".name";
    private final static String SQL_COLUMN_RESOURCENAME_RESOURCEID = SQL_TABLE_RESOURCENAME + ".resource_id";
    private final static String SQL_COLUMN_RESOURCENAME_NAME = SQL_TABLE_RESOURCENAME + ".resource_name";
    private final static String SQL_COLUMN_RESOURCENAME_KINDKEY = SQL_TABLE_RESOURCENAME
            + ".resource_kind_key";
    private final static String SQL_COLUMN_RESOURCEKINDNAME_KEY = SQL_TABLE_RESOURCEKINDNAME + ".resource_kind_key";
    private final static String SQL_COLUMN_RESOURCEKINDNAME_LOCALE = SQL_TABLE_RESOURCEKINDNAME + ".locale";
    private final static String SQL_COLUMN_RESOURCEKINDNAME_NAME = SQL_TABLE_RESOURCEKINDNAME + ".name";

    /**
     * Maps AlertField names to alert-table columns defined in AlertRowMapper. Both convertFilter
     * and getSortColumnName use it. Fields missing here, such as problem_name, resource_name and
     * resource_kind, can be sorted through special cases but cannot be filtered on.
     */
    static final private Map<String, String> columnNames = new HashMap<String, String>(13);

    static {
        columnNames.put(AlertField.alertID.getFieldName(), AlertRowMapper.SQL_COLUMN_ALERT_ID);
        columnNames.put(AlertField.resourceId.getFieldName(), AlertRowMapper.SQL_COLUMN_RESOURCE_ID);
        columnNames.put(AlertField.alert_level.getFieldName(), AlertRowMapper.SQL_COLUMN_CRITICALITY);
        columnNames.put(AlertField.start_time.getFieldName(), AlertRowMapper.SQL_COLUMN_START_TIME);
        columnNames.put(AlertField.update_time.getFieldName(), AlertRowMapper.SQL_COLUMN_UPDATE_TIME);
        columnNames.put(AlertField.cancel_time.getFieldName(), AlertRowMapper.SQL_COLUMN_CANCEL_TIME);
        columnNames.put(AlertField.alert_type.getFieldName(), AlertRowMapper.SQL_COLUMN_ALERT_TYPE);
        columnNames.put(AlertField.alert_subType.getFieldName(), AlertRowMapper.SQL_COLUMN_ALERT_SUBTYPE);
        columnNames.put(AlertField.alertDefinitionId.getFieldName(), AlertRowMapper.SQL_COLUMN_ALERTDEF_ID);
        columnNames.put(AlertField.impact.getFieldName(), AlertRowMapper.SQL_COLUMN_IMPACT);
        columnNames.put(AlertField.control_state.getFieldName(), AlertRowMapper.SQL_COLUMN_CONTROL_STATE);
        columnNames.put(AlertField.owner.getFieldName(), AlertRowMapper.SQL_COLUMN_OWNER);
        columnNames.put(AlertField.suspend_util.getFieldName(), AlertRowMapper.SQL_COLUMN_SUSPEND_UTIL);
    }

    /**
     * Rejects a null converter before any processing, since convertFilter depends on it. A null
     * spec fails inside processQuerySpec.
     */
    public AlertSqlQueryBuilder(AlertQuerySpec spec, IUUIDConverter converter) {
        if (converter == null) {
            throw new IllegalArgumentException("Null converter");
        }
        this.converter = converter;
        processQuerySpec(spec);
    }

    /**
     * Delegates to the two-argument constructor, which builds the condition, sort clause and vars,
     * and only then records the flag.
     */
    public AlertSqlQueryBuilder(AlertQuerySpec spec, IUUIDConverter converter,boolean returnPrimaryAndRedundantCopies) {
        this(spec,converter);
        this.returnPrimaryAndRedundantCopies = returnPrimaryAndRedundantCopies;
    }

    private void processQuerySpec(AlertQuerySpec spec) {
        // The limit is set only when from is non-negative and count is positive. For example,
        // from=0 and count=50 gives 50, while count=0 leaves -1 and no LIMIT.
        if (spec.getFrom() >= 0 && spec.getCount() > 0) {
            count = spec.getFrom() + spec.getCount();
        }
        vars = new HashMap<String, Object>();
        activeOnly = isActiveOnly(spec);
        if (logger.isDebugEnabled()) {
            logger.debug("query for active alerts only: " + this.activeOnly);
        }
        sortCriterias = spec.getSortCriterias();
        // Group specs never get an ORDER BY, so isPaginatedQuery is also false for them and no
        // LIMIT is added.
        if (!(spec instanceof AlertGroupQuerySpec)) { // sort clause can be
                                                      // created for general
                                                      // alert queries
            sortClause = createSortClause(sortCriterias);
        }
        condition = createQueryCondition(spec, vars);
    }

    /**
     * Checks for filter on cancel_time = 0
     */
    public boolean isActiveOnly(AlertQuerySpec spec) {
        for (IFilter ft : spec.getFilterGroup().getFilters()) {
            if (ft instanceof Filter) {
                Filter<AlertField<?>, ?> filter = (Filter<AlertField<?>, ?>) ft;
                if (AlertField.cancel_time.getFieldName().equals(filter.getField().getFieldName())) {

                    if (filter.getComparisonOperator() == QueryCompareOperator.EQ && filter.getValues().size() == 1) {
                        Long cancelTime = (Long) filter.getValues().get(0);
                        if (cancelTime != null && cancelTime.longValue() == 0L) {
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }

    // Count query has nothing to do with group by clause or join on resource id
    public String getCountQuery() {
        StringBuilder queryStr = new StringBuilder();
        // Uses the same condition as getQuery but no joins, ORDER BY or LIMIT, so it counts every
        // matching alert regardless of paging.
        queryStr.append("SELECT COUNT(*) FROM " + SQL_TABLE_ALERT);
        if (condition != null && !condition.toString().isEmpty()) {
            queryStr.append(" WHERE " + condition);
        }
        return queryStr.toString();
    }

    /**
     * At most one join variant is added, chosen in the order problem_name, resource_name,
     * resource_kind. The joined table must supply the column that getSortColumnName puts in ORDER
     * BY. Only alert.* is selected, so joined columns do not reach the row mapper.
     */
    public String getQuery() {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("SELECT "+ SQL_TABLE_ALERT+".* FROM " + SQL_TABLE_ALERT);
        if (isSortedBy(AlertField.problem_name)) {
            // Only the first fallback locale is bound as :locale.
            String[] locales = CommonUtils.getFallbackLocaleLanguages();
            assert (locales != null && locales.length > 0);
            // A LEFT OUTER join keeps alerts whose definition has no name row. A name row matches
            // when its locale is either :locale or the "*" value bound as :all_locale.
            queryStr.append(" LEFT OUTER JOIN " + SQL_TABLE_ALERTDEF + " ON ");
            queryStr.append("(" + SQL_COLUMN_ALERT_ALERTDEFID + " = " + SQL_COLUMN_ALERTDEF_ALERTDEFID);
            queryStr.append(" and (" + SQL_COLUMN_ALERTDEF_LOCALE + " = :locale");
            queryStr.append(" or "+SQL_COLUMN_ALERTDEF_LOCALE +" = :all_locale))");
            if (condition != null && !condition.toString().isEmpty()) {
                queryStr.append(" WHERE " + condition);
            }
            // The parameters are added to the shared vars map while the query is built, so the
            // locale entries exist only after getQuery has been called.
            vars.put("locale", locales[0]);
            vars.put("all_locale", "*");
        } else if (isSortedBy(AlertField.resource_name)) {
            // A comma join with an equality in WHERE drops alerts that have no resource_id_name
            // row. The filter condition is wrapped in parentheses so that an OR inside it cannot
            // escape the join equality.
            queryStr.append(", " + SQL_TABLE_RESOURCENAME);
            queryStr.append(" WHERE " + SQL_COLUMN_ALERT_RESOURCEID + " = "
                    + SQL_COLUMN_RESOURCENAME_RESOURCEID);
            if (condition != null && !condition.toString().isEmpty()) {
                queryStr.append(" and (" + condition + ")");
            }
        } else if (isSortedBy(AlertField.resource_kind)) {
            String[] locales = CommonUtils.getFallbackLocaleLanguages();
            assert (locales != null && locales.length > 0);
            // An inner join to resource names, then a left join to kind names in :locale only.
            // Unlike the problem-name join, there is no "*" alternative here.
            queryStr.append(" INNER JOIN " + SQL_TABLE_RESOURCENAME + " ON ");
            queryStr.append("(" + SQL_COLUMN_ALERT_RESOURCEID + " = " + SQL_COLUMN_RESOURCENAME_RESOURCEID + ")");
            queryStr.append(" LEFT OUTER JOIN " + SQL_TABLE_RESOURCEKINDNAME + " ON ");
            queryStr.append("(" + SQL_COLUMN_RESOURCENAME_KINDKEY + " = " + SQL_COLUMN_RESOURCEKINDNAME_KEY);
            queryStr.append(" and " + SQL_COLUMN_RESOURCEKINDNAME_LOCALE + " = :locale)");
            if (condition != null && !condition.toString().isEmpty()) {
                queryStr.append(" WHERE " + condition);
            }
            vars.put("locale", locales[0]);
        } else if (condition != null && !condition.toString().isEmpty()) {
            queryStr.append(" WHERE " + condition);
        }

        if (sortClause != null) {
            queryStr.append(" " + sortClause);
        }
        // LIMIT is applied only when a sort clause exists, so paging always runs over an ordered
        // result.
        if (isPaginatedQuery()) {
            queryStr.append(" LIMIT " + count);
        }
        return queryStr.toString();
    }

    /**
     * Each variant selects four columns: group key, the same key again, row count, and a
     * criticality column. There is no sort or limit. A groupBy value that matches none of the
     * three branches returns an empty string.
     */
    public String getGroupQuery(AlertGroupQuerySpec.GroupBy groupBy) {
        StringBuilder queryStr = new StringBuilder();

        if (groupBy == AlertGroupQuerySpec.GroupBy.GROUP_BY_ALERT_DEFINITION) {
            queryStr.append("SELECT " +
                    SQL_COLUMN_ALERT_ALERTDEFID + ", " +
                    SQL_COLUMN_ALERT_ALERTDEFID + ", " +
                    "count(" + SQL_COLUMN_ALERT_ALERTDEFID + "), " +
                    "MAX(" + SQL_COLUMN_ALERT_CRITICALITY + ") " +
                    "FROM " + SQL_TABLE_ALERT);
            if (condition != null && !condition.toString().isEmpty()) {
                queryStr.append(" WHERE " + condition);
            }
            queryStr.append(" GROUP BY " + SQL_COLUMN_ALERT_ALERTDEFID);
        } else if (groupBy == AlertGroupQuerySpec.GroupBy.GROUP_BY_RESOURCE_KIND) {
            queryStr.append("SELECT " +
                    "resourceKindNames.name, " +
                    "resourceKindNames.name, " +
                    "count(resourceKindNames.name), " +
                    "MAX(" + SQL_COLUMN_ALERT_CRITICALITY + ") " +
                    "FROM " + SQL_TABLE_ALERT);
            // Resource kind names come from the describe service with every argument null. Their
            // values are bound to :names further down.
            IAdapterKindDescribeDataService describeDataService =
                    SpringService.getBean(SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class);
            ResourceKindNames resourceKindNames =
                    describeDataService.getResourceKindNames(null, null, (ICondition) null);

            queryStr.append(" INNER JOIN " + SQL_TABLE_RESOURCENAME + " ON ");
            queryStr.append("(" + SQL_COLUMN_ALERT_RESOURCEID + " = " + SQL_COLUMN_RESOURCENAME_RESOURCEID + ")");
            // The subquery yields distinct key/name pairs across all locales. The join only
            // accepts names from :names, and alerts whose kind finds no such name get a null name,
            // which SQL GROUP BY gathers into a single group.
            queryStr.append(" LEFT OUTER JOIN "
                    + "(select distinct resource_kind_key"
                    + " as key, name"
                    + " as name from " + SQL_TABLE_RESOURCEKINDNAME + ") as resourceKindNames ON ");
            queryStr.append("(" + SQL_COLUMN_RESOURCENAME_KINDKEY + " = resourceKindNames.key");
            queryStr.append(" and resourceKindNames.name IN (:names))");
            if (condition != null && !condition.toString().isEmpty()) {
                queryStr.append(" WHERE " + condition);
            }
            queryStr.append(" GROUP BY resourceKindNames.name");
            vars.put("names", resourceKindNames.resKndNames.values());
        } else if (groupBy == AlertGroupQuerySpec.GroupBy.GROUP_BY_CRITICALITY) {
            // Grouping by criticality makes the fourth column the group's own criticality, which
            // is also its maximum.
            queryStr.append("SELECT " +
                    SQL_COLUMN_ALERT_CRITICALITY + ", " +
                    SQL_COLUMN_ALERT_CRITICALITY + ", " +
                    "count(" + SQL_COLUMN_ALERT_CRITICALITY + "), " +
                    SQL_COLUMN_ALERT_CRITICALITY + " " +
                    "FROM " + SQL_TABLE_ALERT);
            if (condition != null && !condition.toString().isEmpty()) {
                queryStr.append(" WHERE " + condition);
            }
            queryStr.append(" GROUP BY " + SQL_COLUMN_ALERT_CRITICALITY);
        }
        return queryStr.toString();
    }

    /**
     * Returns one resource id per matching alert, without removing duplicates, and skips the sort
     * and limit.
     */
    public String getAlertResourceIdsQuery() {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("SELECT " + SQL_COLUMN_ALERT_RESOURCEID + " FROM " + SQL_TABLE_ALERT);
        if (condition != null && !condition.toString().isEmpty()) {
            queryStr.append(" WHERE " + condition);
        }
        return queryStr.toString();
    }

    /**
     * Returns the live map, not a copy. Entries added later by getQuery or getGroupQuery show up
     * in it.
     */
    public Map<String, Object> getVars() {
        return vars;
    }

    public boolean isPaginatedQuery() {
        return count > 0 && sortClause != null;
    }

    /**
     * Matches by field name rather than by object identity, across every sort criterion.
     */
    public boolean isSortedBy(AlertField<?> alertField) {
        if (sortCriterias == null || sortCriterias.isEmpty()) {
            return false;
        }
        for (SortCriteria<AlertField<?>> criteria : sortCriterias) {
            if (criteria.getSortBy().getFieldName().equals(alertField.getFieldName())) {
                return true;
            }
        }
        return false;
    }

    private StringBuilder createQueryCondition(AlertQuerySpec spec, Map<String, Object> vars) {
        // A single counter shared by the whole recursive walk, so two filters on the same column
        // get distinct names. For example, two criticality filters get suffixes _0 and _1.
        MutableInt paramIndex = new MutableInt(0);
        // create the query parameters
        StringBuilder filterGrpCond = createFilterGroupCondition(spec.getFilterGroup(), vars, paramIndex);
        //resourceID filter must be excluded if returnPrimaryAndRedundantCopies is true
        if (!containResourceIdFilter && !returnPrimaryAndRedundantCopies) {
            // if no resource id filter, only check alerts from local resources
            resourceIdSet = FilterUtil.getAllGrantedLocalResources();
            // Falls back to getLocalResources when the granted set is null.
            if (resourceIdSet == null) {
                resourceIdSet = FilterUtil.getLocalResources();
            }
            // Intersects the set in place with every resource id in the local caching service.
            // Active-only queries skip this step.
            if (!activeOnly) {
                // restrict to alive resources
                resourceIdSet.retainAll(getAllAliveResourceIds());
            }
            if (resourceIdSet != null) {
                // The set passes through FilterUtil.filterResourcesIfExceedMaximum before the ids
                // are written into the SQL.
                resourceIdSet = FilterUtil.filterResourcesIfExceedMaximum(resourceIdSet);
                if (filterGrpCond.length() > 0) {
                    // Wraps the existing filter text before appending the restriction, giving "(a
                    // or b) and alert.resource_id in (...)", so a top-level OR cannot take in the
                    // resource clause.
                    filterGrpCond.insert(0, "(").append(") and ");
                }
                StringBuilder filterCond = new StringBuilder();
                filterCond.append(SQL_COLUMN_ALERT_RESOURCEID);
                // The ids are inlined as literal text rather than bound as a parameter.
                String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIdSet);
                filterCond.append(" in (" + resIds + ")");
                filterGrpCond.append(filterCond.toString());
            }
        }
        // In historic view mode, only alerts started at or before the current time in milliseconds
        // are kept.
        if (HVMUtils.isHistoricViewModeEnabled){
            StringBuilder filterCond = new StringBuilder();
            String varName ="hvm_start_time";
            if (filterGrpCond.length() > 0) {
                filterGrpCond.append(" and ");
            }
            filterCond.append(SQL_TABLE_ALERT + ".start_time_utc <=:" + varName);
           vars.put(varName, System.currentTimeMillis());
            filterGrpCond.append(filterCond.toString());   
        }       
        return filterGrpCond;
    }

    /**
     * Joins the child conditions with the group's operator text. Nested groups are parenthesised
     * by createFilterCondition. An empty group yields an empty builder.
     */
    private StringBuilder createFilterGroupCondition(FilterGroup<AlertField<?>> filterGroup, Map<String, Object> vars,
            MutableInt paramIndex) {
        StringBuilder filterGrpCond = new StringBuilder();
        boolean first = true;
        for (IFilter ft : filterGroup.getFilters()) {
            if (!first) {
                filterGrpCond.append(" " + filterGroup.getOperator() + " ");
            } else {
                first = false;
            }
            filterGrpCond.append(createFilterCondition(ft, vars, paramIndex));
        }
        return filterGrpCond;
    }

    /**
     * Returns the SQL for one filter or nested group. Along the way it fills vars, advances
     * paramIndex, and for resource-id filters sets resourceIdSet and containResourceIdFilter. A
     * filter that convertFilter rejects raises a RuntimeException.
     */
    private StringBuilder createFilterCondition(IFilter ft, Map<String, Object> vars, MutableInt paramIndex) {
        StringBuilder filterCond = new StringBuilder();
        if (ft instanceof Filter) {
            @SuppressWarnings("unchecked")
            Filter<AlertField<?>, ?> filter = (Filter<AlertField<?>, ?>) ft;
            AlertSqlQueryFilter sqlFilter = convertFilter(filter);
            if (sqlFilter == null) {
                throw new RuntimeException("unsupported filter in the query spec" + filter.getField().getFieldName());
            }

            String column = sqlFilter.getColumn();
            if (HVMUtils.isHistoricViewModeEnabled
                    && AlertField.cancel_time.getFieldName().equals(filter.getField().getFieldName())) {
                // cancel_time = 0 --> cancel_time = 0 or cancel_time >=
                // currenttime
                if (filter.getComparisonOperator() == QueryCompareOperator.EQ && filter.getValues().size() == 1) {
                    Long cancelTime = (Long) filter.getValues().get(0);
                    if (cancelTime != null && cancelTime.longValue() == 0L) {
                        filterCond.append("(" + SQL_TABLE_ALERT + "." + column);
                        filterCond.append(" = 0 or " + SQL_TABLE_ALERT + "."
                + column + " >=:hvm_current_time )");
                        vars.put("hvm_current_time", System.currentTimeMillis());
                        // The index still advances even though no indexed variable was used, so
                        // numbering keeps following filter order.
                        paramIndex.increment();
                        return filterCond;
                    }
                } else {
                    // any other cancel_time condition --> condition and
                    // cancel_time <= currenttime
                    QueryCompareOperator operator = sqlFilter.getOperator();
                    // Any other cancel_time comparison keeps its own operator and value, and in
                    // addition requires cancel_time to be at or before now.
                    filterCond.append("(" + SQL_TABLE_ALERT + "." + column);
                    filterCond.append(" " + operator.toString() + " ");
                    String varName = column + "_" + paramIndex.intValue();
                    if (operator == QueryCompareOperator.IN || operator == QueryCompareOperator.NOT_IN) {
                        filterCond.append("(:" + varName + ")");
                    } else {

                        filterCond.append(":" + varName);
                    }
                    vars.put(varName, sqlFilter.getValue());
                    filterCond.append("  and " + SQL_TABLE_ALERT + "." + column
                            + " <= :hvm_current_time )");
                    vars.put("hvm_current_time", System.currentTimeMillis());
                    paramIndex.increment();
                    return filterCond;
                }
            }

            QueryCompareOperator operator = sqlFilter.getOperator();
            filterCond.append(SQL_TABLE_ALERT + "." + column);
            filterCond.append(" " + operator.toString() + " ");
            // Resource ids are inlined as a literal list. convertFilter always widens EQ and
            // NOT_EQ to IN and NOT_IN for this column, so the surrounding parentheses match the
            // operator.
            if (AlertRowMapper.SQL_COLUMN_RESOURCE_ID.equalsIgnoreCase(column)) {
                resourceIdSet = FilterUtil.filterResources((Collection<Integer>) sqlFilter.getValue());
                String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIdSet);
                // skip substituting the resource ID variables
                filterCond.append("(" + resIds + ")");
                containResourceIdFilter = true;
            } else {
                String varName = column + "_" + paramIndex.intValue();
                // List operands use the "(:name)" form, and single values use ":name".
                if (operator == QueryCompareOperator.IN || operator == QueryCompareOperator.NOT_IN) {
                    filterCond.append("(:" + varName + ")");
                } else {
                    filterCond.append(":" + varName);
                }
                vars.put(varName, sqlFilter.getValue());                
            }
            paramIndex.increment();
        } else if (ft instanceof FilterGroup) {
            @SuppressWarnings("unchecked")
            FilterGroup<AlertField<?>> filterGroup = (FilterGroup<AlertField<?>>) ft;
            filterCond.append("(");
            filterCond.append(createFilterGroupCondition(filterGroup, vars, paramIndex));
            filterCond.append(")");
        }

        return filterCond;
    }

    /**
     * Returns null for no criteria. Otherwise it joins "column ASC|DESC" pairs in the given order
     * and always ends with the alert id in ascending order.
     */
    private StringBuilder createSortClause(List<SortCriteria<AlertField<?>>> sortCriterias) {
        if (sortCriterias == null || sortCriterias.isEmpty()) {
            return null;
        }
        StringBuilder sortBy = new StringBuilder();
        sortBy.append("ORDER BY ");
        boolean first = true;
        for (SortCriteria<AlertField<?>> criteria : sortCriterias) {
            if (!first) {
                sortBy.append(", ");
            } else {
                first = false;
            }
            String sortByColumn = getSortColumnName(criteria);
            sortBy.append(sortByColumn + " " + (criteria.isAscending() ? "ASC" : "DESC"));
        }
        // Append a alert ID sort since a stable sort key is required for paging
        // e.g. in case all except one elements are tie-equal for all the sort keys
        sortBy.append(", " + columnNames.get(AlertField.alertID.getFieldName())+ " ASC");
        return sortBy;
    }

    /**
     * The three joined-table fields are checked first because they are not in columnNames. Any
     * other unknown field throws a RuntimeException during construction.
     */
    private String getSortColumnName(SortCriteria<AlertField<?>> criteria) {
        String fieldName = criteria.getSortBy().getFieldName();
        if (fieldName.equals(AlertField.problem_name.getFieldName())) {
            return SQL_COLUMN_ALERTDEF_NAME;
        }
        if (fieldName.equals(AlertField.resource_name.getFieldName())) {
            return SQL_COLUMN_RESOURCENAME_NAME;
        }
        if (fieldName.equals(AlertField.resource_kind.getFieldName())) {
            return SQL_COLUMN_RESOURCEKINDNAME_NAME;
        }
        String column = columnNames.get(criteria.getSortBy().getFieldName());
        if (column == null) {
            throw new RuntimeException("unrecognized sort field: " + criteria.getSortBy().getFieldName());
        }
        return SQL_TABLE_ALERT + "." + column;
    }

    /**
     * Returns null when the values are empty, the field is not in columnNames, or conversion
     * leaves nothing. The caller turns null into an exception.
     */
    private AlertSqlQueryFilter convertFilter(Filter<AlertField<?>, ?> filter) {
        String fieldName = filter.getField().getFieldName();
        QueryCompareOperator operator = filter.getComparisonOperator();

        List<?> values = filter.getValues();
        if (values == null || values.isEmpty()) {
            logger.error("Value of filter should not be empty: " + fieldName);
            return null;
        }

        String column = columnNames.get(fieldName);
        if (column == null) {
            logger.error("Unsupported filter field: " + fieldName);
            return null;
        }

        // Values are converted to the stored form by column: resource UUIDs to internal ids,
        // criticality and control-state enums to their numbers, impact names to levels, and alert
        // and owner ids through the converter.
        if (column.equals(AlertRowMapper.SQL_COLUMN_RESOURCE_ID)) {
            values = convertUuidToInt((List<UUID>) values);
        } else if (column.equals(AlertRowMapper.SQL_COLUMN_CRITICALITY)) {
            values = convertCriticalityToInt((List<EventConstants.AlertCriticalityEnum>) values);
        } else if (column.equals(AlertRowMapper.SQL_COLUMN_IMPACT)) {
            values = convertImpactToInt((List<String>) values);
        } else if (column.equals(AlertRowMapper.SQL_COLUMN_CONTROL_STATE)) {
            values = convertControlStateToInt((List<CommonConstants.AlertStateEnum>) values);
        } else if (column.equals(AlertRowMapper.SQL_COLUMN_ALERT_ID)
                || column.equals(AlertRowMapper.SQL_COLUMN_OWNER)) {
            values = converter.convertToUUIDList((List<UUID>) values);
        }

        // Impact names that do not resolve are dropped, which can empty the list. Resource
        // conversion throws instead of returning empty.
        if (values.isEmpty()) {
            logger.error("Value of filter should not be empty after convertion: " + fieldName);
            return null;
        }

        // EQ with several values becomes IN, so EQ [CRITICAL, WARNING] turns into IN with two
        // levels. The resource id column always becomes IN or NOT_IN, even for a single value.
        if (operator == QueryCompareOperator.EQ && (column.equals(AlertRowMapper.SQL_COLUMN_RESOURCE_ID) ||
                values.size() > 1)) {
            // Used for multiple selection or resource id. As resource ID in sql
            // is multi-valued.
            operator = QueryCompareOperator.IN;
        } else if (operator == QueryCompareOperator.NOT_EQ && (column.equals(AlertRowMapper.SQL_COLUMN_RESOURCE_ID) ||
                values.size() > 1)) {
            operator = QueryCompareOperator.NOT_IN;
        }

        // IN and NOT_IN bind the whole list. Any other operator binds only the first value, so GT
        // [5, 7] compares against 5.
        Object operand = null;
        if (operator == QueryCompareOperator.IN || operator == QueryCompareOperator.NOT_IN) {
            operand = values; // use list as the operand
        } else {
            operand = values.get(0); // use the first element
        }

        return new AlertSqlQueryFilter(column, operator, operand);
    }

    /**
     * Looks up each UUID's internal id in the local caching service and skips UUIDs it cannot
     * find. If none are found, ResourceNotInPersistenceException aborts construction.
     */
    private List<Integer> convertUuidToInt(List<UUID> values){
        List<Integer> result = new ArrayList<Integer>(values.size());
        //get xdb ids by resource UUIDs from cache
        SpringService.getInstance();
        IResourceDataCachingService resourceCachingSrv =
            SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, ResourceDataCachingService.class);
        for (UUID id : values) {
            XDBDocumentID xdbId = resourceCachingSrv.getIdByUUID(id.toString());
            if (xdbId != null) {
                result.add(xdbId.getInternalId());
            }
        }
        if (result.isEmpty()) {
            throw new ResourceNotInPersistenceException("No resource in persistence cache: " + values);
        }
        return result;
    }

    /**
     * Maps each criticality enum to its getLevel value, keeping list order.
     */
    private List<Integer> convertCriticalityToInt(List<EventConstants.AlertCriticalityEnum> values) {
        List<Integer> result = new ArrayList<Integer>(values.size());
        for (EventConstants.AlertCriticalityEnum criticality : values) {
            result.add(criticality.getLevel());
        }
        return result;
    }

    /**
     * Resolves names with Alert.AlertImpact.fromName and keeps only those that resolve.
     */
    private List<Integer> convertImpactToInt(List<String> values) {
        List<Integer> result = new ArrayList<Integer>(values.size());
        for (String impact : values) {
            Alert.AlertImpact alertImpact = Alert.AlertImpact.fromName(impact);
            if (alertImpact != null) {
                result.add(alertImpact.getLevel());
            }
        }
        return result;
    }

    /**
     * Maps each alert state enum to its getState value.
     */
    private List<Integer> convertControlStateToInt(List<CommonConstants.AlertStateEnum> values) {
        List<Integer> result = new ArrayList<Integer>(values.size());
        for (CommonConstants.AlertStateEnum state : values) {
            result.add(state.getState());
        }
        return result;
    }

    /**
     * Returns all resource ids known to the local caching service. createQueryCondition intersects
     * the resource set with them.
     */
    private Set<Integer> getAllAliveResourceIds() {
        //get all the local resources
        SpringService.getInstance();
        IResourceDataCachingService resourceCachingSrv =
            SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, ResourceDataCachingService.class);
        return resourceCachingSrv.getAllResourceIds();
    }


    /**
     * Holds whichever set was assigned last: from a resource-id filter, from the default
     * restriction, or through the setter. It stays null when neither path ran.
     */
    public Set<Integer> getResourceIdSet() {
        return resourceIdSet;
    }

    /**
     * Replaces only the field. The condition text was fixed at construction, so the generated SQL
     * does not change.
     */
    public void setResourceIdSet(Set<Integer> resourceIdSet) {
        this.resourceIdSet = resourceIdSet;
    }

    /**
     * a SQL query filter
     */
    class AlertSqlQueryFilter {
        private final String column;
        private final QueryCompareOperator operator;
        private final Object value;

        public AlertSqlQueryFilter(String column, QueryCompareOperator operator, Object value) {
            this.column = column;
            this.operator = operator;
            this.value = value;
        }

        public String getColumn() {
            return column;
        }

        public QueryCompareOperator getOperator() {
            return operator;
        }

        public Object getValue() {
            return value;
        }
    }
}
