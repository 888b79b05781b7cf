/*
 * Maps one change-log record to and from XML through a single shared, annotation-configured
 * XStream instance. The record holds the affected resource's id, a generation number, evaluation
 * time, resource and adapter-instance keys, previous and current document ids, change type, metric
 * key and before/after ChangeValue objects. Its own XDBDocumentID is derived as
 * "resourceId-generationId": the full constructor sets it, and assignGenerationId rebuilds it.
 * When a before or after value is flagged as XML, the marshalled DOM is amended by parsing that
 * text and grafting it under the value's element, wrapped in an as-is-xml element that the XStream
 * mapper skips.
 */
package com.vmware.statsplatform.persistence.his;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.exception.DaoException;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.xstream.DomConverter;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A database object for HIS changelogs.
 **/
@XStreamAlias("HisChangeLog")
public class HisChangeLogDb extends AbstractSerializableData {
    private static final long serialVersionUID = 4530117455518643861L;
    private static Logger logger = LoggerFactory.getLogger(HisChangeLogDb.class);
    /**
     * Returned by getObjectType and matching the type that getChangelogIdFromResourceId puts on
     * every id it builds.
     */
    private static final ObjectType thisObjectType = ObjectType.CHANGELOG;
    /**
     * Name of the wrapper element that expandXmlChangeValue places around as-is XML text. The
     * mapper in getXStream refuses any member with this name.
     */
    private static final String AS_IS_XML_ELEMENT = "as-is-xml";
    private static final String AS_IS_XML_ELEMENT_OPEN = "<" + AS_IS_XML_ELEMENT + ">";
    private static final String AS_IS_XML_ELEMENT_CLOSE = "</" + AS_IS_XML_ELEMENT + ">";

    /**
     * Built once when the class loads and shared by every instance through getXStreamObject, so
     * configuration changes belong in getXStream.
     */
    private static XStream xstream = getXStream();

    /*
     * The DocumentId is the resource id of the affected resource, for which a previous and
     * current document id are kept separately.  This is separate
     * from the generation id of the changelog itself, which is represented in the inherited Id field
     * along with the affected resource id, i.e. ${resourceId}-${generationId}.
     */
    @XStreamAlias("DocumentId")
    private String documentId;

    /**
     * Second part of the id "resourceId-generationId". assignGenerationId updates the generation
     * and the id together, whereas initFrom copies both from the source as they are.
     */
    @XStreamAlias("generationId")
    private long generationId;

    @XStreamAlias("evaluationTime")
    private Date evaluationTime;

    @XStreamAlias("ResourceKey")
    private ResourceKey resourceKey;

    @XStreamAlias("AdapterInstance")
    private ResourceKey adapterInstance;

    @XStreamAlias("previousDocumentId")
    private XDBDocumentID previousDocumentId;

    @XStreamAlias("currentDocumentId")
    private XDBDocumentID currentDocumentId;

    /**
     * The changeId is deprecated and kept for backward compatibility.
     */
    @XStreamAlias("changeId")
    @Deprecated
    private String changeId;

    @XStreamAlias("changeType")
    private ChangeType changeType;

    @XStreamAlias("metricKey")
    private String metricKey;

    /**
     * These element names are used both by the field aliases and by
     * modifyDocumentAfterXStreamMarshal, which searches the marshalled DOM by name. Renaming only
     * one side makes that lookup fail with DaoException.
     */
    private static final String PREVIOUS_VALUE_ELEMENT = "previousValue";
    @XStreamAlias(PREVIOUS_VALUE_ELEMENT)
    private ChangeValue previousValue;

    private static final String CURRENT_VALUE_ELEMENT = "currentValue";
    @XStreamAlias(CURRENT_VALUE_ELEMENT)
    private ChangeValue currentValue;

    /**
     * Omitted from XML, so its value is lost on a marshal/unmarshal round trip. Like currentXPath
     * and xmlAttributes, it is also left out of initFrom, equals and hashCode.
     */
    @XStreamOmitField
    private String previousXPath;

    @XStreamOmitField
    private String currentXPath;

    @XStreamOmitField
    private Map<String, String> xmlAttributes;

    /**
     * Encapsulates the before-and-after for a given metric, resource, or group of changed properties.
     */
    public static class ChangeValue implements Serializable {
        private static final long serialVersionUID = -7418664105452523161L;

        /**
         * An internal class which enables marshalling an attribute and a value instead of element notation.
         */
        @XStreamConverter(value = ToAttributedValueConverter.class, strings = { "value" })
        private static class Value implements Serializable {
            private static final long serialVersionUID = 6722629247690996091L;

