/*
 * Represents one historical resource document, converted to and from XML under the root element
 * HistoricalResourceData, with resource properties and a raw DOM element of configuration
 * properties on top of the common resource data. initFromXML copies the incoming element into a
 * new document, unmarshals it and passes the result to initFrom, which marks certain container
 * resources as adapter-managed groups. toXML hands the configuration element to the base class
 * separately from the XStream fields. Version id, dates and lifetime live only in memory.
 */
package com.vmware.statsplatform.persistence.his;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.IXDBVersioned;
import com.vmware.statsplatform.persistence.exception.DaoException;
import com.vmware.statsplatform.persistence.resource.ResourceCommonData;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.statsplatform.persistence.xstream.DomConverter;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@XStreamAlias("HistoricalResourceData")
public class HisResourceData extends ResourceCommonData implements IXDBVersioned {

    private static final long serialVersionUID = -4163573256724027589L;

    private static final ObjectType thisObjectType = ObjectType.HISTORICAL_RESOURCE;

    private static final XStream xstream = getXStream();

    // Resource kinds of the container adapter whose subtype is converted to an adapter-managed group
    private static final Set<String> ResourceKindSubtypeConversionSet = new HashSet<String>(
            Arrays.asList(new String[]{"world", "allanalytics", "allcontrollers", "allcollectors", "alldatasources", "allproductui", "alladminui", "allsuiteapi", "allcasa"})
    );

    /**
     * This field and the three below are skipped by XStream, so they are never written to XML and
     * are not restored by initFromXML.
     */
    @XStreamOmitField
    String versionId;

    @XStreamOmitField
    Date startDate;

    @XStreamOmitField
    Date endDate;

    @XStreamOmitField
    HisLifetimeDb lifetime;

    /**
     * Compares property names ignoring case, so "Cpu" and "cpu" compare equal and keep their input
     * order under the stable sort in setResourceProperties.
     */
    public static class ResourcePropertyComparator implements Comparator<ResourceProperty> {
        @Override
        public int compare(ResourceProperty o1, ResourceProperty o2) {
            return o1.getPropertyName().compareToIgnoreCase(o2.getPropertyName());
        }
    }

    private static final String CONFIG_PROPERTIES_ELEMENT = "ConfigurationProperties";

    @XStreamImplicit(itemFieldName = "ResourceProperty")
    private List<ResourceProperty> resourceProperties;

    @XStreamAlias(CONFIG_PROPERTIES_ELEMENT)
    private Element configurationProperties;

    public HisResourceData() {
    }

    public HisResourceData(XDBDocumentID id) {
        setId(id);
        setFlag(CommonConstants.ResourceFlagEnum.RESOURCE_STATE_INVALID);
    }

    public HisResourceData(ResourceCommonData obj) {
        super(obj);
    }

    @Override
    public ObjectType getObjectType() {
        return thisObjectType;
    }

    @Override
    protected XStream getXStreamObject() {
        return xstream;
    }

    /**
     * Adds a DOM converter and an "Element" type alias to the basic setup so the DOM Element field
     * can be read and written, then applies this class's annotations.
     */
    private static XStream getXStream() {
        XStream xstream = getBasicXStream();

        xstream.registerConverter(new DomConverter());
        xstream.aliasType("Element", Element.class);
        xstream.processAnnotations(HisResourceData.class);
        return xstream;
    }

    /**
     * After the common data, properties and configuration element are copied, the resource gets
     * the adapter-managed group subtype when its adapter kind equals "Container" ignoring case and
     * its lowercased resource kind is in the conversion set. For example, adapter kind "CONTAINER"
     * with resource kind "World" gives "world", which matches.
     */
    protected void initFrom(HisResourceData obj) {
        super.initFrom(obj);
        setResourceProperties(obj.getResourceProperties());
        setConfigurationProperties(obj.getConfigurationProperties());
        if (getResourceKey() != null) {
            String adapterKind = getResourceKey().getAdapterKind();
            if (adapterKind != null && adapterKind.compareToIgnoreCase("Container") == 0
                    && ResourceKindSubtypeConversionSet.contains(getResourceKey().getResourceKind().toLowerCase())) {
                setSubType(CommonConstants.ResourceKindSubtype.GROUP_ADAPTER_MANAGED);
            }
        }
    }

    @Override
    public void initFromXML(Element root) {
        XStream xstream = getXStreamObject();
        deserializeByCloningDom(root, xstream);
    }

    /**
     * The builder is namespace-aware because namespaceAwareDocumentBuilderRequired returns true.
     * The finally block returns it even when unmarshalling fails, and a
     * ParserConfigurationException is rethrown as a DaoException.
     */
    private void deserializeByCloningDom(Element root, XStream xstream) {
        DocumentBuilder db = null;
        try {
            db = borrowDocumentBuilder(namespaceAwareDocumentBuilderRequired());

            // Import the element into a fresh document before unmarshalling it
            Document doc = db.newDocument();
            root = (Element) doc.importNode(root, true);
            initFrom((IXDBSerializable) xstream.unmarshal(new DomReader(root)));

        } catch (ParserConfigurationException e) {
            throw new DaoException("failed to create a new document", e);
        } finally {
            returnDocumentBuilder(db);
        }
    }

    @Override
    protected void initFrom(IXDBSerializable data) {
        initFrom((HisResourceData) data);
    }

    /**
     * Clears the configuration element so XStream does not serialize that field itself, and passes
     * the saved element to the base toXML under the ConfigurationProperties name. The finally
     * block restores it, so the object is unchanged afterwards even if serialization throws.
     */
    @Override
    public Element toXML() {
        Element savedConfigProperties = getConfigurationProperties();
        setConfigurationProperties(null);
        try {
            return super.toXML(CONFIG_PROPERTIES_ELEMENT, savedConfigProperties);
        } finally {
            setConfigurationProperties(savedConfigProperties);
        }
    }

    @Override
    protected boolean namespaceAwareDocumentBuilderRequired() {
        return true;
    }

    @Override
    public String getVersionId() {
        return versionId;
    }

    @Override
    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns a read-only view, or an immutable empty list when none were set, so callers must
     * copy the list before changing it.
     */
    public List<ResourceProperty> getResourceProperties() {
        if (null == resourceProperties) {
            return Collections.emptyList();
        }

        return Collections.unmodifiableList(resourceProperties);
    }

    /**
     * The list is copied before sorting, so the caller's list is neither reordered nor changed
     * later through this object; null clears the properties.
     */
    public void setResourceProperties(List<ResourceProperty> resourceProperties) {
        if (null != resourceProperties) {
            this.resourceProperties = new ArrayList<ResourceProperty>(resourceProperties);
            // Keep the properties sorted by name, ignoring case
            Collections.sort(this.resourceProperties, new ResourcePropertyComparator());
        } else {
            this.resourceProperties = null;
        }
    }

    public Element getConfigurationProperties() {
        return configurationProperties;
    }

    public void setConfigurationProperties(Element configurationProperties) {
        this.configurationProperties = configurationProperties;
    }

    public HisLifetimeDb getLifetime() {
        return lifetime;
    }

    public void setLifetime(HisLifetimeDb lifetime) {
        this.lifetime = lifetime;
    }
}
