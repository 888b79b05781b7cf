/*
 * Holds the result of a query as either a list of elements or a single configuration property, and
 * either one may be null. Each element pairs a resolved datatype string with a struct reference.
 * The element list is handed out only through a read-only view.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.ConfigurationPropertyBase;
import com.vmware.statsplatform.persistence.metadata.StructReferenceBase;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

public class QueryResult {

   private final List<Elem> elemCollection;

	/**
	 * if the first elem is found to be a leaf, then the second will be
	 * null, vice-versa.
	 */
	private final ConfigurationPropertyBase configurationPropertyBase;

	/**
	 * The constructor rejects an empty or null datatype and a null struct reference: commons-lang
	 * Validate throws IllegalArgumentException, so no Elem exists with either value missing.
	 */
	public static class Elem {

		private final String resolvedDatatype;

		private final StructReferenceBase structReferenceBase;

		public Elem(String resolvedDatatype, StructReferenceBase structReferenceBase) {
      Validate.notEmpty(resolvedDatatype, "resolvedDatatype");
      Validate.notNull(structReferenceBase, "structReferenceBase");
			this.resolvedDatatype = resolvedDatatype;
			this.structReferenceBase = structReferenceBase;
		}

		public String getResolvedDatatype() {
			return resolvedDatatype;
		}

		public StructReferenceBase getStructReferenceBase() {
			return structReferenceBase;
		}
	}

	public QueryResult(List<Elem> elemCollection, ConfigurationPropertyBase configurationPropertyBase) {
    Validate.notNull(elemCollection != null || configurationPropertyBase != null, "Query elem and leaf cannot both be null");
		this.elemCollection = elemCollection;
	  this.configurationPropertyBase = configurationPropertyBase;
	}

	public List<Elem> getElemCollection() {
    // Wraps the stored list on each call, so callers cannot modify it, but later changes to the
    // list given to the constructor still show through. A null list stays null and is not turned
    // into an empty list.
    return elemCollection == null ? null : Collections.unmodifiableList(elemCollection);
	}

	public ConfigurationPropertyBase getConfigurationPropertyBase() {
		return configurationPropertyBase;
	}
}
