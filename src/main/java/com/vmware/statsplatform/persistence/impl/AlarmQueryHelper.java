/*
 * Builds XQuery text that selects alarms from //AlarmData for a SimpleAlarmQuerySpec, and a count
 * variant of that query. When the spec sorts by resource name, the constructor sorts the spec's
 * resource ids by cached name and records each id's rank in an XMapContext, which the query joins
 * through $resourceNameRanking. Both build methods reset the shared queryBuilder and then append
 * declarations, the let/for/where clauses, an optional order by and the return, in a fixed order.
 * The where clause is padded with bare tests on the columns of a chosen combo index. getExecuteOn
 * picks the path the query runs against.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.querysupport.XMapContext;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alarm.query.QueryField;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmQueryHelper {

	private static Logger logger = LoggerFactory
			.getLogger(AlarmQueryHelper.class);

	/**
	 * Describes a composite index by its set of columns and by the leading column, which decides
	 * the sort order it can serve.
	 */
	static public class AlarmComboIndex {
		private Set<SimpleAlarmQueryField> fields;
		private SimpleAlarmQueryField leadingField;

		public AlarmComboIndex(Set<SimpleAlarmQueryField> fields,
				SimpleAlarmQueryField leadingField) {
			this.leadingField = leadingField;
			this.fields = fields;
		}

		/**
		 * The index is usable when every search field is one of its columns, so an empty search
		 * set is always covered.
		 */
		public boolean coverSearchFields(Set<SimpleAlarmQueryField> searchFields) {
			return fields.containsAll(searchFields);
		}

		/**
		 * A sort can use the index only when the sort field is equivalent to the leading column.
		 */
		public boolean coverSortFields(SimpleAlarmSortField sortField) {
			return leadingField.isEquivalent(sortField);
		}

		// return the fields that not exist in search Fields
		public Set<SimpleAlarmQueryField> diff(Set<SimpleAlarmQueryField> searchFields) {
			// Works on a copy because the three static indexes share one fields set, and removing
			// from it in place would change all of them.
			Set<SimpleAlarmQueryField> indexedColumns = new HashSet<SimpleAlarmQueryField>(
					fields);
			indexedColumns.removeAll(searchFields);
			return indexedColumns;
		}
	}

	/**
	 * All three entries share indexedFields and differ only in their leading field, so they cover
	 * the same searches and only the sort field separates them; the keys are the index names that
	 * generateQueryCondition logs.
	 */
	final static Map<String, AlarmComboIndex> alarmComboIndexes = new HashMap<String, AlarmComboIndex>();
	static {
		Set<SimpleAlarmQueryField> indexedFields = new HashSet<SimpleAlarmQueryField>(
				Arrays.asList(new SimpleAlarmQueryField[] {
						SimpleAlarmQueryField.start_time,
						SimpleAlarmQueryField.cancel_time,
						SimpleAlarmQueryField.alarmType,
						SimpleAlarmQueryField.alarmLevel,
						SimpleAlarmQueryField.symptomDefinitionId,
						SimpleAlarmQueryField.alarmID,
						SimpleAlarmQueryField.resourceId }));
		alarmComboIndexes.put("ComboIndexStartTimeUTC", new AlarmComboIndex(
				indexedFields, SimpleAlarmQueryField.start_time));
		alarmComboIndexes.put("ComboIndexCancelTimeUTC", new AlarmComboIndex(
				indexedFields, SimpleAlarmQueryField.cancel_time));
		alarmComboIndexes.put("ComboIndexAlarmLevel", new AlarmComboIndex(
				indexedFields, SimpleAlarmQueryField.alarmLevel));
	}

	/**
	 * Refers to the same map object as alarmComboIndexes, so either choice in
	 * generateQueryCondition picks from identical entries.
	 */
	final static Map<String, AlarmComboIndex> resourceComboIndexes = alarmComboIndexes;

	private SimpleAlarmQuerySpec spec;
	private boolean sortByResourceName = false;

	/**
	 * Maps each resource UUID string to its 0-based position after the name sort; it stays null
	 * unless sortByResourceName is set.
	 */
	private XMapContext<String, Integer> sortedResourceIdListOnName;

	/**
	 * Shared by all the generate steps, and each build method replaces it with a fresh builder
	 * before appending.
	 */
	private StringBuilder queryBuilder = new StringBuilder();

	public AlarmQueryHelper(final SimpleAlarmQuerySpec spec) {
		this.spec = spec;
		// The name-sort setup runs at construction, so a spec that sorts by resource name needs
		// the Spring context available when the helper is created.
		parseIfSortByResourceName();
	}

	/**
	 * Orders resource UUIDs by the names held in the resource cache; a null name counts as "", so
	 * unnamed resources come first in ascending order.
	 */
	public static class ResourceNameComparator implements Comparator<UUID> {
		private final ResourceDataCachingService cache;

		public ResourceNameComparator(ResourceDataCachingService cache) {
			this.cache = cache;
		}

		@Override
		public int compare(UUID resourceId1, UUID resourceId2) {
			ResourceKey key1 = cache.getResourceKeyByUUID(resourceId1
					.toString());
			ResourceKey key2 = cache.getResourceKeyByUUID(resourceId2
					.toString());
			String name1 = key1.getResourceName() == null ? "" : key1
					.getResourceName();
			String name2 = key2.getResourceName() == null ? "" : key2
					.getResourceName();

			return name1.compareTo(name2);
		}
	}

	private void parseIfSortByResourceName() {
		if (spec.hasSortCriteria()) {
			SimpleAlarmSortCriteria sortCriteria = spec.getSortCriteria();
			QueryField alarmField = sortCriteria.getSortBy();

			SimpleAlarmSortField simpleSortField = SimpleAlarmSortField
					.convert(alarmField);
			if (simpleSortField.equals(SimpleAlarmSortField.resourceName))
				this.sortByResourceName = true;
		}
		if (sortByResourceName) {
			List<UUID> resourceIdList = spec.getResourceIdSet();
			ResourceDataCachingService cache = SpringService.getInstance()
					.getBean("resourceDataCachingService",
							ResourceDataCachingService.class);
			ResourceNameComparator comparator = new ResourceNameComparator(
					cache);
			// Sorts the list returned by getResourceIdSet in place.
			Collections.sort(resourceIdList, comparator);
			sortedResourceIdListOnName = new XMapContext<String, Integer>(
					"resourceName", "entry", "id", "ranking");

			// The rank is the index after sorting; for example ids sorted to [B, A] give B→0 and
			// A→1, which the order by clause later reads through fn:number(ranking).
			for (int i = 0; i < resourceIdList.size(); i++) {
				sortedResourceIdListOnName.addElement(resourceIdList.get(i)
						.toString(), i);
			}
		}
	}

	public boolean isSortByResourceName() {
		return sortByResourceName;
	}

	public XMapContext<String, Integer> getSortedResourceIdListOnName() {
		return sortedResourceIdListOnName;
	}

	/**
	 * Among indexes covering all search fields, keeps the one with the fewest unsearched columns,
	 * the first found winning ties in HashMap order; a covering index whose leading column matches
	 * the sort field takes precedence, the last such index found. Returns null when no index
	 * covers. Example: searching {alarmLevel, resourceId} gives a diff of 5 for every index, and
	 * sorting on start_time returns ComboIndexStartTimeUTC.
	 */
	private String pickIndex(Map<String, AlarmComboIndex> comboIndexSet) {
		String searchOnlyIndex = null;
		int diffsColumnCount = -1;
		String searchAndSortIndex = null;
		Set<SimpleAlarmQueryField> allSearchFields = spec.getAllSearchFields();

		for (Map.Entry<String, AlarmComboIndex> entry : comboIndexSet
				.entrySet()) {
			if (entry.getValue().coverSearchFields(allSearchFields)) {
				String indexName = entry.getKey();
				int count = entry.getValue().diff(allSearchFields).size();

				if (searchOnlyIndex == null || diffsColumnCount > count) {
					searchOnlyIndex = indexName;
					diffsColumnCount = count;
				}
				if (spec.getSortField() != null
						&& entry.getValue().coverSortFields(spec.getSortField()))
					searchAndSortIndex = entry.getKey();
			}
		}

		if (searchAndSortIndex != null)
			return searchAndSortIndex;
		else
			return searchOnlyIndex;
	}

	/**
	 * For a single resource, the UUID is mapped to a document id through the cache, so internal id
	 * 42 gives "/alarm/resource-42" and an unknown resource gives null. Zero or several resources
	 * give "/alarm".
	 */
	public String getExecuteOn() {
		ResourceDataCachingService cache = SpringService.getInstance()
				.getBean("resourceDataCachingService",
						ResourceDataCachingService.class);
		if (spec.getResourceIdSet().size() == 1) {
			UUID resourceId = spec.getResourceIdSet().get(0);
			XDBDocumentID id = cache.getIdByUUID(resourceId.toString());
			if (id != null) {
				return "/alarm/resource-" + id.getInternalId();
			} else
				return null;
		}
		return "/alarm";
	}

	private void generateResourceIdCondition() {
		// The ranking variable is declared only when sorting by name, so the declarations match
		// the external variables the caller binds.
		if (this.sortByResourceName)
			queryBuilder
					.append("declare variable $resourceNameRanking as element(*, xs:untyped) external; \n");
		queryBuilder.append("declare variable $resourceIds external; \n");
	}

	private void generateDefine() {
		queryBuilder.append("let $alarms := ( ");
		queryBuilder.append("\n");
	}

	private void generateReturn() {
		// XQuery's subsequence takes a 1-based start position and a length, so getStart 11 with
		// getEnd 10 yields items 11 through 20.
		if (spec.hasStartEnd()) {
			queryBuilder.append("\n return subsequence($alarms, ");
			queryBuilder.append(" " + spec.getStart());
			queryBuilder.append(" , " + spec.getEnd());
			queryBuilder.append(") \n");
		} else
			queryBuilder.append("\n return $alarms \n");
	}

	private void generateCountReturn() {
		queryBuilder.append("\n return fn:count($alarms)");
	}

	/**
	 * Strings are single-quoted, enums become their quoted constant name, and any other value uses
	 * toString unquoted; for example an enum constant HIGH becomes 'HIGH' and the integer 5
	 * becomes 5.
	 */
	private static String generateXQueryVal(Object val, Class klass) {
		if (klass == String.class) {
			String data = (String) val;
			// quotes inside an XQuery string literal are escaped by doubling
			return "'" + (data == null ? null : data.replace("'", "''")) + "'";
		} else if (klass.isEnum()) {
			Enum data = (Enum) val;
			return "'" + data.name() + "'";
		} else
			return val.toString();
	}

	private static String generateXQueryString(List valList, Class klass) {
		// One value gives a bare literal and several give a parenthesised comma list, e.g. [1,2]
		// becomes (1,2), which XQuery general comparisons match when any item matches; an empty
		// list gives "()".
		if (valList.size() == 1) {
			return generateXQueryVal(valList.get(0), klass);
		}

		StringBuilder listBuilder = new StringBuilder("(");

		boolean bFirst = true;
		for (Object val : valList) {
			if (bFirst) {
				listBuilder.append(generateXQueryVal(val, klass));
				bFirst = false;
			} else
				listBuilder.append("," + generateXQueryVal(val, klass));
		}
		listBuilder.append(")");

		return listBuilder.toString();
	}

	private static String generateConditionForFilter(SimpleAlarmFilter filter) {

		StringBuilder condition = new StringBuilder();
		QueryField field = filter.getField();
		QueryCompareOperator valOperator = filter.getComparisonOperator();
		List values = filter.getValues();
		Class klass = field.getKlass();

		// Inserts the operator's representation between the field path appended by the caller and
		// the value, producing text such as " = 'x'".
		condition.append(" " + valOperator.representation + " ");
		condition.append(generateXQueryString(values, klass));
		return condition.toString();
	}

	private void generateQueryCondition() {
		// Every query first restricts alarms to the external $resourceIds, and the filters are
		// ANDed after that in the spec's order.
		queryBuilder.append("\n where $alarm/ResourceId/@UUID = $resourceIds ");
		for (SimpleAlarmFilter filter : spec.getFilters()) {
			queryBuilder.append("\n and $alarm/" + filter.getField().getFieldName());
			queryBuilder.append(generateConditionForFilter(filter));
		}
		Map<String, AlarmComboIndex> mapToUse = spec.isSingleResource() ? resourceComboIndexes
				: alarmComboIndexes;
		String name = pickIndex(mapToUse);
		if (name != null) {
			logger.debug("use index:" + name);
			AlarmComboIndex indexToUse = mapToUse.get(name);
			Set<SimpleAlarmQueryField> dummyConditionFields = indexToUse
					.diff(spec.getAllSearchFields());
			// Each added "and $alarm/field" clause is an existence test on an index column the
			// search does not use, and these clauses are appended only when two or more such
			// columns remain.
			if (dummyConditionFields.size() > 1) {

				for (SimpleAlarmQueryField oneField : dummyConditionFields) {
					queryBuilder.append("\n and $alarm/" + oneField.getFieldName());
				}
			}
		}

	}

	private void wrapDefine() {
		queryBuilder.append("\n return $alarm)");
	}

	private void generateSort() {
		if (this.sortByResourceName) {
			// A name sort orders by the numeric ranking of the joined $res entry, not by the name
			// text.
			queryBuilder.append("\n order by $res/fn:number(ranking) ");
			if (spec.getSortCriteria().isAscending())
				queryBuilder.append("ascending");
			else
				queryBuilder.append("descending");
		} else if (spec.hasSortCriteria())
			queryBuilder
					.append("\n" + spec.getSortCriteria().generateXQueryString());
	}

	/**
	 * The steps must run in this order because XQuery needs the declarations before the let, and
	 * the for/where clauses before the order by; the $res loop and its UUID join appear only when
	 * sorting by name.
	 */
	public String buildQueryString() {
		queryBuilder = null;
		queryBuilder = new StringBuilder();
		generateResourceIdCondition();
		generateDefine();
		if (this.sortByResourceName)
			queryBuilder
					.append("\n for $res in  $resourceNameRanking/*[./id and ./ranking]");
		queryBuilder.append("\n for $alarm in //AlarmData");
		generateQueryCondition();
		if (this.sortByResourceName)
			queryBuilder.append("\n and $alarm/ResourceId/@UUID = $res/id");
		generateSort();
		wrapDefine();
		generateReturn();

		return queryBuilder.toString();
	}

	/**
	 * Omits the sort and the ranking join, but generateResourceIdCondition still declares
	 * $resourceNameRanking when the spec sorts by name.
	 */
	public String buildCountQueryString() {
		queryBuilder = null;
		queryBuilder = new StringBuilder();
		generateResourceIdCondition();
		generateDefine();
		queryBuilder.append("\n for $alarm in //AlarmData");
		generateQueryCondition();
		wrapDefine();
		generateCountReturn();

		return queryBuilder.toString();
	}

}
