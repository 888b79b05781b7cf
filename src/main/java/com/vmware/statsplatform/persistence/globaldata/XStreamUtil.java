/*
 * Maps class keys to XStream instances so stored global data can be serialized and deserialized as
 * XML or JSON. Each known data type is registered up front with one XML and one Jettison JSON
 * instance, all allowed to read types under the project's packages. Any other key is resolved on
 * first use through xstream.properties, or used as a class name, and the instances built are
 * cached in the same maps. To read data, the key is taken from the XML root element name or the
 * first JSON name, and that key's XStream then unmarshals the text; writing picks the XStream from
 * the value's class instead. Map reads and on-demand registration all synchronize on the class.
 */
package com.vmware.statsplatform.persistence.globaldata;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.ConfigUtil;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.exception.GlobalDataPersistenceException;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.AlertPluginMetadata;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateData;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateRelationData;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateRuleData;
import com.vmware.statsplatform.persistence.plugin.NotificationPluginRelationData;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.statsplatform.persistence.symptom.ComparisonSymptomData;
import com.vmware.statsplatform.persistence.symptom.SymptomData;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XStreamUtil {
    private static Logger logger = Logger.getLogger(XStreamUtil.class);

    /**
     * Loaded in the static block from xstream.properties; maps a class key to the fully qualified
     * class name used when no XStream is cached for that key.
     */
    private static Properties prop;

    // break up the XStream objects for xml and json into two separate maps
    protected static Map<String, XStream> xmlKeyClassMap = new HashMap<String, XStream>();
    /**
     * Keyed by class key, either an alias such as "SMPackage" or a fully qualified class name.
     */
    protected static Map<String, XStream> jsonKeyClassMap = new HashMap<String, XStream>();
    static {
        // register StatsAttributePackage
        xmlKeyClassMap.put(StatsAttributePackage.KEY, StatsAttributePackage.getXStream());
        // The XML entries reuse each type's shared instance, while the JSON ones are built fresh
        // over Jettison.
        jsonKeyClassMap.put(StatsAttributePackage.KEY,
                            StatsAttributePackage.getXStream(new JettisonMappedXmlDriver()));
        // register SMPackage
        xmlKeyClassMap.put("SMPackage", SMPackage.getXStream());
        jsonKeyClassMap.put("SMPackage", SMPackage.getXStream(new JettisonMappedXmlDriver()));
        // register AlertPluginMetadata
        xmlKeyClassMap.put("AlertPluginMetadata", AlertPluginMetadata.getXStream());
        jsonKeyClassMap.put("AlertPluginMetadata", AlertPluginMetadata.getXStream(new JettisonMappedXmlDriver()));
        // register AlertPluginInstanceConfig
        xmlKeyClassMap.put("AlertPluginInstanceConfig", AlertPluginInstanceConfig.getXStream());
        jsonKeyClassMap.put("AlertPluginInstanceConfig",
                            AlertPluginInstanceConfig.getXStream(new JettisonMappedXmlDriver()));
        // register NotificationRuleData
        xmlKeyClassMap.put("NotificationRule", NotificationRuleData.getXStream());
        jsonKeyClassMap.put("NotificationRule",
                            NotificationRuleData.getXStream(new JettisonMappedXmlDriver()));
        // register NotificationPluginRelationData
        xmlKeyClassMap.put("RelationNotificationPlugin", NotificationPluginRelationData.getXStream());
        jsonKeyClassMap.put("RelationNotificationPlugin",
                            NotificationPluginRelationData.getXStream(new JettisonMappedXmlDriver()));
        // register EmailTemplateData
        xmlKeyClassMap.put("EmailTemplate", EmailTemplateData.getXStream());
        jsonKeyClassMap.put("EmailTemplate",
                            EmailTemplateData.getXStream(new JettisonMappedXmlDriver()));
        // register EmailTemplateRuleData
        xmlKeyClassMap.put("EmailTemplateRule", EmailTemplateRuleData.getXStream());
        jsonKeyClassMap.put("EmailTemplateRule",
                            EmailTemplateRuleData.getXStream(new JettisonMappedXmlDriver()));
        // register EmailTemplateRelationData
        xmlKeyClassMap.put("RelationEmailTemplate", EmailTemplateRelationData.getXStream());
        jsonKeyClassMap.put("RelationEmailTemplate",
                            EmailTemplateRelationData.getXStream(new JettisonMappedXmlDriver()));
        // register SuperMetric
        xmlKeyClassMap.put(SuperMetric.KEY, SuperMetric.getXStream());
        jsonKeyClassMap.put(SuperMetric.KEY,
                            SuperMetric.getXStream(new JettisonMappedXmlDriver()));
        //register SymptomDefinitionData
        xmlKeyClassMap.put(SymptomDefinitionData.KEY, SymptomDefinitionData.getXStream());
        jsonKeyClassMap.put(SymptomDefinitionData.KEY, SymptomDefinitionData.getXStream(new JettisonMappedXmlDriver()));
        //register SymptomData
        xmlKeyClassMap.put(SymptomData.KEY, SymptomData.getXStream());
        jsonKeyClassMap.put(SymptomData.KEY, SymptomData.getXStream(new JettisonMappedXmlDriver()));
        //register ComparisonSymptomData
        xmlKeyClassMap.put(ComparisonSymptomData.KEY, ComparisonSymptomData.getXStream());
        jsonKeyClassMap.put(ComparisonSymptomData.KEY, ComparisonSymptomData.getXStream(new JettisonMappedXmlDriver()));
        //register SymptomTypeData
        xmlKeyClassMap.put(SymptomTypeData.KEY, SymptomTypeData.getXStream());
        jsonKeyClassMap.put(SymptomTypeData.KEY, SymptomTypeData.getXStream(new JettisonMappedXmlDriver()));
        // the registered types are read back from the store
        for (XStream registered : xmlKeyClassMap.values()) {
            allowStoredTypes(registered);
        }
        for (XStream registered : jsonKeyClassMap.values()) {
            allowStoredTypes(registered);
        }

        // register from config
        prop = new Properties();
        String filePath = null;
        try {
            filePath = ConfigUtil.getPersistenceConfigDir() + File.separator + "xstream.properties";
            try (FileInputStream in = new FileInputStream(filePath)) {
                prop.load(in);
            }
        } catch (Exception e) {
            String errorMsg = "Error when loading " + filePath;
            logger.error(errorMsg);
            throw new RuntimeException(e.getMessage());
        }
    }

    /** Lets the XStream read the types of this layer and its model besides the standard ones. */
    private static void allowStoredTypes(XStream xstream) {
        // The ** wildcard admits these packages and every subpackage below them.
        xstream.allowTypesByWildcard(new String[] { "com.vmware.**", "com.integrien.**" });
        // The case-insensitive comparator is a private JDK class, so it is allowed by its runtime
        // class; this lets stored data that records this comparator be read back.
        xstream.allowTypes(new Class[] { String.CASE_INSENSITIVE_ORDER.getClass() });
    }

    /**
     * Returns null for a null key; on a cache miss, generateAndRegisterXStream builds and caches
     * an XStream, and it throws if no class is found.
     */
    private static XStream resolveXStream(String key, XStreamType type) {
        if (key == null) {
            return null;
        }
        XStream xstream;
        synchronized (XStreamUtil.class) {
            switch (type) {
            case JSON: xstream = jsonKeyClassMap.get(key); break;
            case XML: xstream = xmlKeyClassMap.get(key); break;
            default:
                xstream = xmlKeyClassMap.get(key);
            }
        }

        if (xstream == null) {
            xstream = generateAndRegisterXStream(key, type);
        }

        return xstream;
    }

    public enum XStreamType {XML, JSON};

    /**
     * Resolves the key to a class name through xstream.properties, falling back to the key itself;
     * e.g. a key "com.example.Foo" with no property entry loads that class. Loading tries
     * Class.forName, then the system class loader, then the thread context loader, and only a
     * failure of the last one reaches the catch below.
     */
    private static XStream generateAndRegisterXStream(String classKey, XStreamType type) {
        String className = prop.getProperty(classKey);
        if(className == null) {
            logger.debug("The pair for " + classKey + " is not registered in xstream.properties" +
                    ". So it must be a POJO. Loading the class directly using its class name");
            className = classKey;
        }
        XStream xstream = null;
        try {
            Class<?> clazz = null;
            try{
                clazz = Class.forName(className);
            } catch (Exception e) {
                try{
                    clazz = ClassLoader.getSystemClassLoader().loadClass(className);
                } catch (Exception e1) {
                    clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                }
            }
            switch (type) {
            case JSON: xstream = getJsonXStream(clazz); break;
            case XML: xstream = getXStream(clazz); break;
            default:
                xstream = getXStream(clazz); break;
            }
            return xstream;
        } catch (ClassNotFoundException e) {
            logger.error("Error when generate and register xstream object for " + classKey);
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * deserialize the XML object
     * @param key
     * @param xml
     * @return Object
     * @throws GlobalDataPersistenceException
     */
    public static IGlobalSerializable convert(String key, String xml) throws GlobalDataPersistenceException {
        // Null key, null text or no XStream yields null; the cast throws ClassCastException if the
        // stored type does not implement IGlobalSerializable.
        XStream xstream = resolveXStream(key, XStreamType.XML);
        if (xstream != null && xml != null) {
            return (IGlobalSerializable)xstream.fromXML(xml);
        }
        return null;
    }

    /**
     * deserialize json object
     * @param key
     * @param json
     * @return Object
     * @throws GlobalDataPersistenceException
     */
    public static IGlobalSerializable convertFromJson(String key, String json) throws GlobalDataPersistenceException {
        // The Jettison-backed instance is used, so fromXML here parses JSON text.
        XStream xstream = resolveXStream(key, XStreamType.JSON);
        if (xstream != null && json != null) {
            return (IGlobalSerializable)xstream.fromXML(json);
        }
        return null;
    }

    /**
     * A null type is treated as XML.
     */
    private static IGlobalSerializable convert(String key, String value, XStreamType type) {
        if (type == null) {
            type = XStreamType.XML;
        }
        switch (type) {
        case JSON: return convertFromJson(key, value);
        case XML: return convert(key, value);
        default:
            return convert(key, value);
        }
    }

    /**
     * The root element's name is the class key; e.g. a root of SuperMetric selects the SuperMetric
     * registration.
     */
    public static String extractClassKey(Element dom) {
        if (dom == null) {
            return null;
        }
        return dom.getNodeName();
    }

    /**
     * deserialize the DOM element
     * @param key
     * @param dom
     * @return Object
     * @throws GlobalDataPersistenceException
     */
    public static IGlobalSerializable convert(String key, Element dom) throws GlobalDataPersistenceException {
        XStream xstream = resolveXStream(key, XStreamType.XML);
        if (xstream != null && dom != null) {
            // Reads straight from the DOM tree through DomReader, so the text is not parsed again.
            return (IGlobalSerializable)xstream.unmarshal(new DomReader(dom));
        }
        return null;
    }
    
    /**
     * Jettison writes the root as a single top-level name, e.g. {"SuperMetric":{...}} gives
     * "SuperMetric"; with more names, the first one returned by getNames is used. Returns null for
     * invalid JSON or an empty object.
     */
    public static String extractClassKeyFromJson(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            logger.error("Error parsing json string: " + json, e);
            return null;
        }
        String[] names = JSONObject.getNames(jsonObject);
        if (names == null || names.length == 0) {
            return null;
        }
        return names[0];
    }

    /**
     * A null type falls back to XML parsing.
     */
    private static String extractClassKey(String value, XStreamType type) {
        if (type == null) {
            return extractClassKey(value);
        }
        switch (type) {
        case JSON : return extractClassKeyFromJson(value);
        case XML: return extractClassKey(value);
        default :
            return extractClassKey(value);
        }
    }
    
    /**
     * Parses the whole string into a DOM just to read the root name; any parse error is logged
     * with the input and gives null.
     */
    public static String extractClassKey(String xmlStr) {
        if (xmlStr == null) {
            return null;
        }
        
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so no external entities are resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlStr));
            Document doc = db.parse(is);
            Element element = doc.getDocumentElement();
            return extractClassKey(element);
        } catch (Exception e) {
            logger.error("Error extracting classKey for xmlStr: " + xmlStr, e);
        }
        return null;
    }

    /**
     * Annotated classes use the simple name, others the fully qualified name; e.g. SuperMetric
     * gives "SuperMetric", which equals its KEY, so its preregistered instance is found by class.
     */
    public static String getClassKey(Class<?> clazz)
    {
        if (clazz.isAnnotationPresent(XStreamAlias.class)) {
            return clazz.getSimpleName();
        } else {
            return clazz.getName();
        }
    }

    /**
     * Returns the cached XML XStream for the class key, or builds one with the per-type factory
     * settings plus the allowed types. A newly built XML entry also creates the matching JSON
     * entry if that one is missing.
     */
    public static synchronized XStream getXStream(Class<?> clazz)
    {
        String key = getClassKey(clazz);
        XStream xstream = xmlKeyClassMap.get(key);
        if (xstream == null) {
            xstream = new XStream(new StaxDriver());
            xstream.processAnnotations(clazz);
            allowStoredTypes(xstream);
            xstream.setMode(XStream.NO_REFERENCES);
            xstream.registerConverter(new XDBDocumentIDConverter());
            logger.debug("Putting xstream for class Key: "+key);
            xmlKeyClassMap.put(key, xstream);

            getJsonXStream(clazz, key);
        }
        return xstream;
    }
    
    /**
     * Both overloads share the class lock with resolveXStream, so the check-then-put cannot create
     * two instances for one key.
     */
    private static synchronized XStream getJsonXStream(Class<?> clazz, String key)
    {
        XStream xstream = jsonKeyClassMap.get(key);
        if (xstream == null) {
            xstream = new XStream(new JettisonMappedXmlDriver());
            xstream.processAnnotations(clazz);
            allowStoredTypes(xstream);
            xstream.setMode(XStream.NO_REFERENCES);
            xstream.registerConverter(new XDBDocumentIDConverter());
            logger.debug("Putting xstream for class Key: "+key);
            jsonKeyClassMap.put(key, xstream);
        }
        return xstream;
    }

    /**
     * A null type gives the XML instance.
     */
    private static XStream getXStream(Class<?> clazz, XStreamType type) {
        if (type == null) {
            return getXStream(clazz);
        }
        switch (type) {
        case JSON: return getJsonXStream(clazz);
        case XML: return getXStream(clazz);
        default:
            return getXStream(clazz);
        }
    }

    public static XStream getJsonXStream(Class<?> clazz)
    {
        String key = getClassKey(clazz);
        return getJsonXStream(clazz, key);
    }
    
    /**
     * Picks the XStream by the value's runtime class, creating and caching it on first use;
     * returns null for a null value.
     */
    public static String serialize(IGlobalSerializable value, XStreamType type) {
        if (value == null) {
            return null;
        }
        XStream xStream = getXStream(value.getClass(), type);
        if (xStream == null) {
            logger.error("Could not load xstream for value class: " + value.getClass().getSimpleName());
            return null;
        }
        return xStream.toXML(value);
    }
    
    /**
     * Reads the class key from the text itself, then converts with that key; e.g. XML with a
     * SuperMetric root is read by the XStream registered under SuperMetric.KEY. A null type is
     * treated as XML in both steps.
     */
    public static IGlobalSerializable deserialize(String value, XStreamType type) {
        String classType = extractClassKey(value, type);
        if (classType == null) {
            logger.error("ClassKey null for value: " + value);
            return null;
        }
        return convert(classType, value, type);
    }
}
