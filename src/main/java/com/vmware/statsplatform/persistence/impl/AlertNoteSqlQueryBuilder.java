/*
 * Translates an AlertNoteQuerySpec into SQL text over the alert_note table, left-joined to
 * user_name, together with a map of named parameters. The constructor does all the work.
 * processQuerySpec derives the row limit and builds the ORDER BY clause, then walks the filter
 * tree. During that walk, createFilterGroupCondition and createFilterCondition recurse into each
 * other, and convertFilter maps each leaf to a column, operator and operand. A single shared
 * MutableInt keeps the parameter names unique. After the walk, a resource-id restriction and a
 * historic-view time bound may be appended. Callers then read getQuery or getCountQuery and must
 * pass getVars as the named parameters of that statement.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.IUUIDConverter;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.filter.FilterUtil;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.platform.api.model.alarm.query.AlertAndNoteField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Logger;

/**
 * Instances are single-use: the condition, sort clause and vars are all fixed once the constructor
 * returns, and nothing rebuilds them afterwards.
 */
public class AlertNoteSqlQueryBuilder {
   private static final Logger logger = Logger.getLogger(AlertNoteSqlQueryBuilder.class);

   /** A sql statement composed from all query filters */
   private StringBuilder condition = null;
   /** A sql clause composed of all sort criterias */
   private StringBuilder sortClause = null;
   /** Params to be passed into JDBC template */
   private Map<String, Object> vars = null;
   /** The max number of rows needed */
   private int count = -1;
   /** The sort criterias of the query */
   private List<SortCriteria<AlertAndNoteField<?>>> sortCriterias = null;

   private IUUIDConverter converter;

   /**
    * Holds the filtered ids from a resource-id leaf, or otherwise the default set obtained from
    * FilterUtil; it stays null when neither source yields a set.
    */
   private Set<Integer> resourceIdSet = null;

   /** Check the query spec contains the resoruce filter or not
    *
    */
   private boolean containResourceIdFilter = false;

   private static final String SQL_TABLE_ALERTNOTE = "alert_note";
   private static final String SQL_TABLE_USER = "user_name";
   private static final String SQL_COLUMN_ALERTNOTE_RESOURCEID = SQL_TABLE_ALERTNOTE + ".resource_id";
   private static final String SQL_COLUMN_ALERTNOTE_ALERTID = SQL_TABLE_ALERTNOTE + ".alert_id";
   private static final String SQL_COLUMN_ALERTNOTE_CREATIONTIME = SQL_TABLE_ALERTNOTE + ".creation_time_utc";
   private static final String SQL_COLUMN_ALERTNOTE_USERID = SQL_TABLE_ALERTNOTE + ".user_id";
   private static final String SQL_COLUMN_ALERTNOTE_NOTE = SQL_TABLE_ALERTNOTE + ".note";
   private static final String SQL_COLUMN_USER_USERID= SQL_TABLE_USER + ".id";
   private static final String SQL_COLUMN_USER_USERNAME= SQL_TABLE_USER + ".name";

   /**
    * Maps query field names to row-mapper column names. A filter field absent here makes
    * convertFilter return null; a sort field absent here throws, apart from the three fields
    * getSortColumnName checks first.
    */
   private static final Map<String, String> columnNames = new HashMap<String, String>(3);

   static {
      columnNames.put(AlertNoteField.alertNoteId.getFieldName(), AlertNoteRowMapper.SQL_COLUMN_ALERT_NOTE_ID);
      columnNames.put(AlertNoteField.alertId.getFieldName(), AlertNoteRowMapper.SQL_COLUMN_ALERT_ID);
      columnNames.put(AlertNoteField.creationTime.getFieldName(), AlertNoteRowMapper.SQL_COLUMN_CREATION_TIME_UTC);
      columnNames.put(AlertNoteField.alertNoteType.getFieldName(), AlertNoteRowMapper.SQL_COLUMN_ALERT_NOTE_TYPE);
      columnNames.put(AlertNoteField.userId.getFieldName(), AlertNoteRowMapper.SQL_COLUMN_USER_ID);
      columnNames.put(AlertNoteField.userName.getFieldName(), AlertNoteAndUserRowMapper.SQL_COLUMN_USER_NAME);
      columnNames.put(AlertNoteField.noteContentMatch.getFieldName(), AlertNoteRowMapper.SQL_COLUMN_NOTE);
      columnNames.put(AlertField.resourceId.getFieldName(), AlertNoteRowMapper.SQL_COLUMN_RESOURCE_ID);
   }

