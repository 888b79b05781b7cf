package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.statsplatform.persistence.XDBSearchableStringConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Identity rule: adapter kind and resource kind always match ignoring case. Resource name decides
 * only when neither key has identifying identifiers; otherwise the identifying identifiers must
 * match as sets. hashCode follows the same rule.
 */
@XStreamAlias("ResourceKey")
public class ResourceKey implements Serializable {

	/**
	 * Changing this value stops earlier Java-serialized instances from deserializing.
	 */
	static final long serialVersionUID = 2439051794098434L;
	@XStreamAlias("ResourceKind")
	@XStreamConverter(XDBSearchableStringConverter.class)
	private String resourceKind;

	@XStreamAlias("AdapterKind")
	@XStreamConverter(XDBSearchableStringConverter.class)
	private String adapterKind;

	@XStreamAlias("ResourceName")
	@XStreamConverter(XDBSearchableStringConverter.class)
	private String resourceName;

	/**
	 * Each identifier is written as a repeated ResourceIdentifier element with no wrapping
	 * element.
	 */
	@XStreamImplicit(itemFieldName = "ResourceIdentifier")
	private List<ResourceIdentifier> resourceIds;


	/**
	 * These match the Java field names, not the XML aliases.
	 */
	public static final String RESOURCE_KIND_FIELD_NAME = "resourceKind";

	public static final String ADAPTER_KIND_FIELD_NAME = "adapterKind";

	public static final String RESOURCE_NAME_FIELD_NAME = "resourceName";

	/**
	 * Constructor initializing  a new object that is referring to a single resource.
	 *
	 * @param adapterKind
	 * @param resourceKind
	 * @param resourceName
	 */
	public ResourceKey(String adapterKind, String resourceKind, String resourceName) {
		this.adapterKind = adapterKind;
		this.resourceKind = resourceKind;
		this.resourceName = resourceName;
	}

	/**
	 * Makes a deep copy of an exiting object.
	 *
	 * @param targetInstance - object instance to be copied.
	 */
	public ResourceKey(ResourceKey targetInstance) {
		// A null source throws. A null identifier list stays null in the copy. Otherwise each
		// identifier is copied, so the two lists can be changed independently.
		if (targetInstance != null) {
			adapterKind = targetInstance.adapterKind;
			resourceKind = targetInstance.resourceKind;
			resourceName = targetInstance.resourceName;

			if (targetInstance.resourceIds != null) {
				resourceIds = new ArrayList<ResourceIdentifier>(targetInstance.resourceIds.size());

				for (ResourceIdentifier resourceIdent : targetInstance.resourceIds) {
					ResourceIdentifier resourceIdentCopy = new ResourceIdentifier(resourceIdent);

					resourceIds.add(resourceIdentCopy);
				}
			}

		} else {
			throw new RuntimeException("attempt to copy null object CachedResourceData");
		}
	}

	public ResourceKey() {
	}

	/**
	 * @return the resourceKind
	 */
	public String getResourceKind() {
		return resourceKind;
	}

	/**
	 * @param resourceKind the resourceKind to set
	 */
	public void setResourceKind(String resourceKind) {
		this.resourceKind = resourceKind;
	}

	/**
	 * @return the adapterKind
	 */
	public String getAdapterKind() {
		return adapterKind;
	}

	/**
	 * @param adapterKind the adapterKind to set
	 */
	public void setAdapterKind(String adapterKind) {
		this.adapterKind = adapterKind;
	}

	/**
	 * @return the resourceName
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * @param resourceName the resourceName to set
	 */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * @return the resourceIds
	 */
	public List<ResourceIdentifier> getResourceIds() {
		return resourceIds;
	}

	/**
	 * @param resourceIds the resourceIds to set
	 */
	public void setResourceIds(List<ResourceIdentifier> resourceIds) {
		this.resourceIds = resourceIds;
	}

	/**
	 * Counts only identifiers marked as part of uniqueness. Returns 0 for a null or empty list.
	 */
	public int getUniquenessIdentifierCount() {
		int count = 0;

		if (this.resourceIds != null && this.resourceIds.size() > 0) {
			for (ResourceIdentifier id : this.resourceIds) {
				if (id.isPartOfUniqueness()) {
					count++;
				}
			}
		}

		return count;
	}

	public List<ResourceIdentifier> getIdentifyingIdentifiers() {
		return getIdentifiers(true);
	}

	public List<ResourceIdentifier> getNonIdentifyingIdentifiers() {
		return getIdentifiers(false);
	}

	/**
	 * Returns identifying or non-identifying identifiers based on the argument
	 *
	 * @param isIdentifying
	 * @return
	 */
	private List<ResourceIdentifier> getIdentifiers(boolean isIdentifying) {
		// When there are no identifiers, this returns the shared immutable empty list, so callers
		// must not add to it.
		List<ResourceIdentifier> retVal = Collections.emptyList();

		if (this.resourceIds != null && this.resourceIds.size() > 0) {
			retVal = new ArrayList<ResourceIdentifier>();

			for (ResourceIdentifier id : this.resourceIds) {
				if (id.isPartOfUniqueness() == isIdentifying) {
					retVal.add(id);
				}
			}

			// Sorting fixes the order in which hashCode appends identifiers. Two keys holding the
			// same identifiers in different stored order therefore hash alike.
			Collections.sort(retVal);
		}

		return retVal;
	}

