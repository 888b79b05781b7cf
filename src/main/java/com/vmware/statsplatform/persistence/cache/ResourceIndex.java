package com.vmware.statsplatform.persistence.cache;

import java.util.List;

/**
 * Set of resource internal ids. Iteration yields each id stored in the index, and intersect and
 * union return new indexes rather than changing this one.
 */
public interface ResourceIndex extends Iterable<Integer> {
	/**
	 * Determines whether this index contains the parameter internalId.
	 * 
	 * @param internalId
	 *            Internal ID to check.
	 * @return True if this index contains the parameter internalId, false
	 *         otherwise.
	 */
	public boolean contains(int internalId);

	/**
	 * @return Number of integers stored in this index.
	 */
	public int size();

	/**
	 * Returns the internal implementation of the index. Constructed elements
	 * should not be modifiable as this could result in an update to the
	 * resource table in the cache
	 * 
	 * @return unmodifiable set of the internal values of this index
	 */
	public PrimitiveInts.UnmodifiableTIntHashSet getValues();

	/**
	 * Create an intersection of this index and the parameter indexes.
	 * 
	 * @param idxList
	 *            Indexes to intersect with.
	 * @return An intersection of this index and the parameter indexes.
	 */
	public ResourceIndex intersect(List<ResourceIndex> idxList);

	/**
	 * Create a union of this index and the parameter indexes.
	 * 
	 * @param idxList
	 *            Indexes to union with.
	 * @return A union of this index and the parameter indexes.
	 */
	public ResourceIndex union(List<ResourceIndex> idxList);
}
