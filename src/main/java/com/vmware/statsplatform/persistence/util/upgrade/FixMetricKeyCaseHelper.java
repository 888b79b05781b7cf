/*
 * Repairs stored metric key mappings whose key strings differ only in letter case. doWork loads
 * every mapping and groupMetricKeys buckets them by lowercased key. seggregateGoodBad keeps one
 * winner per bucket and renames each loser with an _old suffix, then saveToDB writes both lists
 * and updateAdapterResourceKindAttributes adds resource kind attributes for the renamed keys. A
 * comparator picked per bucket decides the winner: capacity input metrics prefer the dasConfig
 * casing, capacity output metrics prefer an all-lowercase group path, and all others prefer the
 * smallest unique key. The grouping maps and the good and bad lists are instance state filled
 * along this path and never cleared.
 */
package com.vmware.statsplatform.persistence.util.upgrade;

import com.integrien.alive.common.Lock;
import com.integrien.alive.common.LockManager;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.impl.IntegerToMetricKeyMapping;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.util.AdapterKindAttrsUpdateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class FixMetricKeyCaseHelper {
	
	private final IMetricKeyDataService dataService;
	
	private static final Logger logger = Logger.getLogger(FixMetricKeyCaseHelper.class);
	
	// key is always in lower case
	private final Map<String, PriorityQueue<IntegerToMetricKeyMapping>> duplicateMetrics = new HashMap<String, PriorityQueue<IntegerToMetricKeyMapping>>();
	/**
	 * Holds a lowercased key seen exactly once so far; a second hit moves it into
	 * duplicateMetrics, so a key is in at most one of the two maps.
	 */
	private final Map<String, IntegerToMetricKeyMapping> uniqueMetrics = new HashMap<String, IntegerToMetricKeyMapping>();
	
	/**
	 * Mappings stored under their existing key string: every unique mapping plus the winner of
	 * each duplicate queue.
	 */
	List<IntegerToMetricKeyMapping> good = new ArrayList<IntegerToMetricKeyMapping>();
	/**
	 * Renamed copies of losing duplicates, each keeping the loser's unique key under a new
	 * suffixed key string.
	 */
	List<IntegerToMetricKeyMapping> bad = new ArrayList<IntegerToMetricKeyMapping>();
	
	/**
	 * Uses String.CASE_INSENSITIVE_ORDER, so a metric name matches whatever its casing; only the
	 * metric name is tested against it, not the full key.
	 */
	private Set<String> capacityOutputMetrics = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Plain HashSet of full key strings, so its entries are lowercase and lookups lowercase the
	 * key first.
	 */
	private Set<String> capacityInputMetrics = new HashSet<String>();
	
	/**
	 * Appended to a loser's key string; the second and later losers of one bucket also get a
	 * number, as in _old, _old2, _old3.
	 */
	static final String BAD_SUFFIX = "_old";
	
	private static final int QUEUE_INITIAL_SIZE = 2;
	/**
	 * Matched case-sensitively by CapacityInputMetricsComparator to prefer the camel-cased
	 * variant.
	 */
	private static final String DAS_CONFIG_CAMEL_CASE = "dasConfig";
	
	/**
	 * Both name sets are filled here, before any grouping, because getComparator reads them.
	 */
	public FixMetricKeyCaseHelper(IMetricKeyDataService dataService) {
		this.dataService = dataService;
		initializeCapacityInputMetrics();
		initializeCapacityOutputMetrics();
	}
	
	/**
	 * The steps run in a fixed order: grouping fills the queues that seggregateGoodBad drains, and
	 * saveToDB needs the good and bad lists filled. A null or empty fetch returns before anything
	 * is written.
	 */
	public void doWork() {
		long start = System.currentTimeMillis();
		logger.info("Fetching all metric key mappings from cassandra database");
		List<IntegerToMetricKeyMapping> listInDB = dataService.getAllMetricsFromDBForMigration();
		logger.info("Metric Key fetch took: " + (System.currentTimeMillis() - start) + " msec");
		
		if (listInDB == null || listInDB.isEmpty()) {
			logger.info("Metric Keys are null or empty, nothing to do.");
			return;
		}
		
		logger.info("Total Metric Keys to process: " + listInDB.size());
		
		start = System.currentTimeMillis();
		groupMetricKeys(listInDB);
		
		// Iterating a PriorityQueue does not follow its priority order, so this listing shows each
		// bucket's members but not which one will win.
		if (logger.isInfoEnabled()) {
			logger.info("Grouping metric keys took: " + (System.currentTimeMillis() - start) + " msec");
			logger.info("Total distinct metric keys after grouping: " + (duplicateMetrics.size() + uniqueMetrics.size()) + ", duplicate metrics: " + duplicateMetrics.size() + ", unique metrics: " + uniqueMetrics.size());
			StringBuilder buf = new StringBuilder();
			int i, j;
			i = 0;
			for (PriorityQueue<IntegerToMetricKeyMapping> q : duplicateMetrics.values()) {
				buf.append("\n").append(++i).append(". [").append(q.size()).append("] ");
				j = 0;
				for (IntegerToMetricKeyMapping m : q) {
					buf.append(m.getMetricKeyInString()).append(": ").append(m.getUniqueKey());
					j++;
					if (j < q.size()) {
						buf.append(", ");
					}
				}
			}
			logger.info(buf.toString());
		}
		
		start = System.currentTimeMillis();
		// Returns the renamed losers grouped by attribute key, the input the attribute update
		// below needs.
		Map<String, List<IntegerToMetricKeyMapping>> renamedMetrics = seggregateGoodBad();
		logger.info("Seggregating good bad metric keys took: " + (System.currentTimeMillis() - start) + " msec");
		logger.info("Total good metric keys: " + good.size());
		logger.info("Total bad metric keys: " + bad.size());
		
		// Good keys are written before the attribute update runs; failures in that update are
		// logged inside it and are not thrown out of doWork.
		saveToDB();
		
		start = System.currentTimeMillis();
		updateAdapterResourceKindAttributes(renamedMetrics);
		logger.info("Update resource kind attributes for renamed metric keys took: " + (System.currentTimeMillis() - start) + " msec");
	}
	
	/**
	 * Wherever a renamed metric's original attribute exists on a resource kind, adds an attribute
	 * under the renamed key, carrying over only whether it is a STRING. Additions are first
	 * collected in a context built from a read-only snapshot, then replayed as an update set onto
	 * a copy re-fetched under the adapter kind lock and stored. Any exception, including the one
	 * rethrown per adapter, lands in the outer catch, so a failure ends processing of the
	 * remaining adapter kinds and is only logged.
	 */
	void updateAdapterResourceKindAttributes(Map<String, List<IntegerToMetricKeyMapping>> renamedMetrics) {
		try {
			if (renamedMetrics == null || renamedMetrics.isEmpty()) {
				logger.info("No renamed bad metrics to update resource kind attributes in database.");
				return;
			}
			
			AdapterKindDescribeDataServiceUpgrader describeDataService = new AdapterKindDescribeDataServiceUpgrader();
			List<AdapterKind> adapterKinds = describeDataService.fetchAllWillNotModify();
			if (adapterKinds == null || adapterKinds.isEmpty()) {
				logger.info("No installed adapters.");
				return;
			}
			
			for (AdapterKind adapterKind : adapterKinds) {
				String adapterKindKey = adapterKind.getKey();
				List<ResourceKind> resourceKinds = adapterKind.getResourceKinds();
				if (resourceKinds == null || resourceKinds.isEmpty()) {
					continue;
				}
				
				// Collects the additions for this adapter kind; needsUpdate later reports whether
				// any were made.
				AdapterKindAttrsUpdateHelper.AdapterUpdateContext ctx = new AdapterKindAttrsUpdateHelper.AdapterUpdateContext(adapterKind);
				
				// Update all resource kinds of the adapter.
				int numberOfUpdatedResourceKinds = 0;
				int numberOfNewAttributes = 0;
				for (ResourceKind resourceKind : resourceKinds) {
					String resKindKey = resourceKind.getKey();
					boolean resourceKindUpdated = false;
					
					// For every renamed metric: System|RS|total_memory_k_bytes
					// There may be multiple casing combinations duplicates:
					//  System|RS|Total_memory_k_bytes and System|RS|total_memory_k_bytes
					for (Map.Entry<String, List<IntegerToMetricKeyMapping>> ent : renamedMetrics.entrySet()) {
						// attribute key: RS|total_memory_k_bytes
						String originalAttributeKey = ent.getKey();
						// The lookup uses the map key's casing, which is the attribute of the
						// first loser recorded for that attribute.
						ResourceKindAttribute resourceKindAttribute =
								ctx.getKindAttribute(resKindKey, originalAttributeKey);
						
						if (resourceKindAttribute != null) {
							// The new attribute inherits only the STRING flag; every other data
							// type is passed as non-string.
							boolean isString = resourceKindAttribute.getDataType() == CommonConstants.DataType.STRING;
							
							// original bad renamed metric's key is:
							//  System|RS|Total_memory_k_bytes or System|RS|total_memory_k_bytes.
							for (IntegerToMetricKeyMapping renamedMetric : ent.getValue()) {
								// Multiple casing combinations renamed attributes:
								// System|RS|Total_memory_k_bytes_old -> System|RS|total_memory_k_bytes
								// System|RS|total_memory_k_bytes_old2 -> System|RS|total_memory_k_bytes
								String renamedAttributeKey = renamedMetric.getMetricKey().getAttribute();
								// Only a renamed attribute not yet found on this resource kind is
								// created and counted.
								if (ctx.getKindAttribute(resKindKey, renamedAttributeKey) == null) {
									ctx.createGroupsAndAttributes(MetricKey.parseMetricKey(renamedAttributeKey),
											resKindKey, isString);
									resourceKindUpdated = true;
									numberOfNewAttributes++;
									if (logger.isInfoEnabled()) {
										logger.info("Adding a new attribute: " + renamedAttributeKey +
												", adapter kind: " + adapterKindKey +
												", resource kind: " + resKindKey);
									}
								}
							}
						}
					}
					
					if (resourceKindUpdated) {
						numberOfUpdatedResourceKinds++;
					}
				}
				
				// store the updated adapter kind, under the adapter kind lock
				if (ctx.needsUpdate()) {
					assert (numberOfUpdatedResourceKinds > 0 && numberOfNewAttributes > 0);
					
					if (logger.isInfoEnabled()) {
						logger.info("Update database for " + numberOfNewAttributes +
								" new attributes, number of resource kinds updated: " +
								numberOfUpdatedResourceKinds + ", adapter kind: " + adapterKindKey);
					}
					long start = System.currentTimeMillis();
					
					// The update set records the additions so they can be applied to an
					// AdapterKind instance other than the snapshot they were computed on.
					AdapterKindAttrsUpdateHelper.MetricUpdateSet updateSet = ctx.toMetricUpdateSet();
					if (logger.isInfoEnabled()) {
						logger.info(updateSet.toString());
					}
					// When no lock is returned, this adapter kind is skipped without storing and
					// without an error.
					Lock<String> adapterLock = LockManager.lockAdapterKind(updateSet.adapterKey);
					if (adapterLock != null) {
						try {
							// The update is applied to a fresh copy read under the lock, not to
							// the snapshot from fetchAllWillNotModify.
							adapterKind = describeDataService.fetch(updateSet.adapterKey);
							AdapterKindAttrsUpdateHelper.AdapterUpdateContext myCtx = new AdapterKindAttrsUpdateHelper.AdapterUpdateContext(adapterKind);
							updateSet.update(myCtx);
							describeDataService.insertOrUpdate(adapterKind);
						} catch (Exception ex) {
							logger.error("caught exception: ", ex);
							// Rethrown after logging; the outer catch then stops processing of any
							// later adapter kinds.
							throw new RuntimeException(ex);
						} finally {
							// Released in finally so the lock is freed on failure as well.
							LockManager.unlockAdapterKind(adapterLock);
						}
					}
					
					long end = System.currentTimeMillis();
					if (logger.isInfoEnabled()) {
						logger.info("Update database for adapter kind " + adapterKindKey +
								" took " + (end - start) + " msecs.");
					}
				}// if (ctx.needsUpdate())
			}// for (AdapterKind adapterKind : adapterKinds)
			
		} catch (Exception e) {
			logger.error("updateAdapterResourceKindAttributes failed: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Buckets mappings by lowercased key string. Example: for Foo|a (id 3), foo|a (id 5), FOO|a
	 * (id 9), the first goes into uniqueMetrics, the second removes it and creates a queue holding
	 * both, and the third joins that queue.
	 */
	void groupMetricKeys(List<IntegerToMetricKeyMapping> listInDB) {
		
		for (IntegerToMetricKeyMapping mapping : listInDB) {
			// the key is always in lower case
			String key = mapping.getMetricKeyInString().toLowerCase();
			PriorityQueue<IntegerToMetricKeyMapping> queue = duplicateMetrics.get(key);
			
			if (queue != null) {
				queue.add(mapping);
			} else {
				IntegerToMetricKeyMapping exist = uniqueMetrics.remove(key);
				if (exist != null) {
					// The comparator is chosen once, from the mapping that makes the key a
					// duplicate, and stays fixed for the queue's life.
					queue = new PriorityQueue<IntegerToMetricKeyMapping>(QUEUE_INITIAL_SIZE, getComparator(mapping));
					queue.add(exist);
					queue.add(mapping);
					
					duplicateMetrics.put(key, queue);
				} else {
					uniqueMetrics.put(key, mapping);
				}
			}
		}
	}

	/**
	 * Moves every unique mapping to good, then drains each duplicate queue. The head in comparator
	 * order is good; each later one is renamed into bad and recorded under its attribute key.
	 * Example with GeneralComparator and unique keys 7, 12, 20 in one bucket: 7 keeps its key
	 * string, 12 gets its own key string plus _old, and 20 gets its own plus _old2.
	 */
	Map<String /* attribute key */, List<IntegerToMetricKeyMapping>> seggregateGoodBad() {
		// keyed by the original attribute key, compared case-insensitively
		Map<String, List<IntegerToMetricKeyMapping>> originalAttributesOfRenamedMetrics =
				new TreeMap<String, List<IntegerToMetricKeyMapping>>(
						String.CASE_INSENSITIVE_ORDER);
		
		// add the unique metrics into good list
		for (IntegerToMetricKeyMapping goodMetricKey : uniqueMetrics.values()) {
			good.add(goodMetricKey);
		}
		
		for (PriorityQueue<IntegerToMetricKeyMapping> duplicateQueue : duplicateMetrics.values()) {
			// poll the first as good
			good.add(duplicateQueue.poll());
			// Per-queue counter: the first loser gets no number because ++i is 1, the second gets
			// 2, the third 3.
			int i = 0;
			while (!duplicateQueue.isEmpty()) {
				// poll this second, we want to retain the duplicated keys/items, as we have data
				IntegerToMetricKeyMapping badMetricKey = duplicateQueue.poll();
				// add an "_old" suffix to it for later migration and saved for bad list
				IntegerToMetricKeyMapping newMetricKey = new IntegerToMetricKeyMapping(badMetricKey.getUniqueKey(),
						badMetricKey.getMetricKeyInString() + BAD_SUFFIX + (++i > 1 ? Integer.toString(i) : ""));
				bad.add(newMetricKey);
				
				// This is a duplicate metric, it should be seggregated to the bad list.
				// merge the operation on the map, append the duplicate metric mapping to the list value.
				// the result is like:
				// <System|RS|total_memory_k_bytes, [System|RS|Total_memory_k_bytes_old, System|RS|Total_memory_k_bytes_old2]>
				//
				String attributeKey = badMetricKey.getMetricKey().getAttribute();
				// The TreeMap compares case-insensitively, so losers whose attributes differ only
				// in casing share one list.
				List<IntegerToMetricKeyMapping> renamedMetrics = originalAttributesOfRenamedMetrics.get(attributeKey);
				if (renamedMetrics == null) {
					renamedMetrics = new ArrayList<IntegerToMetricKeyMapping>();
					originalAttributesOfRenamedMetrics.put(attributeKey, renamedMetrics);
				}
				
				renamedMetrics.add(newMetricKey);
			}
		}
		
		return originalAttributesOfRenamedMetrics;
	}
	
	/**
	 * Stores good before bad, each in a single call, and logs how long each call took.
	 */
	void saveToDB() {
		long start = System.currentTimeMillis();
		dataService.storeAllMetricsInDBForMigration(good);
		logger.info("Saving good metric keys in db took: " + (System.currentTimeMillis() - start) + " msec");
		
		start = System.currentTimeMillis();
		dataService.storeAllMetricsInDBForMigration(bad);
		logger.info("Saving bad metric keys in db took: " + (System.currentTimeMillis() - start) + " msec");
	}
	
	/**
	 * Input membership is tested first, so a mapping matching both sets gets the input comparator.
	 */
	Comparator<IntegerToMetricKeyMapping> getComparator(IntegerToMetricKeyMapping mapping) {
		if (this.isCapacityInputMetric(mapping)) {
			return CapacityInputMetricsComparator.instance;
		} else if (this.isCapacityOutputMetric(mapping)) {
			return CapacityOutputMetricsComparator.instance;
		} else {
			return GeneralComparator.instance;
		}
	}
	
	boolean isCapacityOutputMetric(IntegerToMetricKeyMapping mapping) {
		// Tests only the metric name of the parsed key, case-insensitively through the TreeSet.
		return capacityOutputMetrics.contains(mapping.getMetricKey().getMetricName());
	}

	boolean isCapacityInputMetric(IntegerToMetricKeyMapping mapping) {
		// Lowercases the whole key string to match the lowercase entries of capacityInputMetrics.
		String metricKeyStr = mapping.getMetricKeyInString().toLowerCase();
		return capacityInputMetrics.contains(metricKeyStr);
	}
	
	/**
	 * Puts keys containing the exact substring dasConfig first, whatever their unique keys:
	 * configuration|dasConfig|failoverlevel sorts before configuration|dasconfig|failoverlevel.
	 * Ties fall back to the numeric unique key, which Integer.parseInt requires to be a decimal
	 * integer string.
	 */
	private static class CapacityInputMetricsComparator implements Comparator<IntegerToMetricKeyMapping> {
		
		static final CapacityInputMetricsComparator instance = new CapacityInputMetricsComparator();
		
		@Override
		public int compare(IntegerToMetricKeyMapping o1, IntegerToMetricKeyMapping o2) {
			
			// should prefer dasConfig than dasconfig
			String o1Str = o1.getMetricKeyInString();
			String o2Str = o2.getMetricKeyInString();
			
			boolean contains1 = o1Str.contains(DAS_CONFIG_CAMEL_CASE);
			boolean contains2 = o2Str.contains(DAS_CONFIG_CAMEL_CASE);
			
			if (contains1 != contains2) {
				return contains1 ? -1 : 1;
			}
			
			// Let's get the order by unique key again,
			// the smaller unique key should be output earlier in the queue.
			return Integer.parseInt(o1.getUniqueKey()) - Integer.parseInt(o2.getUniqueKey());
		}
	}
	
	/**
	 * Puts first the key whose group path (all nodes but the last) is unchanged by lowercasing,
	 * then orders by numeric unique key.
	 */
	private static class CapacityOutputMetricsComparator implements Comparator<IntegerToMetricKeyMapping> {
		
		static final CapacityOutputMetricsComparator instance = new CapacityOutputMetricsComparator();
		
		@Override
		public int compare(IntegerToMetricKeyMapping o1, IntegerToMetricKeyMapping o2) {
			
			// Prefer an all-lowercase metric group
			String prefix1 = getMetricGroups(o1.getMetricKey());
			String prefix2 = getMetricGroups(o2.getMetricKey());
			
			// A prefix counts as lowercase when lowercasing changes nothing, so digits and
			// separators never affect the result.
			boolean isLowercase1 = (prefix1.equals(prefix1.toLowerCase()));
			boolean isLowercase2 = (prefix2.equals(prefix2.toLowerCase()));
			
			if (isLowercase1 != isLowercase2) {
				return isLowercase1 ? -1 : 1;
			}
			
			// Now get the order by unique key again,
			// the smaller unique key should be output earlier in the queue.
			return Integer.parseInt(o1.getUniqueKey()) - Integer.parseInt(o2.getUniqueKey());
		}
		
		/**
		 * Drops the last node, the metric name, to get the group path; a key with no nodes yields
		 * the string of an empty list.
		 */
		private static String getMetricGroups(MetricKey mk) {
	        MetricKey.NodeList result = new MetricKey.NodeList(mk.getNodes());
	        if (result.size() > 0) {
	        	// remove the last node
	        	result.getNodes().remove(result.size() - 1);
	        }
			return result.toString();
		}

	}
	
	/**
	 * Used for every other metric: the smaller numeric unique key wins, so the lowest-numbered
	 * mapping keeps the key string.
	 */
	private static class GeneralComparator implements Comparator<IntegerToMetricKeyMapping> {
		
		static final GeneralComparator instance = new GeneralComparator();
		
		@Override
		public int compare(IntegerToMetricKeyMapping o1, IntegerToMetricKeyMapping o2) {
			
			// the smaller unique key should be output earlier in the queue.
			return Integer.parseInt(o1.getUniqueKey()) - Integer.parseInt(o2.getUniqueKey());
		}
	}
	
	/**
	 * Entries are already lowercase; isCapacityInputMetric compares full lowercased key strings
	 * against them.
	 */
	private void initializeCapacityInputMetrics() {
		capacityInputMetrics.add("configuration|dasconfig|admissioncontrolpolicy|memoryfailoverresourcespercent".toLowerCase());
		capacityInputMetrics.add("configuration|dasconfig|admissioncontrolpolicy|cpufailoverresourcespercent".toLowerCase());
		capacityInputMetrics.add("configuration|dasconfig|admissioncontrolpolicy|failoverlevel".toLowerCase());
		capacityInputMetrics.add("configuration|dasconfig|activeadmissioncontrolpolicy".toLowerCase());
	}
	
	/**
	 * Casing of these names does not matter, because the set compares case-insensitively.
	 */
	private void initializeCapacityOutputMetrics() {
		capacityOutputMetrics.add("capacityRemainingUsingConsumers");
		capacityOutputMetrics.add("capacityRemaining");
		capacityOutputMetrics.add("underusedpercent");
		capacityOutputMetrics.add("idletimepercent");
		capacityOutputMetrics.add("wasteValue");
		capacityOutputMetrics.add("size.recommendation");
		capacityOutputMetrics.add("optimal.vConsumption.per.pConsumption");
		capacityOutputMetrics.add("vConsumption.per.pConsumption");
		capacityOutputMetrics.add("object.demand");
		capacityOutputMetrics.add("object.capacity");
		capacityOutputMetrics.add("object.demand.without.size.recommendation");
		capacityOutputMetrics.add("object.demand.percent");
		capacityOutputMetrics.add("object.demand.without.size.recommendation.percent");
		capacityOutputMetrics.add("powered.on.consumer.count");
		capacityOutputMetrics.add("consumer.demand_average");
		capacityOutputMetrics.add("consumer.demand_small");
		capacityOutputMetrics.add("consumer.demand_medium");
		capacityOutputMetrics.add("consumer.demand_large");
		capacityOutputMetrics.add("consumer.capacity");
		capacityOutputMetrics.add("object.demand.unit");
		capacityOutputMetrics.add("object.demand.without.size.recommendation.unit");
		capacityOutputMetrics.add("base.demand");
		capacityOutputMetrics.add("consumption-unit-count");
		capacityOutputMetrics.add("consumer.powered.on.consumption");
		capacityOutputMetrics.add("provider.consumption");
		capacityOutputMetrics.add("object.capacity.not.normalized");
		capacityOutputMetrics.add("actual.capacity.normalized");
		capacityOutputMetrics.add("actual.capacity");
		capacityOutputMetrics.add("ha.capacity");
		capacityOutputMetrics.add("wastePercent");
		capacityOutputMetrics.add("ha.capacity.not.normalized");
		capacityOutputMetrics.add("object.capacity.with.ha");
		capacityOutputMetrics.add("computed_demand");
		capacityOutputMetrics.add("reason.for.waste");
		capacityOutputMetrics.add("object.demand.with.size.recommendation");
		capacityOutputMetrics.add("consumer.capacity.background");
		capacityOutputMetrics.add("overhead");

		capacityOutputMetrics.add("capacityRemainingValue");
		capacityOutputMetrics.add("stress");
		capacityOutputMetrics.add("workload");
		capacityOutputMetrics.add("density");
		capacityOutputMetrics.add("timeRemaining");
		capacityOutputMetrics.add("isStress");
		capacityOutputMetrics.add("idle");
		capacityOutputMetrics.add("poweredOff");
		capacityOutputMetrics.add("oversized");
		capacityOutputMetrics.add("capacityRemainingUsingConsumers_average");
		capacityOutputMetrics.add("capacityRemainingUsingConsumers_small");
		capacityOutputMetrics.add("capacityRemainingUsingConsumers_medium");
		capacityOutputMetrics.add("capacityRemainingUsingConsumers_large");
		capacityOutputMetrics.add("utilization.range");
		capacityOutputMetrics.add("capacity.provider.count");
		capacityOutputMetrics.add("consumer.count");
		capacityOutputMetrics.add("consumer.count.per.provider.count");
		capacityOutputMetrics.add("optimal.consumer.per.provider");
	}
}