	/**
	 * Retrieves the ResourceIdentifier entry that corresponds to the specified name attribute. The search is case insensitive.<br>
	 * In case there is no resource identifier with the requested name <b>null</b> value is returned.
	 *
	 * @param name - resource identifier's name to be used to search the collection.
	 * @return ResourceIdentifier object or <b>null</b> reference (if name does not match any of the collection objects).
	 */
	public ResourceIdentifier getIdentifierByName(String name) {

		if (this.resourceIds == null) {
			return null;
		}

		for (ResourceIdentifier id : this.resourceIds) {
			// The first case-insensitive match wins. A null name matches nothing. An identifier
			// with a null name throws here.
			if (id.getName().equalsIgnoreCase(name)) {
				return id;
			}
		}

		return null;
	}

	/**
	 * Returns true if resource names are the same
	 *
	 * @param other
	 * @return
	 */
	public boolean isSameResourceName(ResourceKey other) {
		// Unlike equals, this comparison is case-sensitive. Two null names count as the same, and
		// a null other throws.
		if (this.resourceName == null || other.resourceName == null) {
			return (this.resourceName == null && other.resourceName == null);
		} else {
			return this.resourceName.equals(other.resourceName);
		}
	}


	/**
	 * Indicates whether some other object is "equal to" this one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ResourceKey)) {
			return false;
		}

		ResourceKey oth = (ResourceKey) obj;

		boolean result = true;

		// A null on both sides counts as a match; a null on one side only does not.
		if (this.adapterKind != null && oth.adapterKind != null) {
			result = (this.adapterKind.equalsIgnoreCase(oth.adapterKind));
		} else if ((this.adapterKind == null && oth.adapterKind != null) || (this.adapterKind != null && oth.adapterKind == null)) {
			result = false;
		}

		if (result) {
			if (this.resourceKind != null && oth.resourceKind != null) {
				result = (this.resourceKind.equalsIgnoreCase(oth.resourceKind));
			} else if ((this.resourceKind == null && oth.resourceKind != null) || (this.resourceKind != null && oth.resourceKind == null)) {
				result = false;
			}
		}

		if (result) {

			// The name is used only when both keys lack identifying identifiers. If one side has
			// some, the identifier comparison below decides. That side's set is not contained in
			// the other's empty list, so the result is false.
			if (getUniquenessIdentifierCount() == 0 && oth.getUniquenessIdentifierCount() == 0) {
				if (this.resourceName != null && oth.resourceName != null) {
					result = (this.resourceName.equalsIgnoreCase(oth.resourceName));
				} else if ((this.resourceName == null && oth.resourceName != null) || (this.resourceName != null && oth.resourceName == null)) {
					result = false;
				}

			} else if (this.resourceIds != null && oth.resourceIds != null) {

				List<ResourceIdentifier> thisIdentifiers = getIdentifyingIdentifiers();
				List<ResourceIdentifier> otherIdentifiers = oth.getIdentifyingIdentifiers();

				if ((thisIdentifiers == null && otherIdentifiers != null) || (otherIdentifiers == null && thisIdentifiers != null)) {
					return false;
				}

				// The two-way containsAll is a set comparison. It ignores order and duplicates and
				// relies on ResourceIdentifier.equals.
				if (thisIdentifiers != null && otherIdentifiers != null && (!thisIdentifiers.containsAll(otherIdentifiers) || !otherIdentifiers.containsAll(thisIdentifiers))) {
					return false;
				}

			} else if ((this.resourceIds == null && oth.resourceIds != null) || (this.resourceIds != null && oth.resourceIds == null)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns a hash code value for the object. This method is supported for the benefit of hashtables such as those provided by HashMap
	 */
	@Override
	public int hashCode() {

		// Strings are upper-cased so keys that equal ignoring case also hash alike; "Host" and
		// "HOST" both contribute "HOST".
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.
		append((this.adapterKind != null ? this.adapterKind.toUpperCase(Locale.ROOT) : null)).
		append((this.resourceKind != null ? this.resourceKind.toUpperCase(Locale.ROOT) : null));

		if (getUniquenessIdentifierCount() == 0) {
			hashCodeBuilder.append((this.resourceName != null ? this.resourceName.toUpperCase(Locale.ROOT) : null));
		} else {
			// This list is sorted, so the append order does not depend on how identifiers were
			// stored.
			List<ResourceIdentifier> uniqueIds = getIdentifyingIdentifiers();

			for (ResourceIdentifier id : uniqueIds) {
				hashCodeBuilder.append(id.hashCode());
			}
		}

		return hashCodeBuilder.toHashCode();
	}


	/**
	 * Returns a string containing information about the object in turn containing names
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);

		sb.append("{resName=").append(this.resourceName)
		.append(", resKind=").append(this.resourceKind)
		.append(", adKind=").append(this.adapterKind);

		// All identifiers are listed in stored order, both identifying and informational ones.
		if (this.resourceIds != null && this.resourceIds.size() > 0) {
			sb.append(", ids={");

			boolean addComma = false;
			for (ResourceIdentifier resIden : this.resourceIds) {
				if (addComma) {
					sb.append(", ");
				}

				sb.append(resIden.getName())
				.append("=")
				.append(resIden.getValue())
				.append(resIden.isPartOfUniqueness() ? " - identifying" : " - informational");

				addComma = true;
			}

			sb.append("}");
		}

		sb.append("}");

		return sb.toString();
	}

}
