package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
* {@docRoot}Describing Struct reference of a struct kind. Example format is given below
<code>
 * <pre>
       {
         "BaseReference": {
            "IsRequired": true
          },
          "CapacityParameterMultiplier": 512.0,
          "Key": "capacity",
          "NameKey": 634126,
          "StructKind": "StorageCapacity"
        }
     }
     ...
     </code>
*
*/
@XStreamAlias("StructReferenceDescribe")
public class StructReference  extends StructReferenceBase implements Serializable 
{

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 863364800967919480L;
		
	@Override
	public int hashCode() {
		
		// This class adds no fields of its own, so the hash depends only on the superclass hash.
		return new HashCodeBuilder(715, 739)
            .appendSuper(super.hashCode())
            .toHashCode();
    }

	@Override
	public String toString() {
		// Appends a marker to the superclass text so the subclass can be told apart in logs.
		return super.toString() + " StructReference []";
	}   
}
