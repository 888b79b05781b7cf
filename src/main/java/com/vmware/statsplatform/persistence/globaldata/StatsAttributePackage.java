/*
 * Holds one named package of stats attribute keys for a resource kind, plus optional per-group
 * instance names, and moves it to and from XML through XStream. Attribute keys live in a
 * case-insensitive sorted set that the setter refills rather than replaces, while instance infos
 * sit in a case-insensitive map created on first add. A class-wide XStream, built when the class
 * loads from the field annotations, serves toXml, and initFrom copies each declared field from
 * another loaded instance onto this one. Identity, equality and hashing rest only on the id
 * inherited from the base class.
 */
package com.vmware.statsplatform.persistence.globaldata;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Bean corresponding to StatsAttributePackage, serialized to and from XML
 * through XStream.
 */
@XStreamAlias("StatsAttributePackage")
public class StatsAttributePackage extends AbstractSerializableData {

    @XStreamAlias("name")
    private String name;

    /**
     * Must not be null once set: setResourceKindKey rejects null, so initFrom fails on a source
     * without one.
     */
    @XStreamAlias("ResourceKindKey")
    private ResourceKindKey resourceKindKey;

    /**
     * Written as repeated attrkey elements with no wrapper element. Keys that differ only in case
     * count as one, and the first spelling added is kept; e.g. adding "Cpu|Usage" after
     * "cpu|usage" changes nothing. The set is final, so setAttributeKeys refills it in place.
     */
    @XStreamImplicit(itemFieldName = "attrkey")
    private final Set<String> attributeKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    @XStreamAlias("monitoring")
    private int monitoring;

    /**
     * Null until addInstanceInfos first receives a non-empty collection; initFrom may also install
     * another instance's map as it is.
     */
    @XStreamImplicit(keyFieldName = "groupPath")
    private Map<String, GroupInstanceInfo> instanceInfos = null;

    public static final String KEY = "StatsAttributePackage";

    /**
     * Built once at class load and returned by getXStream(); toXml uses it, while getXStreamObject
     * looks up a separately configured Spring bean instead.
     */
    private static XStream xstream = null;

    static {
        xstream = getXStream(new StaxDriver());
    }

    /**
     * Builds a fresh XStream over the given driver (StAX here, Jettison for the JSON copies) with
     * this class's aliases and the id converter. NO_REFERENCES makes repeated objects be written
     * out in full instead of as XPath references.
     */
    public static XStream getXStream(HierarchicalStreamDriver driver) {
        XStream xstream = new XStream(driver);
        xstream.processAnnotations(StatsAttributePackage.class);
        xstream.registerConverter(new XDBDocumentIDConverter());
        xstream.setMode(XStream.NO_REFERENCES);
        return xstream;
    }

    public static XStream getXStream() {
        return xstream;
    }

    public ObjectType getObjectType() {
        return ObjectType.STATS_ATTRIBUTE_PACKAGE;
    }

    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("statsAttributePackageDataXStream", XStream.class);
    }

    /**
     * The attribute keys are copied into this package's own set, but the instance-info map is
     * shared with the source. Throws ClassCastException for any other type, and RuntimeException
     * if the source has no resource kind key.
     */
    protected void initFrom(IXDBSerializable obj) {
        StatsAttributePackage o = (StatsAttributePackage) obj;
        this.setId(o.getId());
        this.setName(o.getName());
        this.setResourceKindKey(o.getResourceKindKey());
        this.setMonitoring(o.getMonitoring());
        this.setAttributeKeys(o.getAttributeKeys());
        this.setInstanceInfos(o.getInstanceInfos());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    public void setResourceKindKey(ResourceKindKey resourceKindKey) {
        if (resourceKindKey == null) {
            throw new RuntimeException("resourceKindKey cannot be null.");
        }
        this.resourceKindKey = resourceKindKey;
    }

    /**
     * Returns the live set, so a caller's changes affect this package directly.
     */
    public Set<String> getAttributeKeys() {
        return attributeKeys;
    }

    public void setAttributeKeys(Collection<String> attributeKeys) {
        this.attributeKeys.clear();
        if (attributeKeys != null) {
            this.attributeKeys.addAll(attributeKeys);
        }
    }

    /**
     * Null keys are ignored; a case-insensitive duplicate leaves the set unchanged.
     */
    public void addAttributeKey(String attributeKey) {
        if (attributeKey != null) {
            attributeKeys.add(attributeKey);
        }
    }

    public boolean removeAttributeKey(String attributeKey) {
        boolean result = false;
        if (attributeKeys != null) {
            result = attributeKeys.remove(attributeKey);
        }
        return result;
    }

    public int getMonitoring() {
        return monitoring;
    }

    public void setMonitoring(int monitoring) {
        this.monitoring = monitoring;
    }

    public Map<String, GroupInstanceInfo> getInstanceInfos() {
        return instanceInfos;
    }

    /**
     * The path is checked before the names, so a bad path throws even when there are no names; a
     * null or empty name set adds nothing.
     */
    public void addInstanceInfo(String groupPath, Set<String> instanceNames) {
        if (groupPath == null || groupPath.isEmpty()) {
            throw new IllegalArgumentException("groupPath cannot be null or empty");
        }
        if (instanceNames != null && !instanceNames.isEmpty()) {
            GroupInstanceInfo instanceInfo = new GroupInstanceInfo(groupPath);
            instanceInfo.addInstanceNames(instanceNames);
            addInstanceInfos(Collections.singletonList(instanceInfo));
        }
    }

    /**
     * Each info is keyed by its group path compared without case, so a later info for "A/B"
     * replaces an earlier one for "a/b" while the first key spelling stays.
     */
    public void addInstanceInfos(Collection<GroupInstanceInfo> instanceInfos) {
        if (instanceInfos != null && !instanceInfos.isEmpty()) {
            if (this.instanceInfos == null) {
                this.instanceInfos = new TreeMap<String, GroupInstanceInfo>(String.CASE_INSENSITIVE_ORDER);
            }
            for (GroupInstanceInfo instanceInfo : instanceInfos) {
                this.instanceInfos.put(instanceInfo.getGroupPath(), instanceInfo);
            }
        }
    }

    private void setInstanceInfos(Map<String, GroupInstanceInfo> instanceInfos) {
        this.instanceInfos = instanceInfos;
    }

    public String toXml() {
        return getXStream().toXML(this);
    }

    /**
     * Empty string when no id is set, else the id's string form.
     */
    public String getUniqueKey() {
        if (getId() == null) {
            return "";
        }
        return getId().toString();
    }

    /**
     * Packages compare by id alone; two packages without an id are equal, which matches hashCode
     * returning 0 for that case.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof StatsAttributePackage)) {
            return false;
        } else {
            StatsAttributePackage that = (StatsAttributePackage) o;
            if (getId() == null && that.getId() == null) {
                return true;
            }
            return getId() != null && getId().equals(that.getId());
        }
    }

    public int hashCode() {
        if (getId() == null) {
            return 0;
        }
        return getId().hashCode();
    }
}
