package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.adapter3.MetricKey;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <ComputedMetrics>
 *   <Namespace name="">
 *   	<ComputedMetric key="cpu|identifier=aaa;procnumber=1" formula="instance['cpu|identifier=aaa;procnumber=1'.cpu.usage.percent']" />
 *   	<ComputedMetric key="cpu|identifier=bbb;procnumber=2" formula="instance['cpu|identifier=aaa;procnumber=1'.cpu.usage.percent']" />
 *   </Namespace>
 *   <Namespace name="namespace2">
 *   	<ComputedMetric key="cpu|identifier=xxx;procnumber=1" formula="instance['cpu|identifier=aaa;procnumber=1'.cpu.usage.percent']" />
 *   	<ComputedMetric key="cpu|identifier=yyy;procnumber=2" formula="instance['cpu|identifier=aaa;procnumber=1'.cpu.usage.percent']" />
 *   </Namespace>
 * </ComputedMetrics>

 */
@XStreamAlias("ComputedMetrics")
public class ComputedMetrics implements Serializable {
  private static final long serialVersionUID = -4088124627569708213L;
  
  public static final String DEFAULT_NAMESPACE_NAME = ""; // default name will be empty string. so it will not be represented in generated XML
  
  /**
   * Keyed by namespace name. XStream writes each Namespace as an unwrapped element and takes the
   * map key from its name attribute.
   */
  @XStreamImplicit(keyFieldName="name")
  private Map<String, Namespace> namespaces;
  
  /**
   * Returns null, not an empty map, when no namespace exists. The merged copy is read-only, and if
   * two namespaces hold the same key, the one iterated last in HashMap order wins.
   */
  public Map<MetricKey, ComputedMetric> getMetrics() {
	  if (namespaces == null || namespaces.isEmpty()) {
		  return null;
	  }
	  
	  Map<MetricKey, ComputedMetric> allCMs = new HashMap<MetricKey, ComputedMetric>();
	  
	  for (Namespace namespace : namespaces.values()) {
		  if (namespace.computedMetrics != null) {
			  allCMs.putAll(namespace.computedMetrics);
		  }
	  }
	  
	  return Collections.unmodifiableMap(allCMs);
  }
  
  /**
   * Clear the metrics in the given namespace
   * @param namespaceName namespace name, must not be null
   * @param metricKeys    if null, clear all metrics in that namespace
   * @return              The set of metric keys actually cleared, or null if namespace does not exist
   */
  public Set<MetricKey> clearMetrics(String namespaceName, Set<MetricKey> metricKeys) {
	  if (namespaceName == null) {
		  throw new IllegalArgumentException("namespace name cannot be null.");
	  }
	  
	  // Lookup only, so an unknown name adds no namespace and yields null rather than an empty
	  // set.
	  Namespace namespace = getNamespace(namespaceName, false);
	  if (namespace == null) {
		  return null;
	  }
	  
	  return namespace.clearMetrics(metricKeys);
  }
  
  /**
   * Wraps the live map rather than copying it, so later adds show through the view. Returns null
   * when the namespace is absent or never populated, and throws on a null name.
   */
  public Map<MetricKey, ComputedMetric> getNamespaceMetrics(String name) {
	  Namespace namespace = getNamespace(name, false);
	  Map<MetricKey, ComputedMetric> computedMetrics = null;
	  if (namespace != null && namespace.computedMetrics != null) {
		  computedMetrics = Collections.unmodifiableMap(namespace.computedMetrics);
	  }
	  
	  return computedMetrics;
  }
  
  /**
   * Rejects null names and creates the outer map even for plain lookups. With createIfNotExist
   * false, an unknown name yields null.
   */
  private Namespace getNamespace(String name, boolean createIfNotExist) {
	  if (name == null) {
		  throw new IllegalArgumentException("namespace name cannot be null.");
	  }
	  
	  if (namespaces == null) {
		  namespaces = new HashMap<String, Namespace>();
	  }
	  Namespace namespace = namespaces.get(name);
	  if (namespace == null && createIfNotExist) {
		  namespace = new Namespace(name);
		  namespaces.put(name, namespace);
	  }
	  return namespace;
  }
  