   public AlertNoteSqlQueryBuilder(AlertNoteQuerySpec spec, IUUIDConverter converter) {
      // Rejected up front because convertFilter needs the converter for every note id, alert id or
      // user id filter.
      if (converter == null) {
         throw new IllegalArgumentException("Null converter");
      }

      this.converter = converter;
      processQuerySpec(spec);
   }

   //////////////////////////////////////////////////////////////////////////////////////////
   //Core Service Functions\\
   /**
    * Create the sql statement from the query spec.
    *
    * @param spec
    */
   private void processQuerySpec(AlertNoteQuerySpec spec) {
      // Either bound failing leaves count at -1, which later makes both isPaginatedQuery and
      // isSortedBy return false.
      if (spec.getFrom() >= 0 && spec.getCount() > 0) {
         this.count = spec.getFrom() + spec.getCount();
      }

      vars = new HashMap<String, Object>();

      sortCriterias = spec.getSortCriterias();

      // A null result here, from missing or empty criteria, is what turns off both ORDER BY and
      // LIMIT in getQuery.
      sortClause = createSortClause(sortCriterias);

      condition = createQueryCondition(spec, vars);
   }

   /**
    * Produce the filter expression to the where clause of sql statement.
    *
    * @param spec - the query spec
    * @param vars - the internal variable map
    * @return where
    */
   private StringBuilder createQueryCondition(AlertNoteQuerySpec spec, Map<String, Object> vars) {
      StringBuilder filterCond;
      // One counter for the whole tree, so leaves in different nested groups still get distinct
      // parameter names.
      MutableInt paramIndex = new MutableInt(0);
      // traverse the filter tree recursively
      filterCond = createFilterGroupCondition(spec.getFilterGroup(), vars, paramIndex);

      // Checked only after the recursive walk, because that walk is what may set this flag.
      if (!containResourceIdFilter) {
         resourceIdSet = FilterUtil.getAllGrantedLocalResources();
         if (resourceIdSet == null) {
            // Falls back to getLocalResources only when getAllGrantedLocalResources returns null;
            // if both are null, no resource restriction is added.
            resourceIdSet = FilterUtil.getLocalResources();
         }

         if (resourceIdSet != null) {
            resourceIdSet = FilterUtil.filterResourcesIfExceedMaximum(resourceIdSet);

            if (filterCond.length() > 0) {
               // Parentheses keep the user's operators grouped: "a OR b" becomes "(a OR b) and
               // alert_note.resource_id in (...)", instead of the and binding only to b.
               filterCond.insert(0, "(").append(") and ");
            }

            StringBuilder filterCond4ResorceIds = new StringBuilder();
            filterCond4ResorceIds.append(SQL_COLUMN_ALERTNOTE_RESOURCEID);

            String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIdSet);
            // The ids are written into the SQL text itself rather than bound through vars.
            filterCond4ResorceIds.append(" in (" + resIds + ")");
            filterCond.append(filterCond4ResorceIds.toString());
         }
      }

      if (HVMUtils.isHistoricViewModeEnabled) {
         StringBuilder hvmCond = new StringBuilder();
         String varName = "hvm_time_constraint";
         if (filterCond.length() > 0) {
            filterCond.append(" and ");
         }
         // Excludes notes created after the moment the builder runs; the bound value is the
         // current time in milliseconds under the name hvm_time_constraint.
         hvmCond.append(SQL_COLUMN_ALERTNOTE_CREATIONTIME + " <=:" + varName);
         vars.put(varName, System.currentTimeMillis());
         filterCond.append(hvmCond.toString());
      }

