/*
 * Specializes the map context for values that are collections. Each value becomes a Value element
 * with one child per item, named one_Value by default, and the value XPath is extended to select
 * those single items instead of the Value container.
 */
package com.vmware.statsplatform.persistence.querysupport;

import java.util.Collection;

import org.w3c.dom.Element;

public class XValCollectionMapContext<K, VListEntryType, T extends Collection<VListEntryType>>
extends XMapContext<K, T>
{

    public final String oneValueNodeName;

    public XValCollectionMapContext(String varName) {
        this(varName, null, null, null, null);
    }
    
    public XValCollectionMapContext(String varName, String entryNodeName, String keyNodeName, String valueNodeName, String oneValueNodeName) {
        super(varName, entryNodeName, keyNodeName, valueNodeName);
        // The default is derived from the value node name after defaults have been applied, so
        // "Value" gives "one_Value" and a custom "V" gives "one_V".
        this.oneValueNodeName = (oneValueNodeName != null) ? oneValueNodeName : "one_" + this.valueNodeName; 
    }

    /**
     * Items are rendered in the collection's iteration order, and an empty collection gives an
     * empty Value element. An item whose toString() is empty makes NodeValue throw and stops the
     * whole rendering.
     */
    protected Element getValueNode(T value) {
        assert value != null;
        Element valueNode = createNodeTemplate(valueNodeName);
        for (VListEntryType resFsdbState : value) {
            Element oneValueNode = getOneValueNode(resFsdbState);
            valueNode.appendChild(oneValueNode);
        }
        return valueNode;
    }
    
    /**
     * Hook for rendering a single item; by default the item's text goes into a oneValueNodeName
     * element.
     */
    protected Element getOneValueNode(VListEntryType oneValue) {
        return this.constructNodeWithValue(oneValueNodeName, new NodeValue(oneValue.toString()));
    }
    
    /**
     * Points at the individual items, e.g. "$m/MapEntry[Key = "5"]/Value/one_Value".
     */
    public String getXPathToValueNodeWithThisKey(K key) {
        return super.getXPathToValueNodeWithThisKey(key) + "/" + oneValueNodeName;
    }
}
