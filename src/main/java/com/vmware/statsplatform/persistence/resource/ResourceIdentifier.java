/*
 * Holds one name/value identifier of a resource, with a flag marking whether it is part of the
 * resource's uniqueness, and is serialized by XStream under the aliases shown. Ordering and
 * equality ignore letter case in name and value. hashCode upper-cases both, so identifiers that
 * differ only in case hash alike.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.vmware.statsplatform.persistence.XDBSearchableStringConverter;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("ResourceIdentifier")
public class ResourceIdentifier implements Serializable, Comparable<ResourceIdentifier>
{
	static final long serialVersionUID = 5930645210117805974L;
	/**
	 * XStream passes name and value through XDBSearchableStringConverter when it writes or reads
	 * them.
	 */
	@XStreamAlias("ResourceIdentifierName")
	@XStreamConverter(XDBSearchableStringConverter.class)
	private String name;
	
	@XStreamAlias("ResourceIdentifierValue")
	@XStreamConverter(XDBSearchableStringConverter.class)
	private String value;
        @XStreamAlias("PartOfUniqueness")
        boolean partOfUniqueness;

        /**
         * These strings match the Java names of the name and value fields.
         */
        public static final String IDENT_NAME_FIELD_NAME = "name";
        public static final String IDENT_VALUE_FIELD_NAME = "value";

    public ResourceIdentifier(String name, String value, boolean partOfUniqueness){
        this.name=name;
        this.value=value;
        this.partOfUniqueness = partOfUniqueness;
    }

    /**
     * Copies all three fields; a null source throws RuntimeException instead of producing an empty
     * identifier.
     */
    public ResourceIdentifier(ResourceIdentifier targetInstance){
          // Copy the reference from the targetInstance.
          if(targetInstance == null)
        	  throw new RuntimeException ("attempt to copy null object CachedResourceData");

          this.name = targetInstance.name;
          this.value = targetInstance.value;
          this.partOfUniqueness = targetInstance.partOfUniqueness;
    }

	public ResourceIdentifier(){}
	
	/**
	 * gets the name of the properties.
	 * 
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * sets the name of the properties
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * gets the value of the identifier (multiple identifiers with same name are possible)
     * 
     * @return the value
     */
    public String getValue() {
        return value;
    }
    
    /**
     * sets the value of the identifier (multiple identifiers with same name are possible)
     * 
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    @Override
    public int compareTo(ResourceIdentifier other)
    {
    	// Orders by name, then value, both case-insensitively with null before non-null, then by
    	// partOfUniqueness with false before true. Example: ("Host","a",true) against
    	// ("host","A",false) gives 0 for name and value, then 1 - 0 = 1.
    	int result = 0;
        
        // Handle null references
        if (other == null) {
            result = 1;
        }
        else if (name != other.name) {
            if (name == null) {
                result = -1;
            }
            else if (other.name == null) {
                result = 1;
            }
            else {
                result = name.compareToIgnoreCase(other.name);
            }
        }
        
        if (result == 0) {
            if (value != other.value) {
                if (value == null) {
                    result = -1;
                }
                else if (other.value == null) {
                    result = 1;
                }
                else {
                    result = value.compareToIgnoreCase(other.value);
                }
            }
        }
        // Reached only with a non-null other, since a null other has already set result to 1.
        if(result == 0) {
            int thisVal = partOfUniqueness ? 1 : 0;
            int thatVal = other.partOfUniqueness ? 1 : 0;
            result = thisVal - thatVal;
        }
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) 
        	return true;
        if ( obj instanceof ResourceIdentifier) {
            // Equality is compareTo returning 0, so it ignores case but includes partOfUniqueness.
            return ( (compareTo((ResourceIdentifier)obj) == 0) );
        }
        return false;
    }

    @Override
    public int hashCode() {
        // partOfUniqueness is left out, so identifiers differing only in that flag are unequal but
        // share a hash, which the equals/hashCode contract allows; Locale.ROOT keeps upper-casing
        // independent of the default locale.
        return new HashCodeBuilder(19, 41).
            append(name != null ? name.toUpperCase(Locale.ROOT) : null).
            append(value != null ? value.toUpperCase(Locale.ROOT) : null).
            toHashCode();
    }

        public boolean isPartOfUniqueness() {
            return partOfUniqueness;
        }

        public void setPartOfUniqueness(boolean partOfUniqueness) {
            this.partOfUniqueness = partOfUniqueness;
        }
}
