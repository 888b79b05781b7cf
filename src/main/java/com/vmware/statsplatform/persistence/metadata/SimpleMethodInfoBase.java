package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@docRoot}Describing common properties of a simple method info. Example format is
 * given below 
 </code>
 * <pre>
 *       "SimpleMethodInfoBase": {
        "DataType": "STRING",
        "EnumValue": [{
            "Key": "CREATE",
            "Label": "Create"
        }, {
            "Key": "UPDATE",
            "Label": "Update"
        }, {
            "Key": "DELETE",
            "Label": "Delete"
        }, {
            "Key": "UNKNOWN",
            "Label": "Unknown"
        }],
 * </code>
 *Internal representation of SimpleMethodInfoBase JSONObject.
 * 
 */
public class SimpleMethodInfoBase implements Serializable 
{

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1494212338285118776L;
	
    @XStreamAlias("DataType")    
    private String dataType;
    
    /**
     * Each EnumValue element becomes one list item, with no wrapping element around the list.
     */
    @XStreamImplicit(itemFieldName="EnumValue")        
    private List<EnumValue> enumCollection;

    /**
     * Each Metadata element becomes one list item, with no wrapping element around the list.
     */
    @XStreamImplicit(itemFieldName="Metadata")        
    private List<ActionKindMetadata> metadataCollection;


	/**
	 * @return the dataType
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(final String dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the enumCollection
	 */
	public List<EnumValue> getEnumCollection() {
		return enumCollection;
	}

	/**
	 * @param enumCollection the enumCollection to set
	 */
	public void setEnumCollection(final List<EnumValue> enumCollection) {
		this.enumCollection = enumCollection;
	}

	/**
	 * @return the metadataCollection
	 */
	public List<ActionKindMetadata> getMetadataCollection() {
		return metadataCollection;
	}

	/**
	 * @param metadataCollection the metadataCollection to set
	 */
	public void setMetadataCollection(final List<ActionKindMetadata> metadataCollection) {
		this.metadataCollection = metadataCollection;
	}
	
	@Override
    public boolean equals(final Object obj) {
        // Uses an exact class check, so a base instance never equals a subclass instance.
        // Subclasses that call super.equals inherit this rule.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        final SimpleMethodInfoBase rhs = (SimpleMethodInfoBase) obj;
        // The lists are compared with List.equals, so order matters. A null list does not equal an
        // empty one.
        return new EqualsBuilder()
        	.append(this.getDataType(), rhs.getDataType())
        	.append(this.getEnumCollection(), rhs.getEnumCollection())
        	.append(this.getMetadataCollection(), rhs.getMetadataCollection())
        	.isEquals();
    }
    
	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares. Keep both in step.
		return new HashCodeBuilder(179, 279)
        	.append(this.getDataType())
        	.append(this.getEnumCollection())
        	.append(this.getMetadataCollection())
        	.toHashCode();
	}
	
	@Override
	public String toString() {
		return "SimpleMethodInfoBase [dataType=" + dataType + ", enumCollection=" + enumCollection + ", metadataCollection=" + metadataCollection + "]";
	}
}