      return filterCond;
   }

   /**
    * Produce a sub boolean clause combined by filters and sub clauses.
    *
    * @param filterGroup - filter group
    * @param vars        - the internal variable map
    * @param paramIndex  - the index of the variables
    * @return where that is combined by sub clauses
    */
   private StringBuilder createFilterGroupCondition(FilterGroup<AlertAndNoteField<?>> filterGroup,
                                                    Map<String, Object> vars,
                                                    MutableInt paramIndex) {
      StringBuilder filterGrpCond = new StringBuilder();

      boolean first = true;
      // Children are joined with the group operator's text, so filters A and B under OR give "A OR
      // B"; a group with no filters yields an empty builder.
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
    * Create filter expression as a part of AND sub clause.
    *
    * @param ft         - filter
    * @param vars       - the internal variable map
    * @param paramIndex - the index of the variables
    * @return where that is combined by sub clauses
    */
   private StringBuilder createFilterCondition(IFilter ft, Map<String, Object> vars, MutableInt paramIndex) {
      StringBuilder filterCond = new StringBuilder();

      // This is a leaf filter, which can be directly converted into sql.
      if (ft instanceof Filter) {
         Filter<AlertAndNoteField<?>, ?> filter = (Filter<AlertAndNoteField<?>, ?>) ft;

         AlertNoteSqlQueryFilter sqlFilter = convertFilter(filter);
         if (sqlFilter == null) {
            // Reached when convertFilter finds no values, an unknown field, or a value list that
            // became empty after id conversion; the whole build then fails.
            throw new RuntimeException("unsupported filter in the query spec" + filter.getField().getFieldName());
         }

         // Two columns, user name and note, are matched with case-insensitive LIKE against
         // lowercased table columns; every other column goes through the regular branch.
         String column = sqlFilter.getColumn();
         QueryCompareOperator operator = sqlFilter.getOperator();
         // field for LIKE filter
         if (AlertNoteAndUserRowMapper.SQL_COLUMN_USER_NAME.equals(column) ||
               AlertNoteRowMapper.SQL_COLUMN_NOTE.equals(column)) {

            String tableColumnName = null;
            if (AlertNoteAndUserRowMapper.SQL_COLUMN_USER_NAME.equals(column)) {
               tableColumnName = "lower(" + SQL_COLUMN_USER_USERNAME + ")";
            } else {
               tableColumnName = "lower(" + SQL_COLUMN_ALERTNOTE_NOTE + ")";
            }

            // like user name
            filterCond.append("(");
            // value is list<String>, no conversion
            List<String> strs = (List<String>) sqlFilter.getValue();
            for (int i = 0; i < strs.size(); i++) {
               if (i > 0) {
                  filterCond.append(" OR ");
               }
               // With counter value 2 and two strings, this produces the parameter names
               // <column>_2_0 and <column>_2_1, joined by OR inside one pair of parentheses.
               String varName = column + "_" + paramIndex.intValue() + "_" + i;
               filterCond.append(tableColumnName);
               filterCond.append(" LIKE :" + varName);
               // The search text is lowercased and wrapped as a substring pattern, so "Disk" is
               // bound as "%disk%" and matches "low disk space".
               vars.put(varName, "%" + strs.get(i).toLowerCase() + "%");
            }

            filterCond.append(")");
            // The index advances once per LIKE leaf, whatever the number of strings, because the
            // _i suffix already separates those strings.
            paramIndex.increment();
         } else {
            // regular column filter
            filterCond.append(SQL_TABLE_ALERTNOTE + "." + column);
            filterCond.append(" " + operator.toString() + " ");

            if (AlertNoteRowMapper.SQL_COLUMN_RESOURCE_ID.equalsIgnoreCase(column)) {
               // Resource ids are passed through FilterUtil.filterResources, stored in
               // resourceIdSet and written inline as an id list; no parameter is bound for them.
               resourceIdSet = FilterUtil.filterResources((Collection<Integer>) sqlFilter.getValue());

               String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIdSet);
               // ready for in list
               filterCond.append("(" + resIds + ")");
               containResourceIdFilter = true;
            } else {
               String varName = column + "_" + paramIndex.intValue();
               // IN and NOT_IN operands are lists, so the placeholder sits in parentheses for the
               // template to expand; other operators bind a single value.
               if (operator == QueryCompareOperator.IN || operator == QueryCompareOperator.NOT_IN) {
                  filterCond.append("(:" + varName + ")");
               } else {
                  filterCond.append(":" + varName);
               }
               vars.put(varName, sqlFilter.getValue());
            }
            // Advances for the resource-id case too, even though that case binds nothing, so
            // numbering stays aligned with leaf order.
            paramIndex.increment();
         }
      } else if (ft instanceof FilterGroup) {
         FilterGroup<AlertAndNoteField<?>> filterGroup = (FilterGroup<AlertAndNoteField<?>>) ft;
         // A nested group is parenthesized so its own operator is not mixed with the operator of
         // the enclosing group.
         filterCond.append("(");
         filterCond.append(createFilterGroupCondition(filterGroup, vars, paramIndex));
         filterCond.append(")");
      }

      return filterCond;
   }

   /**
    * Convert a generic filter to a sql computable filter object.
    *
    * @param filter - generic filter
    * @return the filter which stored sql computable 'opt' and 'value'.
    */
   private AlertNoteSqlQueryFilter convertFilter(Filter<AlertAndNoteField<?>, ?> filter) {
      String fieldName = filter.getField().getFieldName();

      QueryCompareOperator operator = filter.getComparisonOperator();
      List<?> values = filter.getValues();
      // A null or empty value list yields null, which the caller turns into a RuntimeException.
      if (values == null || values.isEmpty()) {
         logger.error("Value of filter should not be empty: " + fieldName);
         return null;
      }

      String column = columnNames.get(fieldName);

      //Convert the string id to internal numeric id
      if (column == null) {
         logger.error("Unsupported filter field: " + fieldName);
         return null;
      } else if (column.equals(AlertNoteRowMapper.SQL_COLUMN_ALERT_NOTE_ID) ||
            column.equals(AlertNoteRowMapper.SQL_COLUMN_ALERT_ID) ||
            column.equals(AlertNoteRowMapper.SQL_COLUMN_USER_ID)) {

         // Note id, alert id and user id values arrive as UUIDs and are passed to the converter
         // before binding.
         values = this.converter.convertToUUIDList((List<UUID>) values);
      } else if (column.equals(AlertNoteRowMapper.SQL_COLUMN_RESOURCE_ID)) {
         // UUIDs with no cache entry are dropped, so this list can come back shorter than the
         // input or empty.
         values = convertUuidToInt((List<UUID>) values);
      } else if (column.equals(AlertNoteRowMapper.SQL_COLUMN_NOTE)) {
         // Note and user name filters are always treated as LIKE, whatever operator the spec
         // requested.
         operator = QueryCompareOperator.LIKE;
      } else if (column.equals(AlertNoteAndUserRowMapper.SQL_COLUMN_USER_NAME)) {
         operator = QueryCompareOperator.LIKE;
      }

      // Repeated because the conversions above can shrink the list; for example, resource UUIDs
      // unknown to the cache leave it empty.
      if (values.isEmpty()) {
         logger.error("Value of filter should not be empty: " + fieldName);
         return null;
      }

      //Convert the operator if necessary to support multiple value
      if (operator == QueryCompareOperator.EQ &&
            (column.equals(AlertRowMapper.SQL_COLUMN_RESOURCE_ID) ||
                  column.equals(AlertNoteRowMapper.SQL_COLUMN_ALERT_ID) ||
                  values.size() > 1)) {
         // EQ becomes IN for resource id and alert id, or whenever there is more than one value;
         // EQ on user id with two UUIDs therefore becomes IN with a list operand.
         operator = QueryCompareOperator.IN;
      } else if (operator == QueryCompareOperator.NOT_EQ &&
            (column.equals(AlertRowMapper.SQL_COLUMN_RESOURCE_ID) ||
                  column.equals(AlertNoteRowMapper.SQL_COLUMN_ALERT_ID) ||
                  values.size() > 1)) {
         operator = QueryCompareOperator.NOT_IN;
      }

      Object operand = null;
      if (operator == QueryCompareOperator.IN ||
            operator == QueryCompareOperator.NOT_IN ||
            operator == QueryCompareOperator.LIKE) {
         // List-based operators keep the whole list; every other operator binds only the first
         // value, so EQ on creation time with one value uses values.get(0).
         operand = values;
      } else {
         operand = values.get(0);
      }

      return new AlertNoteSqlQueryFilter(column, operator, operand);
   }

   /**
    * Create query sort clause based on they sort critiria.
    *
    * @param sortCriterias - sort criterias
    * @return sort clause contains all sort criterias
    */
   private StringBuilder createSortClause(List<SortCriteria<AlertAndNoteField<?>>> sortCriterias) {
      // Returning null rather than an empty builder is what isPaginatedQuery tests for.
      if ((sortCriterias == null) || (sortCriterias.isEmpty())) {
         return null;
      }

      StringBuilder sortBy = new StringBuilder();
      sortBy.append("ORDER BY ");

      boolean first = true;
      for (SortCriteria<AlertAndNoteField<?>> criteria : sortCriterias) {
         if (!first) {
            sortBy.append(", ");
         } else {
            first = false;
         }

         String sortByColumn = getSortColumnName(criteria);
         // Each criterion adds "<column> ASC" or "<column> DESC", with entries separated by commas
         // in the order the spec lists them.
         sortBy.append(sortByColumn + " " + ((criteria.isAscending()) ? "ASC" : "DESC"));
      }

      // also sorted by internal ID to stable the returned list
      sortBy.append(", " + columnNames.get(AlertNoteField.alertNoteId.getFieldName()) + " ASC");

      // The result looks like "ORDER BY alert_note.alert_id DESC, <note id column> ASC". The
      // trailing tie-break is appended even when the criteria already include the note id.
      return sortBy;
   }

   /**
    * Get the column name of the sort object.
    *
    * @param criteria sort criteria
    * @return column name for the sort object
    */
   private String getSortColumnName(SortCriteria<AlertAndNoteField<?>> criteria) {
      String fieldName = criteria.getSortBy().getFieldName();

      // Alert id, user name and resource id are resolved here to table-qualified columns; user
      // name comes from the joined user_name table, not from alert_note.
      if (AlertField.alertID.getFieldName().equals(fieldName)) {
         return SQL_COLUMN_ALERTNOTE_ALERTID;
      } else if (AlertNoteField.userName.getFieldName().equals(fieldName)) {
         return SQL_COLUMN_USER_USERNAME;
      } else if (AlertField.resourceId.getFieldName().equals(fieldName)) {
          return SQL_COLUMN_ALERTNOTE_RESOURCEID;
      }

      // Any other field must be in columnNames; it is then prefixed with the alert_note table
      // name.
      String column = columnNames.get(fieldName);
      if (column == null) {
         throw new RuntimeException("unrecognized sort field: " + criteria.getSortBy().getFieldName());
      } // the column belongs to alert_note table, need prefix "alert_note."
      return SQL_TABLE_ALERTNOTE + "." + column;
   }

   private List<Integer> convertUuidToInt(List<UUID> values) {
      if (values == null || values.isEmpty()) {
         return Collections.emptyList();
      }

      List<Integer> result = new ArrayList<Integer>(values.size());

      SpringService.getInstance();
      // The caching service is fetched from Spring on each call, and each UUID is looked up by its
      // string form.
      IResourceDataCachingService resourceCachingSrv =
            SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, ResourceDataCachingService.class);

      for (UUID id : values) {
         XDBDocumentID xdbId = resourceCachingSrv.getIdByUUID(id.toString());
         if (xdbId != null) {
            // Only UUIDs the cache knows contribute an internal id; the others are skipped
            // silently.
            result.add(xdbId.getInternalId());
         }
      }

      return result;
   }
   //////////////////////////////////////////////////////////////////////////////////////////
   //Getters and Setters\\

   public Set<Integer> getResourceIdSet() {
      return resourceIdSet;
   }

   /**
    * Replaces only the stored set; the condition text was built in the constructor and still holds
    * the ids written into it then.
    */
   public void setResourceIdSet(Set<Integer> resourceIdSet) {
      this.resourceIdSet = resourceIdSet;
   }

   /**
    * Return whether the query is a paginated query
    * Note: This will be true, if 'count' && 'sort' is set.
    *
    * @return True, if paginated. False otherwise
    */
   public boolean isPaginatedQuery() {
      // Both the row limit and a sort clause are required, so a spec with a count but no sort
      // criteria is fetched unlimited.
      return ((count > 0) && (sortClause != null));
   }

   /**
    * Return whether the query is sorted by the given sort field
    * Note: This will be true, if 'count' && 'sort' is set.
    *
    * @return True, if sorted. False otherwise
    */
   public boolean isSortedBy(AlertAndNoteField<?> alertAndNoteField) {
      // Returns false without a positive row limit, even if the field appears among the sort
      // criteria.
      if (count <= 0) {
         return false;
      }
      if (sortCriterias != null && !sortCriterias.isEmpty()) {
         for (SortCriteria<AlertAndNoteField<?>> criteria : sortCriterias) {
            if (criteria.getSortBy().getFieldName().equals(alertAndNoteField.getFieldName())) {
               return true;
            }
         }
         return false;
      }
      return false;
   }

   /**
    * Returns the live map filled during construction; its names match the placeholders in both
    * getQuery and getCountQuery.
    */
   public Map<String, Object> getVars() {
      return vars;
   }

   public String getCountQuery() {
      StringBuilder queryStr = new StringBuilder();
      queryStr.append("SELECT COUNT(*) FROM " + SQL_TABLE_ALERTNOTE);
      // The join is kept in the count query because the condition may reference user_name.name
      // through a user-name filter.
      queryStr.append(" LEFT OUTER JOIN " + SQL_TABLE_USER + " ON ");
      queryStr.append(SQL_COLUMN_ALERTNOTE_USERID + " = " + SQL_COLUMN_USER_USERID);
      if ((condition != null) && (!condition.toString().isEmpty())) {
         queryStr.append(" WHERE " + condition);
      }
      return queryStr.toString();
   }

   public String getQuery() {
      StringBuilder queryStr = new StringBuilder();
      // Selects every alert_note column plus the user name; the LEFT OUTER JOIN keeps notes whose
      // user_id has no matching user row, leaving the name null.
      queryStr.append("SELECT " + SQL_TABLE_ALERTNOTE + ".*");
      queryStr.append(", " + SQL_TABLE_USER + ".name" + " ");
      queryStr.append("FROM " + SQL_TABLE_ALERTNOTE);
      queryStr.append(" LEFT OUTER JOIN " + SQL_TABLE_USER + " ON ");
      queryStr.append(SQL_COLUMN_ALERTNOTE_USERID + " = " + SQL_COLUMN_USER_USERID);
      if ((condition != null) && (!condition.toString().isEmpty())) {
         queryStr.append(" WHERE " + condition);
      }

      // Paginated queries fetch from + count rows from the start, so skipping the first from rows
      // is left to the caller.
      if (isPaginatedQuery()) {
         // fetch up to from + count rows
         queryStr.append(" " + sortClause + " LIMIT " + count);
      }

      return queryStr.toString();
   }

   /*
   /////////////////////////////////////////////////////////////////////////////////////////////
    query filter class
    */

   class AlertNoteSqlQueryFilter {

      private final String column;  // column name
      private final QueryCompareOperator operator;  // unified operator
      /**
       * Holds a List for IN, NOT_IN and LIKE, and otherwise the first filter value.
       */
      private final Object value;   // vallue

      public AlertNoteSqlQueryFilter(String column, QueryCompareOperator operator, Object value) {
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
