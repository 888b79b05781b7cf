/*
 * Holds a numeric key with short and long description text, read and written by XStream under the
 * element names Key, ShortDescription and LongDescription, and compares instances by key alone.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

public class LocalizedName implements Serializable {

	private static final long serialVersionUID = 1139885868952098285L;
	@XStreamAlias("ShortDescription")
	private String shortDescription = null;
	@XStreamAlias("LongDescription")
	private String longDescription = null;
	@XStreamAlias("Key")
	private Integer key = null;
	
	
	public LocalizedName(){

	}
	
	public LocalizedName(String shortDescription, String longDescription, Integer key) {
		
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
		this.key = key;
	}
	
	
	public Integer getKey() {
		return key;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	
	public void setShortDescription(String shortDescription){
	    this.shortDescription = shortDescription;
	}

	public void setLongDescription(String longDescription){
	    this.longDescription = longDescription;
	}
	
	public void setKey(Integer key){
	    this.key = key;
	}
	
	public boolean equals(Object obj) {
		boolean result = this == obj;
		if( !result ) {
			if( obj instanceof LocalizedName ) {
				final LocalizedName other = (LocalizedName)obj;
				// Equality rests on the key only, so descriptions are ignored; when this key is
				// null the result stays false, so a keyless instance equals nothing but itself.
				result = (this.key != null && this.key.equals(other.key));
			}
		}
		return result;
	}
	
	public int hashCode() {
		// Falls back to the identity hash when the key is null, which keeps hashing in line with
		// equals treating a keyless instance as equal only to itself.
		return key != null ? key.hashCode() : System.identityHashCode(this);
	}
	
	public String toString() {
		return "LocalizedName{" +
				"key = " + key +
				", shortDescription = " + shortDescription +
				", longDescription = " + longDescription +
				"}";
	}
}
