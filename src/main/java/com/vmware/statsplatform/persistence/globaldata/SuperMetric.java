/*
 * Carries a named formula with a description, a version and an optional set of resource kind keys,
 * serialized through XStream like the other global data types. The key set stays null until it is
 * set or until addResourceKindKeys first needs it, and the add and remove helpers report whether
 * the set changed. Equality, hashing and the unique key all come from the UUID parsed out of the
 * inherited id.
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
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * super metric class
 *
 */
@XStreamAlias("SuperMetric")
public class SuperMetric extends AbstractSerializableData implements IGlobalSerializable {

    private String name;
    private String formula;
    private String description;
    /**
     * Has no alias, so XStream writes it under its field name; read and written through the
     * IGlobalSerializable version accessors.
     */
    private long version;
    /**
     * Each key becomes a repeated ResourceKindKey element; null means no keys were ever set.
     */
    @XStreamImplicit(itemFieldName = "ResourceKindKey")
    private Set<ResourceKindKey> resourceKindKeys;

    public static final String KEY = "SuperMetric";

    private static XStream xstream = null;

    static {
        xstream = getXStream(new StaxDriver());
    }

    /**
     * All fields start null, so an instance built this way has no resource kind keys until some
     * are set or added.
     */
    public SuperMetric() {
        this(null, null, null, null);
    }

    public SuperMetric(String name, String formula, String description) {
        this(name, formula, description, null);
    }

    public SuperMetric(String name, String formula, String description, Set<ResourceKindKey> resourceKindKeys) {
        this.name = name;
        this.formula = formula;
        this.description = description;
        this.resourceKindKeys = resourceKindKeys;
    }

    /**
     * Same settings as StatsAttributePackage's factory: this class's aliases, the id converter and
     * NO_REFERENCES.
     */
    public static XStream getXStream(HierarchicalStreamDriver driver) {
        XStream xstream = new XStream(driver);
        xstream.processAnnotations(SuperMetric.class);
        xstream.registerConverter(new XDBDocumentIDConverter());
        xstream.setMode(XStream.NO_REFERENCES);
        return xstream;
    }

    public static XStream getXStream() {
        return xstream;
    }

    /**
     * Null without an id; otherwise the id's UUID text must be in standard UUID form, or
     * UUID.fromString throws IllegalArgumentException.
     */
    public UUID getUuid() {
        if (getId() == null) {
            return null;
        }

        return UUID.fromString(getId().getUUID());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<ResourceKindKey> getResourceKindKeys() {
        return resourceKindKeys;
    }

    /**
     * Stores the caller's set itself, so later changes to that set show up here.
     */
    public void setResourceKindKeys(Set<ResourceKindKey> resourceKindKeys) {
        this.resourceKindKeys = resourceKindKeys;
    }

    /**
     * Returns true only if at least one key was new; e.g. adding {A, B} to {A} gives true and
     * leaves {A, B}, while adding {A} again gives false.
     */
    public boolean addResourceKindKeys(Set<ResourceKindKey> resourceKindKeys) {
        if (resourceKindKeys == null || resourceKindKeys.isEmpty()) {
            return false;
        }
        if (this.resourceKindKeys == null) {
            this.resourceKindKeys = new HashSet<>();
        }
        return this.resourceKindKeys.addAll(resourceKindKeys);
    }

    /**
     * Returns false when either set is null or empty, else true if any key was removed.
     */
    public boolean removeResourceKindKeys(Set<ResourceKindKey> resourceKindKeys) {
        if (resourceKindKeys == null || resourceKindKeys.isEmpty()) {
            return false;
        }
        if (this.resourceKindKeys == null || this.resourceKindKeys.isEmpty()) {
            return false;
        }
        return this.resourceKindKeys.removeAll(resourceKindKeys);
    }

    /**
     * Two metrics without an id are equal; otherwise their UUIDs must match.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (this == obj) {
            return result;
        }

        if (!(obj instanceof SuperMetric)) {
            result = false;
            return result;
        }

        SuperMetric oth = (SuperMetric) obj;

        if (getUuid() == null) {
            return oth.getUuid() == null;
        }

        result = getUuid().equals(oth.getUuid());

        return result;
    }

    @Override
    public int hashCode() {
        if (getUuid() == null) {
            return 0;
        }
        return getUuid().hashCode();
    }

    public ObjectType getObjectType() {
        return ObjectType.SUPER_METRIC;
    }

    /**
     * Looks up a Spring bean named superMetricDataXStream rather than using the class-wide
     * instance.
     */
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("superMetricDataXStream", XStream.class);
    }

    /**
     * Shares the source's key set instead of copying it.
     */
    protected void initFrom(IXDBSerializable obj) {
        SuperMetric o = (SuperMetric) obj;
        this.setId(o.getId());
        this.setName(o.getName());
        this.setFormula(o.getFormula());
        this.setDescription(o.getDescription());
        this.setResourceKindKeys(o.resourceKindKeys);
    }

    /**
     * Needs an id, since the UUID string comes from getUuid.
     */
    @Override
    public String getUniqueKey() {
        return getUuid().toString();
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long v) {
        this.version = v;
    }
}
