/*
 * Persists a collector's name, instance id, INTERNAL or REMOTE type, delete mark, rebalancing
 * state and flag, and the list of adapter instance ids assigned to it. The base class's XStream
 * hook uses the Spring bean collectorInfoXStream. The static getXStream and toXMLString instead
 * build a new XStream from this class's annotations on each call. initFrom copies another
 * instance's fields onto this one, so its copy list must be kept in step with the fields declared
 * here.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("CollectorInfo")
public class CollectorInfo extends AbstractSerializableData {

    static Logger logger = LoggerFactory.getLogger(CollectorInfo.class);
    /**
     * Returned by getObjectType for every instance.
     */
    static final ObjectType thisObjectType = ObjectType.COLLECTOR;

    @XStreamAlias("Name")
    String name;

    @XStreamAlias("InstanceId")
    String instanceId;

    @XStreamAlias("Type")
    CollectorType type;

    /**
     * Primitive, so it defaults to false on a new instance; needRebalance behaves the same way.
     */
    @XStreamAlias("IsMarkedForDelete")
    boolean isMarkedForDelete;

    /**
     * These two element names start in lower case, unlike the others, and stored XML must use
     * exactly these names.
     */
    @XStreamAlias("rebalancingState")
    RebalancingState rebalancingState;

    @XStreamAlias("needRebalance")
    boolean needRebalance;

    /**
     * Implicit collection: each id appears as an AdapterInstance element directly inside
     * CollectorInfo with no wrapper. As a List, it keeps order and allows repeats.
     */
    @XStreamImplicit(itemFieldName = "AdapterInstance")
    @XStreamConverter(XDBDocumentIDConverter.class)
    List<XDBDocumentID> adapters;

    @Override
    public ObjectType getObjectType() {
        return thisObjectType;
    }

    /**
     * Provides an XStream object set up to generate the XML representation
     * of a CollectorInfo object.
     */
    public static XStream getXStream() {
        // Builds a new instance per call; nothing is cached.
        XStream xstream = new XStream(new StaxDriver());
        xstream.processAnnotations(CollectorInfo.class);
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("collectorInfoXStream", XStream.class);
    }

    /**
     * Serialises through a freshly built XStream rather than getXStreamObject, so this path needs
     * no Spring lookup but repeats the XStream setup on every call.
     */
    public String toXMLString() {
        XStream xstream = getXStream();
        return xstream.toXML(this);
    }

    @Override
    protected void initFrom(IXDBSerializable data) {
        // data must be a CollectorInfo or the cast throws. Copies the id, name, instance id, type,
        // delete mark and rebalancing fields, and takes the adapters list by reference.
        CollectorInfo that = (CollectorInfo) data;
        setId(that.getId());
        setName(that.getName());
        setInstanceId(that.getInstanceId());
        setType(that.getType());
        setMarkedForDelete(that.isMarkedForDelete());
        setRebalancingState(that.getRebalancingState());
        setNeedRebalance(that.isNeedRebalance());
        setAdapters(that.getAdapters());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public CollectorType getType() {
        return type;
    }

    public void setType(CollectorType type) {
        this.type = type;
    }

    /**
     * Returns the live list, which is null until set because no constructor initialises it.
     */
    public List<XDBDocumentID> getAdapters() {
        return adapters;
    }

    public void setAdapters(List<XDBDocumentID> adapters) {
        this.adapters = adapters;
    }

    public boolean isMarkedForDelete() {
        return isMarkedForDelete;
    }

    public void setMarkedForDelete(boolean isMarkedForDelete) {
        this.isMarkedForDelete = isMarkedForDelete;
    }

    public RebalancingState getRebalancingState() {
        return rebalancingState;
    }

    /**
     * Accepts null.
     */
    public void setRebalancingState(RebalancingState rebalancingState) {
        this.rebalancingState = rebalancingState;
    }

    public boolean isNeedRebalance() {
        return needRebalance;
    }

    public void setNeedRebalance(boolean needRebalance) {
        this.needRebalance = needRebalance;
    }
}