  /**
   * Replaces a namespace's contents by clearing first and then adding. A null or empty collection
   * leaves the namespace present but empty. If the add throws on a key conflict, the namespace
   * stays cleared.
   */
  public void setComputedMetrics(String namespaceName, Collection<ComputedMetric> computedMetrics) {
	  if (namespaceName == null) {
		  throw new IllegalArgumentException("namespaceName cannot be null.");
	  }
	  
	  Namespace namespace = null;
	  if (namespaces != null) {
		  namespace = namespaces.get(namespaceName);
	  }
	  
	  if (namespace != null) {
		  namespace.clearMetrics(null);
	  }
	  
	  if (computedMetrics != null) {
		  addComputedMetrics(namespaceName, computedMetrics);
	  }
	  
  }
  
  /**
   * A null metric is ignored before the name is checked, so a null name only throws when a metric
   * is given.
   */
  public void addComputedMetric(String namespaceName, ComputedMetric computedMetric) {
	  if (computedMetric != null) {
		  addComputedMetrics(namespaceName, Collections.singleton(computedMetric));
	  }
  }
  
  /**
   * A null map still reaches the name check, so a null name throws either way. Otherwise it is a
   * no-op.
   */
  public void addComputedMetrics(String namespaceName, Map<MetricKey, String> mkFormulaMap) {
	  Collection<ComputedMetric> computedMetrics = null;
	  if (mkFormulaMap != null) {
		  computedMetrics = new HashSet<ComputedMetric>(mkFormulaMap.size());
		  for (Map.Entry<MetricKey, String> entry : mkFormulaMap.entrySet()) {
			  ComputedMetric cm = new ComputedMetric(entry.getKey(), entry.getValue());
			  computedMetrics.add(cm);
		  }
	  }
	  
	  addComputedMetrics(namespaceName, computedMetrics);
  }
  
  /**
   * Add computed metrics to the namespace.
   * If namespace does not exist, create it.
   * The computedMetrics itself has to be unique amongst all metrics under all namespaces.
   * 
   * @param namespaceName namespace name.
   * @param computedMetrics target computed metrics
   * @throws IllegalArgumentException if computed metrics conflict with metrics in other namespaces
   */
  public void addComputedMetrics(String namespaceName, Collection<ComputedMetric> computedMetrics) {
	  if (namespaceName == null) {
		  throw new IllegalArgumentException("namespaceName should not be null");
	  }
	  
	  if (computedMetrics == null || computedMetrics.isEmpty()) {
		  return;
	  }
	  
	  // The target namespace is created before the uniqueness check, so a rejected call still
	  // leaves an empty namespace entry behind.
	  if (namespaces == null) {
		  namespaces = new HashMap<String, Namespace>();
	  }
	  
	  Namespace namespace = namespaces.get(namespaceName);
	  if (namespace == null) {
		  namespace = new Namespace(namespaceName);
		  namespaces.put(namespaceName, namespace);
	  }
	  
	  // check if the metric already exists in other namespaces
	  Set<MetricKey> violatedMetrics = new HashSet<MetricKey>(computedMetrics.size());
	  // The target namespace is skipped, so re-adding a metric it already holds replaces the old
	  // one instead of failing.
	  for (Namespace oneNamespace : namespaces.values()) {
		  if (!oneNamespace.name.equals(namespaceName)) {
			  // Matching uses ComputedMetric equality through the passed collection's contains,
			  // not a MetricKey lookup.
			  Set<MetricKey> containingMetrics = oneNamespace.getContainingMetricKeys(computedMetrics);
			  if (containingMetrics != null) {
				  violatedMetrics.addAll(containingMetrics);
			  }
		  }
	  }
	  
	  // Nothing is added if any conflict is found, and every conflicting key is reported in one
	  // message.
	  if (!violatedMetrics.isEmpty()) {
		  throw new IllegalArgumentException("metric key uniqueness violated for the following metrics: " + violatedMetrics);
	  }
	  
	  namespace.addComputedMetrics(computedMetrics);
  }
  
