/*
 * Holds a favorite group's string key and integer name key, which XStream writes as Key and
 * NameKey; in this code the constructor is the only place that sets them.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A favorite group of an adapter kind: its key and the name key of its label.
 */
@XStreamAlias("FavoriteGroupDescribe")
public class FavoriteGroupDesc implements Serializable {

	private static final long serialVersionUID = -1792040384751316237L;

	@XStreamAlias("Key")
	private String key;

	@XStreamAlias("NameKey")
	private Integer nameKey;

	public FavoriteGroupDesc(String key, Integer nameKey) {
		this.key = key;
		this.nameKey = nameKey;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FavoriteGroupDesc)) {
			return false;
		}
		FavoriteGroupDesc rhs = (FavoriteGroupDesc) obj;
		// Key and name key together decide equality, and hashCode mixes the same two fields in the
		// same order, so equal groups hash alike.
		return new EqualsBuilder().append(key, rhs.key).append(nameKey, rhs.nameKey).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(key).append(nameKey).toHashCode();
	}
}
