package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@docRoot}Describing Resource reference of a resource kind. Example format is
 * given below 
 </code>
 * <pre>
       {
         "Key": "dg",
         "NameKey": 265850,
         "IsRequired": true,
         "IsCollection": false,
         "IsDeprecated": false,
         "IsVolatile": false
       },
       ...
       }
 * </code>
 * 
 */
@XStreamAlias("ResourceReferenceDescribe" )
public class ResourceReference implements Serializable 
{
	/**
	 * Serial version ID.
	 */
    private static final long serialVersionUID = 801649294811535137L;

    /**
     * See class details.
     */
	@XStreamAlias("Key" )      
    private String key;
    
	/**
	 * See the class details.
	 */
	@XStreamAlias("NameKey" )      
    private Integer nameKey;
    
	/**
	 * See the class details.
	 */
	@XStreamAlias("IsRequired" )      
    private Boolean isRequired;
    
	/**
	 * See the class details.
	 */
	@XStreamAlias("IsCollection" )      
    private Boolean isCollection;
    
	/**
	 * See the class details.
	 */
	@XStreamAlias("IsDeprecated" )      
    private Boolean isDeprecated;
    
	/**
	 * See the class details.
	 */
	@XStreamAlias("IsVolatile" )      
    private Boolean isVolatile;
    
    /**
     * Default constructor.
     */
    public ResourceReference() {
    	
    	super();
    }
    
	/**
	 * returns key.
	 * 
	 * @return String
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the nameKey
	 */
	public Integer getNameKey() {
		return nameKey;
	}

	/**
	 * @param nameKey
	 *            the nameKey to set
	 */
	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	/**
	 * @return the isRequired
	 */
	public Boolean getIsRequired() {
		return isRequired;
	}

	/**
	 * @param isRequired
	 *            the isRequired to set
	 */
	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	/**
	 * @return the isCollection
	 */
	public Boolean getIsCollection() {
		return isCollection;
	}

	/**
	 * @param isCollection
	 *            the isCollection to set
	 */
	public void setIsCollection(Boolean isCollection) {
		this.isCollection = isCollection;
	}

	/**
	 * @return the isDeprecated
	 */
	public Boolean getIsDeprecated() {
		return isDeprecated;
	}

	/**
	 * @param isDeprecated
	 *            the isDeprecated to set
	 */
	public void setIsDeprecated(Boolean isDeprecated) {
		this.isDeprecated = isDeprecated;
	}

	/**
	 * @return the isVolatile
	 */
	public Boolean getIsVolatile() {
		return isVolatile;
	}

	/**
	 * @param isVolatile
	 *            the isVolatile to set
	 */
	public void setIsVolatile(Boolean isVolatile) {
		this.isVolatile = isVolatile;
	}

	/**
	 * Returns true if both the objects are same.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean equals(Object obj) {
		 // Uses an exact class check, so a subclass instance never equals a ResourceReference, and
		 // null gives false.
		 if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        if (obj == this)
        {
            return true;
        }

        ResourceReference rhs=(ResourceReference) obj;
        // All six fields must match. A null field equals only another null.
        return new EqualsBuilder().
            append(this.key, rhs.key).
            append(this.nameKey, rhs.nameKey).
            append(this.isRequired, rhs.isRequired).
            append(this.isCollection, rhs.isCollection).
            append(this.isDeprecated, rhs.isDeprecated).
            append(this.isVolatile, rhs.isVolatile).
            isEquals();

	}

	/**
	 * Returns hascode of this instance.
	 * 
	 * @return int
	 */
	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal references hash alike. Keep
		// both lists in step when adding a field.
		return new HashCodeBuilder(855, 819)
			.append(this.key)
            .append(this.nameKey)
            .append(this.isRequired)
            .append(this.isCollection)
            .append(this.isDeprecated)
            .append(this.isVolatile)
            .toHashCode();
	}

	/**
	 * Returns String rep of this class entity.
	 * 
	 * @return String
	 */
	@Override
	public String toString() {

		// Prints every field, including nulls, as "null".
		return "ResourceReference [ key=" + key + " nameKey=" + nameKey + " isRequired=" + isRequired
				+ " isCollection=" + isCollection + " isDeprecated=" + isDeprecated + " isVolatile=" + isVolatile + "]";
	}
}