  @XStreamAlias("Namespace")
  private static class Namespace implements Serializable {
	  private static final long serialVersionUID = 6314440231837241495L;
	  
	  @XStreamAsAttribute @XStreamAlias("name") 
	  public final String name;
	  
	  /**
	   * Keyed by metric key. XStream takes each map key from the element's key field.
	   */
	  @XStreamImplicit(keyFieldName="key")
	  private Map<MetricKey, ComputedMetric> computedMetrics;
	  
	  public Namespace(String name) {
		  super();
		  if (name == null) {
			  throw new IllegalArgumentException("namespace name cannot be null.");
		  }
		  this.name = name;
	  }
	  
	  public void addComputedMetrics(Collection<ComputedMetric> computedMetrics) {
		  if (computedMetrics == null) {
			  return;
		  }
		  
		  for (ComputedMetric computedMetric : computedMetrics) {
			  addComputedMetric(computedMetric);
		  }
	  }
	  
	  /**
	   * A metric with a key already present replaces the earlier one. Null metrics are ignored.
	   */
	  public void addComputedMetric(ComputedMetric computedMetric) {
		  if (computedMetric != null) {
			  if (computedMetrics == null) {
				  computedMetrics = new HashMap<MetricKey, ComputedMetric>();
			  }
			  
			  computedMetrics.put(computedMetric.getKey(), computedMetric); 
		  }
	  }
	  
	  /**
	   * Returns a set of metric key that exists in target cms,
	   * or null if this namespace holds no metrics.
	   */
	  private Set<MetricKey> getContainingMetricKeys(Collection<ComputedMetric> cms) {
		  // This check only runs with assertions enabled. The only caller in this class passes a
		  // non-empty collection.
		  assert(cms != null);
		  
		  // Null means the namespace was never populated. A namespace cleared to empty returns an
		  // empty set instead.
		  if (computedMetrics == null) {
			  return null;
		  }
		  
		  Set<MetricKey> existingComputedMetrics = new HashSet<MetricKey>();
		  for (ComputedMetric cm : computedMetrics.values()) {
			  if (cms.contains(cm)) {
				  existingComputedMetrics.add(cm.getKey());
			  }
		  }
		  
		  return existingComputedMetrics;
	  }
	  
	  /**
	   * remove from the namespace the given metrics
	   * @param metricKeys to be removed. If null, remove all metrics under the namespace.
	   * @return the set of metrics actually removed.
	   */
	  private Set<MetricKey> clearMetrics(Set<MetricKey> metricKeys) {
		  // Null means never populated, while an empty set means nothing matched.
		  if (computedMetrics == null) {
			  return null;
		  }
		  
		  final Set<MetricKey> removedMetricKeys;
		  if (metricKeys == null) {
			  // The keys are copied before clear, because keySet is a live view that clear would
			  // empty.
			  removedMetricKeys = new HashSet<MetricKey>(computedMetrics.keySet());
			  computedMetrics.clear();
		  } else {
			  removedMetricKeys = new HashSet<MetricKey>(metricKeys.size());
			  for (MetricKey metricKey : metricKeys) {
		    	  if (computedMetrics.remove(metricKey) != null) {
		    		  removedMetricKeys.add(metricKey);
		    	  }
			  }
		  }
		  
		  return removedMetricKeys;
	  }
	  
	  /**
	   * Identity is the name alone, matching the key under which the namespace sits in the outer
	   * map.
	   */
	  @Override
	  public int hashCode() {
	    return (name != null ? name.hashCode() : 0);
	  }
	  
	  @Override
	  public boolean equals(Object obj) {
		boolean result = (this == obj);
		
		if (!result && obj instanceof Namespace) {
			Namespace other = (Namespace)obj;
			result = name != null && name.equals(other.name);
		}
		
		return result;
	  }
  }
}
