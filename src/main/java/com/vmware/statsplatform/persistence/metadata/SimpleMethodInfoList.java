package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@docRoot}Describing a list-valued simple method info. Example format is
 * given below 
 </code>
 * <pre>
 *      "SimpleMethodInfoInstance": {
 *       "DataType": "STRING",
 *       "EnumValue": [],
 *       "Metadata": []
 *     }
 * </code>
 * 
 */
@XStreamAlias("SimpleMethodInfoListDescribe")
public class SimpleMethodInfoList extends SimpleMethodInfoBase implements Serializable 
{

	private static final long serialVersionUID = 8049315388374895038L;

	/**
	 * Only the hash is overridden. Equality comes from the base class, which compares the exact
	 * class and the base fields, so equal objects still hash alike.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(181, 281).appendSuper(super.hashCode()).toHashCode();
	}
	
	@Override
	public String toString() {
		// Goes through the getters because the base fields are private.
		return "SimpleMethodInfoList [getDataType()=" + getDataType() + ", getEnumCollection()=" + getEnumCollection()
				+ ", getMetadataCollection()=" + getMetadataCollection() + "]";
	}

}