            // ToAttributedValueConverter names value as the body, so the text is written as the
            // element's content and these two flags as its attributes. A null flag counts as false
            // in isXml and isSet.
            private final Boolean isXml;
            private final Boolean isSet;
            private final String value;

            private Value(String value, Boolean isXml, Boolean isSet) {
                this.isXml = isXml;
                this.isSet = isSet;
                this.value = value;
            }

            @Override
            public String toString() {
                return "Value{" +
                        "isXml=" + isXml +
                        ", isSet=" + isSet +
                        ", value='" + value + '\'' +
                        '}';
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Value value1 = (Value) o;

                // Flags are compared as Boolean objects. A flag left null and one set to FALSE
                // make two Values unequal, even though isXml and isSet report false for both.
                if (isSet != null ? !isSet.equals(value1.isSet) : value1.isSet != null)
                    return false;
                if (isXml != null ? !isXml.equals(value1.isXml) : value1.isXml != null)
                    return false;
                if (value != null ? !value.equals(value1.value) : value1.value != null)
                    return false;

                return true;
            }

            @Override
            public int hashCode() {
                int result = isXml != null ? isXml.hashCode() : 0;
                result = 31 * result + (isSet != null ? isSet.hashCode() : 0);
                result = 31 * result + (value != null ? value.hashCode() : 0);
                return result;
            }
        }

        /**
         * This is an optional "value" for the ChangeValue.
         */
        @XStreamAlias("value")
        private Value value;
        @XStreamAlias("ResourceKey")
        private ResourceKey resourceKey;

        /**
         * Each factory below uses one of these two constructors, so it fills either the wrapped
         * text Value or the ResourceKey and leaves the other field null.
         */
        private ChangeValue(String value, Boolean isXml, Boolean isSet) {
            this.value = new Value(value, isXml, isSet);
        }

        private ChangeValue(ResourceKey resourceKey) {
            this.resourceKey = resourceKey;
        }

        /**
         * Plain text: both flags stay null, so isXml and isSet return false.
         */
        public static ChangeValue createValue(String value) {
            return new ChangeValue(value, null, null);
        }

        /**
         * Flagging the text as XML makes modifyDocumentAfterXStreamMarshal parse it and append it
         * under this value's element.
         */
        public static ChangeValue createXmlValue(String value) {
            return new ChangeValue(value, Boolean.TRUE, null);
        }

        /**
         * The set flag is only reported by isSet; no other method in this class reads it.
         */
        public static ChangeValue createSetValue(String value) {
            return new ChangeValue(value, null, Boolean.TRUE);
        }

        /**
         * Holds only a ResourceKey, so getValue returns null and isXml and isSet are false.
         */
        public static ChangeValue createResourceKeyValue(ResourceKey resourceKey) {
            return new ChangeValue(resourceKey);
        }

        public boolean isXml() {
            return (value != null) && (value.isXml != null) && value.isXml;
        }

        public boolean isSet() {
            return (value != null) && (value.isSet != null) && value.isSet;
        }

        public boolean isResourceKey() {
            return resourceKey != null;
        }

        public String getValue() {
            return (value != null) ? value.value : null;
        }

        public ResourceKey getResourceKey() {
            return resourceKey;
        }

        @Override
        public String toString() {
            return "ChangeValue{" +
                    "value=" + value +
                    ", resourceKey=" + resourceKey +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChangeValue that = (ChangeValue) o;

            if (resourceKey != null ? !resourceKey.equals(that.resourceKey) : that.resourceKey != null)
                return false;
            if (value != null ? !value.equals(that.value) : that.value != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = value != null ? value.hashCode() : 0;
            result = 31 * result + (resourceKey != null ? resourceKey.hashCode() : 0);
            return result;
        }
    }

    public static enum ChangeType {
        ADD, DELETE, MODIFY, RESOURCE_DISCOVER, RESOURCE_CREATE, RESOURCE_DELETE
    }

    /**
     * @return the generation id of this changelog
     */
    public long getGenerationId() {
        return generationId;
    }

    /**
     * @return the evaluation time of this changelog
     */
    public Date getEvaluationTime() {
        return evaluationTime;
    }

