/*
 * Pairs a numeric attribute key id with its string value for XStream persistence. Both fields are
 * written as XML attributes of the AttributeKey element rather than as child elements.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("AttributeKey")
public class AttributeKey {
    /**
     * Package-private, so classes in this package can read it without the getter.
     */
    @XStreamAsAttribute
    @XStreamAlias("AttributeKeyId")
    int    attributeKeyId;

    @XStreamAsAttribute
    @XStreamAlias("AttributeKeyValue")
    String attributeKeyValue;

    public AttributeKey(int attributeKeyId, String attributeKeyValue) {
        this.attributeKeyId = attributeKeyId;
        this.attributeKeyValue = attributeKeyValue;
    }

    /**
     * attributeKeyId stays 0 and attributeKeyValue null until set.
     */
    public AttributeKey() {

    }

    public int getAttributeKeyId() {
        return attributeKeyId;
    }

    public void setAttributeKeyId(int attributeKeyId) {
        this.attributeKeyId = attributeKeyId;
    }

    public String getAttributeKeyValue() {
        return attributeKeyValue;
    }

    public void setAttributeKeyValue(String attributeKeyValue) {
        this.attributeKeyValue = attributeKeyValue;
    }

}
