/*
 * Answers describe-metadata lookups for adapter kinds. It finds a resource or struct kind by key,
 * or resolves a query path of element names into the chain of struct references plus the
 * configuration property the path ends on. Each public call first gets a DescribeCache for the
 * adapter kind, building it through IAdapterKindDescribeDataService on first use and rebuilding it
 * once older than the stale limit. Path resolution treats every element but the last as a required
 * struct reference, then tries the last element as a configuration property and falls back to a
 * struct reference. At each step the candidate datatypes are the current one plus everything
 * derived from it, unless the previous element fixed an explicit datatype.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ConfigurationPropertyBase;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.StructKind;
import com.vmware.statsplatform.persistence.metadata.StructReferenceBase;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.IDescribeResolverDataService;
import com.vmware.statsplatform.persistence.metadata.describe.QueryRequest;
import com.vmware.statsplatform.persistence.metadata.describe.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

final class DescribeResolverDataService implements
		IDescribeResolverDataService {
	private static final Logger	log	= Logger.getLogger(DescribeResolverDataService.class);

	private final IAdapterKindDescribeDataService adapterKindDescribeDataService;
	/**
	 * One cache per adapter kind key, filled on first use and replaced in place when stale; no
	 * shown code removes entries.
	 */
	private final Map<String, DescribeCache>	describeCacheCollection;
	/**
	 * Maximum cache age; zero or a negative value disables expiry, so a cache then lives as long
	 * as this service.
	 */
	private final long staleMs;
	
	public DescribeResolverDataService(final IAdapterKindDescribeDataService adapterKindDescribeDataService, final int staleSecs) {
		Validate.notNull(adapterKindDescribeDataService, "adapterKindDescribeDataService");
		this.adapterKindDescribeDataService = adapterKindDescribeDataService;
		// For example, 300 seconds becomes 300000 ms.
		this.staleMs = TimeUnit.SECONDS.toMillis(staleSecs);
		describeCacheCollection = new HashMap<String, DescribeCache>();
	}

	@Override
	public ResourceKind findResourceKind(final String adapterKindKey,
			final String resourceKindKey) {
		Validate.notEmpty(adapterKindKey, "adapterKindKey");
		Validate.notEmpty(resourceKindKey, "resourceKindKey");

		ResourceKind rc = null;

		// Throws NotFoundException for an unknown adapter kind before the resource kind is looked
		// up.
		final DescribeCache describeCache = resolveDescribeCache(adapterKindKey);
		rc = describeCache.getResourceKindCollection().get(
				resourceKindKey);

		// A missing key becomes NotFoundException, so callers never receive null.
		if (rc == null) {
			throw new NotFoundException("Resource kind not found - "
					+ resourceKindKey);
		}

		return rc;
	}

	@Override
	public StructKind findStructKind(final String adapterKindKey,
			final String structKindKey) {
		Validate.notEmpty(adapterKindKey, "adapterKindKey");
		Validate.notEmpty(structKindKey, "structKindKey");

		StructKind rc = null;

		final DescribeCache describeCache = resolveDescribeCache(adapterKindKey);
		rc = describeCache.getStructKindCollection().get(structKindKey);

		if (rc == null) {
			throw new NotFoundException("Struct kind not found - "
					+ structKindKey);
		}

		return rc;
	}

	@Override
	public QueryResult resolve(final String adapterKindKey,
			final String resourceKindKey, final MetricKey metricKey) {
		Validate.notEmpty(adapterKindKey, "adapterKindKey");
		Validate.notNull(metricKey, "metricKey");

		log.debug("Resolving metric - " + metricKey.getAttribute());

		final QueryRequest queryRequest = new QueryRequest(adapterKindKey,
				resourceKindKey, metricKey);

		// resourceKindKey is not validated here; an unknown or null key surfaces in the delegated
		// call as "Resource kind not found".
		return resolve(queryRequest);
	}

	@Override
	public QueryResult resolve(final QueryRequest queryRequest) {
		Validate.notNull(queryRequest, "queryRequest");

		QueryResult rc = null;

		final String adapterKindKey = queryRequest.getAdapterKindKey();
		final DescribeCache describeCache = resolveDescribeCache(adapterKindKey);

		final String resourceKindKey = queryRequest.getResourceKindKey();
		// The lookup uses the combined root table, so the key may also be a struct kind datatype,
		// letting a query start from a struct kind.
		final KindCollections kindCollections = describeCache
				.getRootKindCollections().get(resourceKindKey);
		if (kindCollections == null) {
			throw new NotFoundException("Resource kind not found - "
					+ resourceKindKey);
		}

		// Path resolution starts from the root entry's datatype.
		rc = resolveQuery(queryRequest, kindCollections.getDatatype(),
				describeCache);

		return rc;
	}

	private DescribeCache resolveDescribeCache(final String adapterKindKey) {
		Validate.notEmpty(adapterKindKey, "adapterKindKey");

		DescribeCache describeCache = describeCacheCollection
				.get(adapterKindKey);

		// A missing cache is built. An existing one is rebuilt only when its age strictly exceeds
		// staleMs: with staleMs 60000, a cache aged 60001 ms is rebuilt and one aged 60000 ms is
		// reused.
		if (describeCache == null) {
			describeCache = refreshCache(adapterKindKey);
		} else if (staleMs > 0 && (System.currentTimeMillis() - describeCache.getCreatedTimeMs()) > staleMs) {
			describeCache = refreshCache(adapterKindKey);
		}

		// Null only when the fetch found no adapter kind. If that happens on a stale refresh, the
		// old entry stays in the map and is retried on the next call.
		if (describeCache == null) {
			throw new NotFoundException("Adapter kind not found - "
					+ adapterKindKey);
		}

		return describeCache;
	}

	private DescribeCache refreshCache(final String adapterKindKey) {
		Validate.notEmpty(adapterKindKey, "adapterKindKey");

		final AdapterKind adapterKind = adapterKindDescribeDataService.fetchWillNotModify(adapterKindKey);

		DescribeCache describeCache = null;
		// Only a found adapter kind is cached; a null fetch leaves any existing entry unchanged.
		if (adapterKind != null) {
			describeCache = new DescribeCache(adapterKind);
			describeCacheCollection.put(adapterKindKey, describeCache);
		}

		return describeCache;
	}

	/**
	 * Needs at least one path element. For a path [a, b, c] from root R, a is resolved among R and
	 * its derived types, giving a reference with declared datatype D1. Then b is resolved under
	 * D1's candidates, or a's explicit datatype if one was given, giving D2. Finally c is tried
	 * under D2's candidates, first as a property and then as a reference.
	 */
	private static QueryResult resolveQuery(final QueryRequest queryRequest,
			String datatype, final DescribeCache describeCache) {
		Validate.notNull(queryRequest, "queryRequest");
		Validate.notNull(queryRequest.getElemCollection(),
				"queryRequest.getElemCollection()");
		Validate.isTrue(!queryRequest.getElemCollection().isEmpty(),
				"!queryRequest.getElemCollection().isEmpty()");
		Validate.notEmpty(datatype, "datatype");
		Validate.notNull(describeCache, "describeCache");

		final List<QueryResult.Elem> elemCollectionRc = new ArrayList<QueryResult.Elem>();

		String datatypeCur = datatype;
		String datatypeExplicit = null;
		StructReferenceBase structReferenceCur = null;

		final List<QueryRequest.Elem> elemCollection = queryRequest
				.getElemCollection();
		// The subList drops the leaf; a one-element path skips this loop entirely.
		for (final QueryRequest.Elem queryRequestElem : elemCollection
				.subList(0, elemCollection.size() - 1)) {
			final Pair<String, StructReferenceBase> datatypePair = resolveStructRefReq(
					datatypeCur, datatypeExplicit, queryRequestElem.getName(),
					describeCache);
			// Emits the previous step's reference paired with the datatype the current child was
			// actually found on, which may be derived from that reference's declared datatype. On
			// the first step there is no previous reference, so nothing is emitted.
			addStructRefIfNec(structReferenceCur, datatypePair.getfirst(),
					elemCollectionRc);
			structReferenceCur = datatypePair.getsecond();
			// The next step searches from the reference's declared datatype, not from the derived
			// datatype that matched.
			datatypeCur = structReferenceCur.getDatatype();
			// An explicit datatype on this element narrows the next step's candidates to exactly
			// that datatype.
			datatypeExplicit = queryRequestElem.getDatatype();
		}

		final Pair<String, ConfigurationPropertyBase> configPair;
		ConfigurationPropertyBase configPropBase = null;

		final QueryRequest.Elem leaf = elemCollection.get(elemCollection.size() - 1);
		// The property is tried first, so a name that is both a property and a reference resolves
		// as the property.
		configPair = resolveConfigPropOpt(datatypeCur, datatypeExplicit, leaf.getName(), describeCache);
		if (configPair == null) {
			final Pair<String, StructReferenceBase> structPair = resolveStructRefOpt(datatypeCur, datatypeExplicit, leaf.getName(), describeCache);
			if (null == structPair) {
				throw new NotFoundException("Leaf not found - datatype: " + datatypeCur + ", childName: " + leaf.getName());
			}

			addStructRefIfNec(structReferenceCur, structPair.getfirst(), elemCollectionRc);
			// A leaf reference has no child to narrow its type, so it is emitted with its own
			// declared datatype.
			addStructRefIfNec(structPair.getsecond(), structPair.getsecond().getDatatype(), elemCollectionRc);
		} else {
			addStructRefIfNec(structReferenceCur, configPair.getfirst(), elemCollectionRc);
			configPropBase = configPair.getsecond();
		}

		// configPropBase stays null when the leaf is a struct reference.
		return new QueryResult(elemCollectionRc, configPropBase);
	}

	private static Pair<String, StructReferenceBase> resolveStructRefReq(
			final String datatype, final String datatypeExplicit,
			final String childName, final DescribeCache describeCache) {
		Validate.notEmpty(datatype, "datatype");
		Validate.notEmpty(childName, "childName");
		Validate.notNull(describeCache, "describeCache");

		final Pair<String, StructReferenceBase> rc = resolveStructRefOpt(datatype, datatypeExplicit, childName, describeCache);

		if (null == rc) {
			throw new NotFoundException("StructReference not found - datatype: " + datatype + ", childName: " + childName);
		}
		
		return rc;
	}

	private static Pair<String, StructReferenceBase> resolveStructRefOpt(
			final String datatype, final String datatypeExplicit,
			final String childName, final DescribeCache describeCache) {
		Validate.notEmpty(datatype, "datatype");
		Validate.notEmpty(childName, "childName");
		Validate.notNull(describeCache, "describeCache");

		final Collection<String> potentialDatatypeCollection = calcPotentialDatatypes(
				datatype, datatypeExplicit, describeCache.getDerivedDatatypeCollection());

		String resolvedDatatype = null;
		StructReferenceBase nextStructReference = null;
		StructReferenceBase structReference;
		// Every candidate is checked. A name found on two candidates fails Validate.isTrue with
		// IllegalArgumentException instead of picking one.
		for (final String potentialDatatype : potentialDatatypeCollection) {
			structReference = findStructRef(potentialDatatype, childName,
					describeCache.getRootKindCollections());
			if (structReference != null) {
				Validate.isTrue(resolvedDatatype == null,
						"Datatype already resolved - resolvedDatatype: "
								+ resolvedDatatype + ", childName: "
								+ childName + ", potentialDatatype: "
								+ potentialDatatype);

				resolvedDatatype = potentialDatatype;
				nextStructReference = structReference;
			}
		}

		// Null when no candidate holds the name; the required variant turns this into
		// NotFoundException.
		Pair<String, StructReferenceBase> rc = null;
		if (resolvedDatatype != null) {
			rc = new Pair<String, StructReferenceBase>();
			rc.setfirst(resolvedDatatype);
			rc.setsecond(nextStructReference);
		}

		return rc;
	}

	/**
	 * Mirrors resolveStructRefOpt for configuration properties, including the failure when two
	 * candidates match.
	 */
	private static Pair<String, ConfigurationPropertyBase> resolveConfigPropOpt(
			final String datatype, final String datatypeExplicit,
			final String childName, final DescribeCache describeCache) {
		Validate.notEmpty(datatype, "datatype");
		Validate.notEmpty(childName, "childName");
		Validate.notNull(describeCache, "describeCache");

		final Collection<String> potentialDatatypeCollection = calcPotentialDatatypes(
				datatype, datatypeExplicit, describeCache.getDerivedDatatypeCollection());

		String resolvedDatatype = null;
		ConfigurationPropertyBase nextConfigurationProperty = null;
		ConfigurationPropertyBase configurationProperty;
		for (final String potentialDatatype : potentialDatatypeCollection) {
			configurationProperty = findConfigProp(potentialDatatype, childName, describeCache.getRootKindCollections());
			if (configurationProperty != null) {
				Validate.isTrue(resolvedDatatype == null,
						"Datatype already resolved - resolvedDatatype: "
								+ resolvedDatatype + ", childName: "
								+ childName + ", potentialDatatype: "
								+ potentialDatatype);

				resolvedDatatype = potentialDatatype;
				nextConfigurationProperty = configurationProperty;
			}
		}

		Pair<String, ConfigurationPropertyBase> rc = null;
		if (resolvedDatatype != null) {
			rc = new Pair<String, ConfigurationPropertyBase>();
			rc.setfirst(resolvedDatatype);
			rc.setsecond(nextConfigurationProperty);
		}

		return rc;
	}

	/**
	 * Without an explicit datatype, the list holds every transitive derivative depth-first, then
	 * the datatype itself last. With {X: {A, C}, A: {B}} and datatype X the result is A, B, C, X,
	 * though sibling order follows HashSet iteration. An explicit datatype replaces the list and
	 * is not checked to be a derivative.
	 */
	private static Collection<String> calcPotentialDatatypes(
			final String datatype, final String datatypeExplicit,
			final Map<String, Set<String>> derivedDatatypeCollection) {
		Validate.notEmpty(datatype, "datatype");
		Validate.notNull(derivedDatatypeCollection,
				"derivedDatatypeCollection");

		final List<String> potentialDatatypeCollection = new ArrayList<String>();

		if (datatypeExplicit == null) {
			final Set<String> fndDatatypeCollection = new HashSet<String>();
			calcPotentialDatatypesRecurs(datatype, derivedDatatypeCollection,
					fndDatatypeCollection, potentialDatatypeCollection);
			potentialDatatypeCollection.add(datatype);
		} else {
			potentialDatatypeCollection.add(datatypeExplicit);
		}

		return potentialDatatypeCollection;
	}

	private static void calcPotentialDatatypesRecurs(final String datatype,
			final Map<String, Set<String>> derivedDatatypeCollection,
			final Collection<String> fndDatatypeCollection,
			final Collection<String> potentialDatatypeCollection) {
		Validate.notNull(datatype, "datatype");
		Validate.notNull(derivedDatatypeCollection,
				"derivedDatatypeCollection");
		Validate.notNull(fndDatatypeCollection, "fndDatatypeCollection");
		Validate.notNull(potentialDatatypeCollection,
				"potentialDatatypeCollection");

		// The found set stops cycles in base references from recursing forever. A datatype
		// reachable along two paths is listed only once.
		if (!fndDatatypeCollection.contains(datatype)
				&& derivedDatatypeCollection.containsKey(datatype)) {
			fndDatatypeCollection.add(datatype);

			for (final String derivedDatatype : derivedDatatypeCollection
					.get(datatype)) {
				if (!potentialDatatypeCollection.contains(derivedDatatype)) {
					potentialDatatypeCollection.add(derivedDatatype);
				}

				calcPotentialDatatypesRecurs(derivedDatatype,
						derivedDatatypeCollection, fndDatatypeCollection,
						potentialDatatypeCollection);
			}
		}
	}

	private static StructReferenceBase findStructRef(final String datatype,
			final String name,
			final Map<String, KindCollections> rootKindCollections) {
		Validate.notEmpty(datatype, "datatype");
		Validate.notNull(name, "name");
		// Validate.notEmpty also rejects an empty map, so an adapter kind with no kinds fails here
		// with IllegalArgumentException.
		Validate.notEmpty(rootKindCollections, "rootKindCollections");

		// Every candidate must be a known kind. An explicit datatype with no table aborts the
		// whole resolution instead of being skipped.
		final KindCollections kindCollections = rootKindCollections.get(datatype);
		if (null == kindCollections) {
			throw new NotFoundException("Datatype not found - datatype: "
					+ datatype);
		}
		
		return kindCollections.getStructReferenceCollection().get(name);
	}

	private static ConfigurationPropertyBase findConfigProp(final String datatype,
			final String name,
			final Map<String, KindCollections> rootKindCollections) {
		Validate.notEmpty(datatype, "datatype");
		Validate.notNull(name, "name");
		Validate.notEmpty(rootKindCollections, "rootKindCollections");

		final KindCollections kindCollections = rootKindCollections
				.get(datatype);
		if (null == kindCollections) {
			throw new NotFoundException("Datatype not found - datatype: "
					+ datatype);
		}

		return kindCollections.getConfigurationPropertyCollection().get(name);
	}

	/**
	 * A null reference is skipped, which covers the first path step, where no earlier reference
	 * exists.
	 */
	private static void addStructRefIfNec(
			final StructReferenceBase structReference,
			final String resolvedDatatype,
			final List<QueryResult.Elem> elemCollectionRc) {
		if (structReference != null) {
			final QueryResult.Elem queryResultElem = new QueryResult.Elem(
					resolvedDatatype, structReference);
			elemCollectionRc.add(queryResultElem);
		}
	}
}