    public void setEvaluationTime(Date evaluationTime) {
        this.evaluationTime = evaluationTime;
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public void setResourceKey(ResourceKey resourceKey) {
        this.resourceKey = resourceKey;
    }

    public ResourceKey getAdapterInstance() {
        return adapterInstance;
    }

    public void setAdapterInstance(ResourceKey adapterInstance) { this.adapterInstance = adapterInstance; }

    /**
     * @return type of change (ADD, DELETE, MODIFY, RESOURCE_DISCOVER, RESOURCE_CREATE, RESOURCE_DELETE)
     */
    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * Deprecated change id, kept for backward compatibility.
     */
    @Deprecated
    public String getChangeId() {
        return changeId;
    }

    /**
     * @see #getChangeId()
     */
    @Deprecated
    public void setChangeId(String changeId) {
        this.changeId = changeId;
    }

    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    public String getMetricKey() {
        return metricKey;
    }

    public void setMetricKey(String metricKey) {
        this.metricKey = metricKey;
    }

    public ChangeValue getPreviousValue() {
        return previousValue;
    }

    public void setPreviousValue(ChangeValue previousValue) {
        this.previousValue = previousValue;
    }

    public ChangeValue getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(ChangeValue currentValue) {
        this.currentValue = currentValue;
    }

    public String getPreviousXPath() {
        return previousXPath;
    }

    public void setPreviousXPath(String previousXPath) {
        this.previousXPath = previousXPath;
    }

    public String getCurrentXPath() {
        return currentXPath;
    }

    public void setCurrentXPath(String currentXPath) {
        this.currentXPath = currentXPath;
    }

    public Map<String, String> getXmlAttributes() {
        return xmlAttributes;
    }

    public void setXmlAttributes(Map<String, String> xmlAttributes) {
        this.xmlAttributes = xmlAttributes;
    }

    public XDBDocumentID getPreviousDocumentId() {
        return previousDocumentId;
    }

    public void setPreviousDocumentId(XDBDocumentID previousDocumentId) {
        this.previousDocumentId = previousDocumentId;
    }

    public XDBDocumentID getCurrentDocumentId() {
        return currentDocumentId;
    }

    public void setCurrentDocumentId(XDBDocumentID currentDocumentId) {
        this.currentDocumentId = currentDocumentId;
    }

    /**
     * The resource id of the resource to which this changelog entry refers.
     */
    public String getDocumentId() {
        return documentId;
    }

    /**
     * Private - the DocumentId is only set on construction or when copying from another changelog.
     */
    private void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    /**
     * Private - see setDocumentId; use assignGenerationId to change it from outside.
     */
    private void setGenerationId(long generationId) {
        this.generationId = generationId;
    }

    /**
     * Empty constructor for ChangeLog objects to be instantiated without enforcing generation id at time of construction.
     */
    public HisChangeLogDb() {
    }

    /**
     * Uses generation 0, so the id's UUID is the resource id plus "-0"; for example, "r1" gives
     * "r1-0".
     */
    public HisChangeLogDb(String documentId, Date evaluationTime) {
        this(documentId, 0, evaluationTime);
    }

    /**
     * refreshId works from the arguments rather than the fields, so it can run before the
     * assignments. For example, ("r1", 3, t) yields a CHANGELOG id with UUID "r1-3".
     */
    public HisChangeLogDb(String documentId, long generationId, Date evaluationTime) {
        refreshId(documentId, generationId);
        this.documentId = documentId;
        this.generationId = generationId;
        this.evaluationTime = evaluationTime;
    }

    @Override
    public String toString() {
        return "HisChangeLogDb{" +
                "documentId='" + documentId + '\'' +
                ", generationId=" + generationId +
                ", evaluationTime=" + evaluationTime +
                ", resourceKey=" + resourceKey +
                ", adapterInstance=" + adapterInstance +
                ", previousDocumentId='" + previousDocumentId + '\'' +
                ", currentDocumentId='" + currentDocumentId + '\'' +
                ", changeId='" + changeId + '\'' +
                ", changeType=" + changeType +
                ", metricKey='" + metricKey + '\'' +
                ", previousValue=" + previousValue +
                ", currentValue=" + currentValue +
                ", previousXPath='" + previousXPath + '\'' +
                ", currentXPath='" + currentXPath + '\'' +
                '}';
    }

    @Override
    protected void initFrom(IXDBSerializable data) {
        // The cast accepts only a HisChangeLogDb; any other IXDBSerializable throws
        // ClassCastException. Every XML-persisted field is copied, including the id, without
        // recomputing it. The XPath fields and attribute map are not copied, matching their
        // omission from XML.
        HisChangeLogDb obj = (HisChangeLogDb) data;
        setId(obj.getId());
        setDocumentId(obj.getDocumentId());
        setGenerationId(obj.getGenerationId());
        setEvaluationTime(obj.getEvaluationTime());
        setResourceKey(obj.getResourceKey());
        setAdapterInstance(obj.getAdapterInstance());
        setPreviousDocumentId(obj.getPreviousDocumentId());
        setCurrentDocumentId(obj.getCurrentDocumentId());
        setChangeId(obj.getChangeId());
        setChangeType(obj.getChangeType());
        setMetricKey(obj.getMetricKey());
        setPreviousValue(obj.getPreviousValue());
        setCurrentValue(obj.getCurrentValue());
    }

    @Override
    protected void modifyDocumentAfterXStreamMarshal(DocumentBuilder docBuilder, Document doc) {
        // Only values flagged as XML are expanded: a null value or a plain, set or resource-key
        // value leaves the document unchanged. The previous value is handled first, so if it
        // fails, the current value is never touched.
        if (getPreviousValue() != null && getPreviousValue().isXml()) {
            expandXmlChangeValue(docBuilder, PREVIOUS_VALUE_ELEMENT, getPreviousValue(), doc);
        }

        if (getCurrentValue() != null && getCurrentValue().isXml()) {
            expandXmlChangeValue(docBuilder, CURRENT_VALUE_ELEMENT, getCurrentValue(), doc);
        }
    }

    @Override
    protected boolean namespaceAwareDocumentBuilderRequired() {
        // Always true: this record asks for a namespace-aware document builder.
        return true;
    }

    /**
     * Wrapping the text in one as-is-xml element lets fragments with several top-level nodes parse
     * as a single document; for example, "<a/><b/>" becomes "<as-is-xml><a/><b/></as-is-xml>". A
     * null text skips the whole expansion.
     */
    private void expandXmlChangeValue(DocumentBuilder docBuilder, String valueElementName, ChangeValue value, Document doc) {
        String xmlText = value.getValue();
        if (xmlText != null) {
            xmlText = AS_IS_XML_ELEMENT_OPEN + xmlText + AS_IS_XML_ELEMENT_CLOSE;

            // getElementsByTagName searches every descendant of the root, so the name must occur
            // exactly once. Zero matches, or a second match anywhere in the tree, raise
            // DaoException.
            NodeList nodes = doc.getDocumentElement().getElementsByTagName(valueElementName);

            if (nodes.getLength() != 1) {
                throw new DaoException("The " + valueElementName + " element was not found in the XML document. Failed to update the document.");
            }

            Element valueElement = (Element)nodes.item(0);

            try {
                // A node from another document cannot be appended directly, so the parsed wrapper
                // is deep-imported first. It then becomes the last child of the value element,
                // after the text XStream wrote there. Parse, DOM and I/O failures become a
                // DaoException that carries the wrapped text.
                Document valueDoc = docBuilder.parse(new InputSource(new StringReader(xmlText)));
                valueElement.appendChild(doc.importNode(valueDoc.getDocumentElement(), true));
            } catch (SAXException|DOMException|IOException e) {
                throw new DaoException("XML parsing exception. Failed to create a new document. As-is-xml: " + xmlText, e);
            }
        }
    }

    @Override
    public ObjectType getObjectType() {
        return thisObjectType;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every persisted field, including generationId. The XPath fields and
        // xmlAttributes play no part, so records that differ only in those are equal, which
        // matches hashCode.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HisChangeLogDb that = (HisChangeLogDb) o;

        if (generationId != that.generationId) return false;
        if (documentId != null ? !documentId.equals(that.documentId) : that.documentId != null)
            return false;
        if (adapterInstance != null ? !adapterInstance.equals(that.adapterInstance) : that.adapterInstance != null)
            return false;
        if (changeId != null ? !changeId.equals(that.changeId) : that.changeId != null)
            return false;
        if (changeType != that.changeType) return false;
        if (currentDocumentId != null ? !currentDocumentId.equals(that.currentDocumentId) : that.currentDocumentId != null)
            return false;
        if (currentValue != null ? !currentValue.equals(that.currentValue) : that.currentValue != null)
            return false;
        if (documentId != null ? !documentId.equals(that.documentId) : that.documentId != null) return false;
        if (evaluationTime != null ? !evaluationTime.equals(that.evaluationTime) : that.evaluationTime != null)
            return false;
        if (metricKey != null ? !metricKey.equals(that.metricKey) : that.metricKey != null)
            return false;
        if (previousDocumentId != null ? !previousDocumentId.equals(that.previousDocumentId) : that.previousDocumentId != null)
            return false;
        if (previousValue != null ? !previousValue.equals(that.previousValue) : that.previousValue != null)
            return false;
        if (resourceKey != null ? !resourceKey.equals(that.resourceKey) : that.resourceKey != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = documentId != null ? documentId.hashCode() : 0;
        // Folds the 64-bit generation into 32 bits by XOR of its high and low halves; for example,
        // 5 gives 5 and 2^32 gives 1.
        result = 31 * result + (int) (generationId ^ (generationId >>> 32));
        result = 31 * result + (evaluationTime != null ? evaluationTime.hashCode() : 0);
        result = 31 * result + (resourceKey != null ? resourceKey.hashCode() : 0);
        result = 31 * result + (adapterInstance != null ? adapterInstance.hashCode() : 0);
        result = 31 * result + (previousDocumentId != null ? previousDocumentId.hashCode() : 0);
        result = 31 * result + (currentDocumentId != null ? currentDocumentId.hashCode() : 0);
        result = 31 * result + (changeId != null ? changeId.hashCode() : 0);
        result = 31 * result + (changeType != null ? changeType.hashCode() : 0);
        result = 31 * result + (metricKey != null ? metricKey.hashCode() : 0);
        result = 31 * result + (previousValue != null ? previousValue.hashCode() : 0);
        result = 31 * result + (currentValue != null ? currentValue.hashCode() : 0);
        return result;
    }

    public static XStream getXStream() {
        // The anonymous subclass wraps the mapper chain, so every member lookup passes the
        // as-is-xml filter below before reaching the default mapper.
        XStream xstream = new XStream(new StaxDriver()) {
            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    // Intercept the xstream Mapper object and skip marshalling the AS_IS_XML
                    // element.
                    @Override
                    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                        // The name test runs first, and any other name falls through to the
                        // default rule, so annotations such as XStreamOmitField still take effect.
                        return !fieldName.equals(AS_IS_XML_ELEMENT) && super.shouldSerializeMember(definedIn, fieldName);
                    }
                };
            }
        };

