/*
 * Describes a resource reference with a string key, an integer name key and required, collection
 * and deprecated flags, mapped by XStream under the MethodResourceReferenceDescribe element.
 * Equals and hashCode use only the key, so the flags never affect identity. MethodResult includes
 * this object in its own equality, so there it is matched by key alone.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias( "MethodResourceReferenceDescribe" )
public class MethodResourceReference implements Serializable {

	private static final long serialVersionUID = 7411957023406746482L;

	/**
	 * Only field read by equals and hashCode; altering it while the object is held in a hash-based
	 * collection strands it under its old hash.
	 */
	@XStreamAlias("Key")
	private String key;

	@XStreamAlias("NameKey")
	private Integer nameKey;

	@XStreamAlias("IsRequired")
	private Boolean isRequired;

	@XStreamAlias("IsCollection")
	private Boolean isCollection;

	@XStreamAlias("IsDeprecated")
	private Boolean isDeprecated;

	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	public Boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	public Boolean getIsCollection() {
		return isCollection;
	}

	public void setIsCollection(Boolean isCollection) {
		this.isCollection = isCollection;
	}

	public Boolean getIsDeprecated() {
		return isDeprecated;
	}

	public void setIsDeprecated(Boolean isDeprecated) {
		this.isDeprecated = isDeprecated;
	}

	

	public boolean equals(Object obj) {
		if (!(obj instanceof MethodResourceReference)){
			return false;
		}
		if (this == obj){
			return true;
		}

		MethodResourceReference rhs =(MethodResourceReference) obj;
		
		// Null-safe key comparison: two references with null keys are equal, and one null key
		// against a non-null key is not.
		return new EqualsBuilder().
				append(this.key, rhs.key).
				isEquals();
	}
	
	
	public int hashCode(){
		// Hashes the key alone with odd seeds 163 and 263; a null key gives 163 * 263 = 42869.
		return new HashCodeBuilder(163,263).
				append(this.key).
				toHashCode();

	}
	
	
	public String toString(){
		return	"MethodResourceReference [" + 
				"key=" + key + 
				", nameKey=" + nameKey +
				", isRequired="	+ isRequired	+
				", isCollection=" + isCollection +
				", isDeprecated=" + isDeprecated +
				"]";
	}
	
	
}
