/*
 * Holds a resource's id, relationships and adapter map in a form XStream writes under the element
 * name ResourceData, with relationships as repeated Relationship elements and adapters keyed by
 * adapterId. generateFromResourceData builds an instance from a ResourceData and forces the
 * RESOURCEPROPERTIES object type onto the document id, each adapter key and each adapter's own id.
 * Persistence through the inherited AbstractSerializableData base uses the XStream bean fetched in
 * getXStreamObject. initFrom copies loaded state back onto this instance.
 */
package com.vmware.statsplatform.persistence.impl;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a partial copy of the ResourceData class, serialized under the same alias and holding the
 * relationships and adapters of a resource.
 *
 */
@XStreamAlias("ResourceData")
public class MockResourceData extends AbstractSerializableData {

    static Logger logger = LoggerFactory.getLogger(ResourceData.class);

    /**
     * Object type stamped on the ids this class builds, and the value reported by getObjectType.
     */
    static final ObjectType thisObjectType = ObjectType.RESOURCEPROPERTIES;

    @XStreamImplicit(itemFieldName="Relationship")
    List<RelationResourceId> relationResourceIds;

    @XStreamImplicit(keyFieldName="adapterId")
    Map<XDBDocumentID, AdapterInfo> adapters;

    public MockResourceData() {

    }

    /**
     * Only the id and adapters are filled, so relationResourceIds stays null. When the source has
     * no adapters from the database, adapters also stays null rather than becoming an empty map.
     */
    public static MockResourceData generateFromResourceData(ResourceData resource) {
    	MockResourceData data = new MockResourceData();
    	data.id = new XDBDocumentID(resource.getId());
        data.id.setType(thisObjectType);

        if (resource.getAdaptersFromDB() != null) {
            data.adapters = new HashMap<>();
            for (Map.Entry<XDBDocumentID, AdapterInfo> entry : resource.getAdaptersFromDB().entrySet()) {
                // A new XDBDocumentID is built from each key before its type is set, so setType
                // acts on this new key and not on the source resource's key object.
                XDBDocumentID key = new XDBDocumentID(entry.getKey());
                key.setType( ObjectType.RESOURCEPROPERTIES );
                AdapterInfo value = new AdapterInfo(entry.getValue());
                value.getAdapterId().setType( ObjectType.RESOURCEPROPERTIES );
                data.adapters.put( key, value );
            }
        }

        return data;
    }

    public static XStream getXStream() {
        XStream xstream = new XStream(new StaxDriver()); // does not require XPP3 library
        xstream.processAnnotations(MockResourceData.class);
        // NO_REFERENCES makes XStream write repeated objects in full instead of as reference
        // paths, so the XML carries no cross-element references.
        xstream.setMode(XStream.NO_REFERENCES);
        // Register the XDBDocumentID converter
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("mockResourceDataXStream", XStream.class);

    }

    @Override
    protected void initFrom(IXDBSerializable data) {
        // Throws ClassCastException unless data is a MockResourceData; the list and map are
        // assigned as the same instances the other object holds.
        MockResourceData obj = (MockResourceData)data;

        this.setRelationResourceIds(obj.getRelationResourceIds());
        this.setId(data.getId());
        this.setAdapters(obj.adapters);
    }

    @Override
    public ObjectType getObjectType() {
        return thisObjectType;
    }

    public List<RelationResourceId> getRelationResourceIds() {
        return this.relationResourceIds;
    }

    public void setRelationResourceIds(List<RelationResourceId> relationResourceIds) {
        this.relationResourceIds = relationResourceIds;
    }

    public Map<XDBDocumentID, AdapterInfo> getAdapters() {
        return adapters;
    }

    public void setAdapters(Map<XDBDocumentID, AdapterInfo> adapters) {
        this.adapters = adapters;
    }
}