        // Processing this class registers the aliases and converters declared on it and on the
        // nested types its fields use, so none of them is registered by hand.
        xstream.processAnnotations(HisChangeLogDb.class);
        // With references turned off, an object that appears twice is written in full each time
        // instead of as a reference to its first occurrence.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.registerConverter(new XDBDocumentIDConverter());
        xstream.registerConverter(new DomConverter());
        return xstream;
    }

    @Override
    protected XStream getXStreamObject() {
        // Returns the shared static instance rather than building a new XStream on each call.
        return xstream;
    }

    /**
     * Sets the generation, then rebuilds the id from the current documentId; for example, "r1"
     * with generation 9 gives UUID "r1-9". A null documentId is concatenated as the text "null".
     */
    public void assignGenerationId(long generationId) {
        setGenerationId(generationId);
        refreshId(getDocumentId(), generationId);
    }

    private void refreshId(String documentId, long generationId) {
        setId(getChangelogIdFromResourceId(documentId, generationId));
    }

    /**
     * Returns the text before the first "--", or the whole string if there is none; for example,
     * "r1--7" gives "r1". A null argument throws NullPointerException.
     */
    public static String getResourceIdFromChangelogId(String changeLogId) {
        String changeLogKey[] = changeLogId.split("--");
        return changeLogKey[0];
    }

    /**
     * Drops the part after the last hyphen, which reverses getChangelogIdFromResourceId for a
     * non-negative generation even when the resource id contains hyphens: "a-b-c-4" gives "a-b-c".
     * With no hyphen, the error is logged and the input is returned unchanged.
     */
    public static String getResourceIdFromChangelogIdAndGeneration(String changeLogId) {
        int lastIndex = changeLogId.lastIndexOf('-');
        if (lastIndex == -1) {
            logger.error("Invalid uuid of changelog " + changeLogId);
            return changeLogId;
        }
        return changeLogId.substring(0, lastIndex);
    }

    /**
     * Utility function to create a changelog id from a resource id and a generation id
     */
    public static XDBDocumentID getChangelogIdFromResourceId(String resourceId, long generationId) {
        // Always typed CHANGELOG. The UUID text is the resource id, a hyphen, then the generation
        // in decimal; for example, ("r1", 12) gives "r1-12".
        XDBDocumentID xdbId = new XDBDocumentID();
        xdbId.setType(ObjectType.CHANGELOG);
        xdbId.setUUID(resourceId+"-" + generationId);
        return xdbId;
    }
}
