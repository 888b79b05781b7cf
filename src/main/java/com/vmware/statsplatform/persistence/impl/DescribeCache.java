/*
 * Builds lookup tables over one adapter kind's describe metadata, once per construction. It holds
 * resource kinds by key, struct kinds by datatype, a per-kind table of child struct references and
 * configuration properties, and a reverse map from each base datatype to the struct kinds that
 * name it as a base. The constructor fills all four maps from the AdapterKind and records when it
 * ran; no shown code changes them afterwards, and the getters return read-only views. The
 * derived-datatype map is computed from the struct-kind map, so it must be built second. The
 * resolver reads these maps to walk a path of names from a root kind down to a leaf.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.BaseReference;
import com.vmware.statsplatform.persistence.metadata.ConfigurationProperty;
import com.vmware.statsplatform.persistence.metadata.ConfigurationPropertyBase;
import com.vmware.statsplatform.persistence.metadata.ConfigurationPropertyList;
import com.vmware.statsplatform.persistence.metadata.ConfigurationPropertySet;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.StructKind;
import com.vmware.statsplatform.persistence.metadata.StructReference;
import com.vmware.statsplatform.persistence.metadata.StructReferenceBase;
import com.vmware.statsplatform.persistence.metadata.StructReferenceList;
import com.vmware.statsplatform.persistence.metadata.StructReferenceMap;
import com.vmware.statsplatform.persistence.metadata.StructReferenceSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

class DescribeCache {

	@SuppressWarnings("unused")
	private static final Logger	log	= Logger.getLogger(DescribeCache.class);

	/**
	 * Wall-clock milliseconds at construction; the resolver compares this against its stale limit
	 * to decide when to rebuild the cache.
	 */
	private final long				createdTimeMs;

	private final Map<String, ResourceKind>					resourceKindCollection;
	private final Map<String, StructKind>					structKindCollection;
	/**
	 * Resource kind keys and struct kind datatypes share one key space here. Struct kinds are
	 * inserted second, so a struct datatype equal to a resource kind key replaces that resource
	 * kind's entry.
	 */
	private final Map<String, KindCollections>				rootKindCollections;
	/**
	 * One level only: the value set lists the kinds whose own base references name the key
	 * directly. Callers walk it recursively to reach deeper descendants.
	 */
	private final Map<String, Set<String>>					derivedDatatypeCollection;

	public DescribeCache(final AdapterKind adapterKind) {
		Validate.notNull(adapterKind, "adapterKind");

		// Taken before the maps are built, so the cache's age counts from the start of
		// construction.
		createdTimeMs = System.currentTimeMillis();

		resourceKindCollection = calcResourceKinds(adapterKind);
		structKindCollection = calcStructKinds(adapterKind);
		rootKindCollections = calcRootKindCollections(adapterKind);
		// Must run after structKindCollection is assigned, because it reads that map.
		derivedDatatypeCollection = calcDerivedDatatypes(structKindCollection);

	}

	public long getCreatedTimeMs() {
		return createdTimeMs;
	}

	public Map<String, ResourceKind> getResourceKindCollection() {
		// The view shares the backing map, so put or remove through it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(resourceKindCollection);
	}

	public Map<String, StructKind> getStructKindCollection() {
		return Collections.unmodifiableMap(structKindCollection);
	}

	public Map<String, KindCollections> getRootKindCollections() {
		return Collections.unmodifiableMap(rootKindCollections);
	}

	public Map<String, Set<String>> getDerivedDatatypeCollection() {
		return Collections.unmodifiableMap(derivedDatatypeCollection);
	}

	/**
	 * Returns a map from resource kind key and struct kind datatype to the
	 * struct references and configuration properties of that kind, each keyed
	 * by name.
	 */
	private static Map<String, KindCollections> calcRootKindCollections(
			final AdapterKind adapterKind) {
		Validate.notNull(adapterKind, "adapterKind");

		final Map<String, KindCollections> rc = new HashMap<String, KindCollections>();

		// Resource kinds go in first; a later kind with a key already seen replaces the earlier
		// entry.
		for (final ResourceKind resourceKind : adapterKind.getResourceKinds()) {
			final Map<String, StructReferenceBase> structReferences = calcStructReferences(
					resourceKind.getStructReferenceCollection(),
					resourceKind.getStructReferenceListCollection(),
					resourceKind.getStructReferenceSetCollection(),
					resourceKind.getStructReferenceMapCollection());
			final Map<String, ConfigurationPropertyBase> configurationProperties = calcConfigurationProperties(
					resourceKind.getConfigurationPropertyCollection(),
					resourceKind.getConfigurationPropertyListCollection(),
					resourceKind.getConfigurationPropertySetCollection());
			final KindCollections kindCollections = new KindCollections(
					resourceKind.getKey(), structReferences,
					configurationProperties);
			rc.put(resourceKind.getKey(), kindCollections);

		}
		
		// Struct kinds are optional; when there are none, only resource kinds become roots.
		if (adapterKind.getStructKinds() != null) {
			for (final StructKind structKind : adapterKind.getStructKinds()) {
				final Map<String, StructReferenceBase> structReferences = calcStructReferences(
						structKind.getStructReferenceCollection(),
						structKind.getStructReferenceListCollection(),
						structKind.getStructReferenceSetCollection(),
						structKind.getStructReferenceMapCollection());
				final Map<String, ConfigurationPropertyBase> configurationProperties = calcConfigurationProperties(
						structKind.getConfigurationPropertyCollection(),
						structKind.getConfigurationPropertyListCollection(),
						structKind.getConfigurationPropertySetCollection());
				final KindCollections kindCollections = new KindCollections(
						structKind.getDatatype(), structReferences,
						configurationProperties);
				// Because this runs after the resource-kind loop, a datatype equal to a resource
				// kind key overwrites that entry.
				rc.put(structKind.getDatatype(), kindCollections);

			}
		}


		return rc;
	}

	private static Map<String, ResourceKind> calcResourceKinds(
			final AdapterKind adapterKind) {
		Validate.notNull(adapterKind, "adapterKind");

		final Map<String, ResourceKind> rc = new HashMap<String, ResourceKind>();

		for (final ResourceKind resourceKind : adapterKind.getResourceKinds()) {
			// If two resource kinds share a key, the last one iterated wins.
			rc.put(resourceKind.getKey(), resourceKind);
		}

		return rc;
	}

	private static Map<String, StructKind> calcStructKinds(
			final AdapterKind adapterKind) {
		Validate.notNull(adapterKind, "adapterKind");

		final Map<String, StructKind> rc = new HashMap<String, StructKind>();

		if (adapterKind.getStructKinds() != null) {
			for (final StructKind structKind : adapterKind.getStructKinds()) {
				rc.put(structKind.getDatatype(), structKind);
			}
		}

		return rc;
	}

	/**
	 * Merges four reference flavours into one map keyed by name and skips any null collection.
	 * Inserts run single, list, set, then map, so on a shared key the later flavour wins: a list
	 * and a map both keyed "disks" leave the map entry.
	 */
	private static Map<String, StructReferenceBase> calcStructReferences(
			final Collection<StructReference> structReferenceCollection,
			final Collection<StructReferenceList> structReferenceListCollection,
			final Collection<StructReferenceSet> structReferenceSetCollection,
			final Collection<StructReferenceMap> structReferenceMapCollection) {
		final Map<String, StructReferenceBase> rc = new HashMap<String, StructReferenceBase>();

		if (structReferenceCollection != null) {
			for (final StructReference structReference : structReferenceCollection) {
				rc.put(structReference.getKey(), structReference);
			}
		}

		if (structReferenceListCollection != null) {
			for (final StructReferenceList structReferenceList : structReferenceListCollection) {
				rc.put(structReferenceList.getKey(), structReferenceList);
			}
		}

		if (structReferenceSetCollection != null) {
			for (final StructReferenceSet structReferenceSet : structReferenceSetCollection) {
				rc.put(structReferenceSet.getKey(), structReferenceSet);
			}
		}

		if (structReferenceMapCollection != null) {
			for (final StructReferenceMap structReferenceMap : structReferenceMapCollection) {
				rc.put(structReferenceMap.getKey(), structReferenceMap);
			}
		}

		return rc;
	}

	/**
	 * Same merge for the three property flavours, with the same order rule: single, then list,
	 * then set, and the last insert wins on a shared key.
	 */
	private static Map<String, ConfigurationPropertyBase> calcConfigurationProperties(
			final Collection<ConfigurationProperty> configurationPropertyCollection,
			final Collection<ConfigurationPropertyList> configurationPropertyListCollection,
			final Collection<ConfigurationPropertySet> configurationPropertySetCollection) {
		final Map<String, ConfigurationPropertyBase> rc = new HashMap<String, ConfigurationPropertyBase>();

		if (configurationPropertyCollection != null) {
			for (final ConfigurationProperty configurationProperty : configurationPropertyCollection) {
				rc.put(configurationProperty.getKey(), configurationProperty);
			}
		}

		if (configurationPropertyListCollection != null) {
			for (final ConfigurationPropertyList configurationPropertyList : configurationPropertyListCollection) {
				rc.put(configurationPropertyList.getKey(),
						configurationPropertyList);
			}
		}

		if (configurationPropertySetCollection != null) {
			for (final ConfigurationPropertySet configurationPropertySet : configurationPropertySetCollection) {
				rc.put(configurationPropertySet.getKey(),
						configurationPropertySet);
			}
		}

		return rc;
	}

	/**
	 * Inverts base references: for each struct kind S and each base B that S lists, adds S to the
	 * set under B. For example, kinds A (bases X) and C (bases X, Y) give {X: {A, C}, Y: {C}}. A
	 * kind with no base references never appears in any value set.
	 */
	private static Map<String, Set<String>> calcDerivedDatatypes(
			final Map<String, StructKind> structKindCollection) {
		Validate.notNull(structKindCollection, "structKindCollection");

		final Map<String, Set<String>> derivedDatatypeCollection = new HashMap<String, Set<String>>();

		for (final StructKind structKind : structKindCollection.values()) {
			final String rootDatatype = structKind.getDatatype();
			final Collection<BaseReference> baseReferenceCollection = structKind
					.getBaseReferenceCollection();
			if (baseReferenceCollection != null) {
				for (final BaseReference baseReferenceIter : baseReferenceCollection) {
					final String baseDatatype = baseReferenceIter.getDatatype();

					// Creates the set the first time a base is seen. Bases that are not struct
					// kinds themselves still get a key.
					if (!derivedDatatypeCollection.containsKey(baseDatatype)) {
						final Set<String> derivedDatatypeInner = new HashSet<String>();
						derivedDatatypeCollection.put(baseDatatype,
								derivedDatatypeInner);
					}

					// The set collapses repeats, so a kind that lists the same base twice is
					// recorded once.
					derivedDatatypeCollection.get(baseDatatype).add(
							rootDatatype);
				}
			}
		}

		return derivedDatatypeCollection;
	}

}
