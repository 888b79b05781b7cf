/*
 * Persists a named collector group: its default flag, name, description and a set of
 * CollectorIdGroupAdapters entries, each pairing a collector id with adapter instance ids. The
 * object type is COLLECTOR_GROUP, and the base class's XStream hook returns the Spring bean
 * collectorGroupXStream. The static getXStream builds a new instance from the annotations of this
 * class and of CollectorIdGroupAdapters, plus the document-id converter. initFrom copies every
 * field from another CollectorGroup. Entry equality looks only at collector id, not at the adapter
 * sets, and that decides what the set treats as a duplicate.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.Set;

/**
 * <pre> {@code
 * 
<CollectorGroup>
    <Id>...</Id>
    <Description>String</Description>
    <CollectorIdGroupAdapters>
        <CollectorId>...</CollectorId>
        <AdapterInstance>...</AdapterInstance>
        ...
    </CollectorIdGroupAdapters>
    ...
    <IsDefault>true</IsDefault>
    <Name>String</Name>  
</CollectorGroup>
}</pre>
 * 
 * The above is an example of a collector group xml representation.<br/>
 * <p/>
 * 
 * Note<br/>
 * 1) Each CollectorGroup can contain a Set of
 * CollectorIdGroupAdapters<br/>
 * 2) And, each CollectorIdGroupAdapters can contain one CollectorId and a
 * Set of AdapterInstance(s) <br/>
 */
@XStreamAlias("CollectorGroup")
public class CollectorGroup extends AbstractSerializableData {
    private static final long              serialVersionUID = 2039960667979004791L;

    /**
     * Returned by getObjectType for every instance.
     */
    private static final ObjectType        thisObjectType   = ObjectType.COLLECTOR_GROUP;

    /**
     * Boxed, so it stays null unless set, unlike a primitive flag.
     */
    @XStreamAlias("IsDefault")
    private Boolean                        isDefault;

    @XStreamAlias("Name")
    private String                         name;

    @XStreamAlias("Description")
    private String                         description;

    /**
     * Implicit collection: each entry is written directly under CollectorGroup as a
     * CollectorIdGroupAdapters element, with no wrapper around the set.
     */
    @XStreamImplicit(itemFieldName = "CollectorIdGroupAdapters")
    private Set<CollectorIdGroupAdapters>  collIdGroupAis;

    /**
     * Name and entries are null, and isDefault and description also stay null.
     */
    public CollectorGroup() {
        this(null, null);
    }

    /**
     * Keeps the caller's set by reference, so later changes to that set show up here.
     */
    public CollectorGroup(String name,
                          Set<CollectorIdGroupAdapters> collIdGroupAis) {
        this.name = name;
        this.collIdGroupAis = collIdGroupAis;
    }

     @Override
    public ObjectType getObjectType() {
        return thisObjectType;
    }

    public static XStream getXStream() {
        XStream xstream = new XStream(new StaxDriver());
        xstream.processAnnotations(CollectorGroup.class);
        // CollectorIdGroupAdapters is registered as well, so its own aliases and implicit
        // collection apply to the nested entries.
        xstream.processAnnotations(CollectorIdGroupAdapters.class);
        xstream.registerConverter(new XDBDocumentIDConverter());

        return xstream;
    }

     @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("collectorGroupXStream", XStream.class);
    }

      @Override
    protected void initFrom(IXDBSerializable data) {
        // The cast throws ClassCastException unless data is a CollectorGroup; the entry set is
        // shared rather than copied.
        CollectorGroup that = (CollectorGroup) data;
        setId(that.getId());
        setIsDefault(that.isDefault());
        setName(that.getName());
        setDescription(that.getDescription());
        setCollIdGroupAis(that.getCollIdGroupAis());
    }

    /**
     * Returns the boxed value, which may be null; unboxing it in a condition would throw
     * NullPointerException.
     */
    public Boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Sets the description.
     *
     * @param description the new description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live set, or null if none was set.
     */
    public Set<CollectorIdGroupAdapters> getCollIdGroupAis() {
        return collIdGroupAis;
    }

    
    public void setCollIdGroupAis(Set<CollectorIdGroupAdapters> collIdGroupAis) {
        this.collIdGroupAis = collIdGroupAis;
    }

}
