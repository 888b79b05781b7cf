/*
 * Builds a tree of DataField nodes describing how a class, by default HisResourceData, maps to
 * XStream XML, by reflecting over declared fields of the class and its superclasses and following
 * XStream annotations. getHisResourceData caches the tree for HisResourceData;
 * buildDataRepresentation creates a fresh Builder per call, whose recursive method descends into
 * field types, array component types and generic element types. Any annotation or field shape the
 * builder does not model raises IllegalStateException and aborts the whole description. Leaf types
 * come from the static WRAPPER_TYPES set, and prettyPrint renders a finished tree as indented
 * text.
 */
package com.vmware.statsplatform.persistence.his;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamContainedType;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamConverters;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamImplicitCollection;
import com.thoughtworks.xstream.annotations.XStreamInclude;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.vmware.statsplatform.persistence.XDBSearchableStringConverter;
import com.vmware.statsplatform.persistence.util.XmlListConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Retrieves the class structure to be persisted, following the XStream annotations, and reports
 * the XStream features it does not support as errors.
 *
 * The structure of the data is stored in "DataField" objects. The "hisResourceData" field (and the corresponding
 * "getHisResourceData()" method) gives you the toplevel object describing HisResourceData.
 *
 * The data can be printed like this:
 *
 *      ResourceDataAutoDescribe.getHisResourceData().prettyString()
 */
public class ResourceDataAutoDescribe {

    private static final Logger logger = LoggerFactory.getLogger(ResourceDataAutoDescribe.class);

    /**
     * Types treated as leaves of the structure; their members are not described.
     */
    private static final Set<Class<?>> WRAPPER_TYPES = getPrimitiveTypes();

    /**
     * Cached tree for HisResourceData, filled on the first getHisResourceData call and returned
     * unchanged afterwards.
     */
    private static DataField hisResourceData;

    /**
     * Describes the contents of objects to be stored.
     */
    public static class DataField {

        /**
         * Key under which a non-implicit collection node stores its element type's description;
         * angle brackets cannot appear in a Java field name, and isImplicitCollection tests for
         * this key.
         */
        public static final String COLLECTION_TYPE = "<type>";

        /**
         * Type nodes use the simple name or XStreamAlias, a non-implicit collection wrapper uses
         * the Java field name, and an XmlListConverter field uses "String".
         */
        private String name;
        /**
         * Set only from an XStreamAsAttribute field annotation.
         */
        private boolean attribute;
        /**
         * Set for array, collection and implicit map fields, including XmlListConverter fields,
         * which become a String node carrying this flag.
         */
        private boolean collection;
        /**
         * Children keyed by XML name (field alias, implicit item name, or Java field name); as a
         * HashMap, its iteration order in prettyPrint and toString is unspecified.
         */
        private Map<String, DataField> fields = new HashMap<>();

        public DataField(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "DataField [name=" + name + ", attribute=" + attribute + ", collection=" + collection + ", fields="
                    + fields + "]";
        }

        public String prettyString() {
            return prettyPrint(this, "");
        }

        void addField(String name, DataField field) {
            fields.put(name, field);
        }

        public String getName() {
            return name;
        }
        void setName(String name) {
            this.name = name;
        }
        public boolean isAttribute() {
            return attribute;
        }
        void setAttribute(boolean attribute) {
            this.attribute = attribute;
        }
        public boolean isCollection() {
            return collection;
        }
        void setCollection(boolean collection) {
            this.collection = collection;
        }
        public Map<String, DataField> getFields() {
            return fields;
        }
        void setFields(Map<String, DataField> fields) {
            this.fields = fields;
        }

        /**
         * Tells whether this is an implicit collection, i.e. one stored without a wrapping collection element.
         *
         * DO NOT key off the "collection" attribute because that is also set for non-implicit collections.
         */
        public boolean isImplicitCollection() {
            // Example: a List<Foo> field without XStreamImplicit yields a wrapper holding Foo
            // under "<type>", so false; with XStreamImplicit the Foo node itself carries the flag,
            // so true. An XmlListConverter field also gives true, since its String node has the
            // flag but no "<type>" entry.
            return collection && !fields.containsKey(COLLECTION_TYPE);
        }
    }

    /**
     * Interface: get data of ResourceData object. Builds it on the fly if needed.
     */
    public static DataField getHisResourceData() {
        // Every caller receives the same tree instance, and getFields exposes its maps directly.
        if (hisResourceData == null) hisResourceData = buildDataRepresentation(HisResourceData.class);
        return hisResourceData;
    }

    /**
     * The following method generically describes the structure of the given class.
     */
    public static DataField buildDataRepresentation(Class<?> clazz) {
        // A new Builder per call starts with an empty encounteredClasses set, so cycle tracking
        // never carries over between calls.
        return new Builder().buildDataRepresentation(clazz);
    }

    /**
     * @return true if the class is one of the predefined leaf types
     */
    private static boolean isPrimitiveType(Class<?> clazz) {
        // Membership is by exact class: int.class and other primitive classes are absent, and
        // subclasses of listed types do not match.
        return WRAPPER_TYPES.contains(clazz);
    }

    /**
     * Predefined leaf types: wrapper classes, String, and Enum (which also stops walking up
     * the superclass chain of enums).
     */
    private static Set<Class<?>> getPrimitiveTypes() {
        Set<Class<?>> ret = new HashSet<Class<?>>();
        ret.add(Boolean.class);
        ret.add(Character.class);
        ret.add(Byte.class);
        ret.add(Short.class);
        ret.add(Integer.class);
        ret.add(Long.class);
        ret.add(Float.class);
        ret.add(Double.class);
        ret.add(Void.class);
        ret.add(String.class);
        ret.add(Enum.class);
        return ret;
    }

    /**
     * Helper class that walks class structures via reflection.
     */
    private static class Builder {

        /**
         * Holds only the classes on the current recursion path, since each call removes its class
         * in finally; a type may recur in sibling fields, but a type reachable from itself fails.
         */
        private Set<Class<?>> encounteredClasses = new HashSet<>();

        enum CollectionType {
            NONE, ARRAY, COLLECTION, MAP
        }

        DataField buildDataRepresentation(Class<?> clazz) {

            // Example: if Foo has a Bar field and Bar has a Foo field, building Foo reaches Foo
            // again while it is still in the set and throws here.
            if (encounteredClasses.contains(clazz)) {
                throw new IllegalStateException("Fatal: Recursive class representation found: "+clazz.getSimpleName());
            }
            encounteredClasses.add(clazz);

            try {
                String className = clazz.getSimpleName();
                XStreamAlias alias = clazz.getAnnotation(XStreamAlias.class);
                if (alias != null) className = alias.value();

                DataField rc = new DataField(className);

                // Leaves end here with no children; isEnum catches concrete enum classes, which
                // the exact-match set would not.
                if (ResourceDataAutoDescribe.isPrimitiveType(clazz) || clazz.isEnum()) {
                    return rc;
                }

                // Collects the class's own and inherited fields into one node; after a
                // WRAPPER_TYPES class the next step is null, and a null superclass also ends it.
                // For int.class there are no declared fields, so it yields an empty "int" node.
                for (Class<?> c = clazz; c != null; c = isPrimitiveType(c) ? null : c.getSuperclass()) {

                    // Any of these class-level annotations anywhere in the hierarchy aborts the
                    // whole description.
                    if (c.getAnnotation(XStreamImplicitCollection.class) != null ||
                        c.getAnnotation(XStreamInclude.class) != null ||
                        c.getAnnotation(XStreamConverter.class) != null ||
                        c.getAnnotation(XStreamConverters.class) != null
                    ) {
                        throw new IllegalStateException("Fatal: Unsupported class annotation in class "+c.getSimpleName());
                    }

                    Field[] fields = c.getDeclaredFields();
                    for (Field field : fields) {

                        if (field.getAnnotation(XStreamContainedType.class) != null) {
                            throw new IllegalStateException("Fatal: Unsupported field annotation in class "+c.getSimpleName());
                        }

                        // Skipped fields are XStreamOmitField ones, DOM Element values, synthetic
                        // fields and statics; none of them reach the tree or the duplicate check.
                        if (field.getAnnotation(XStreamOmitField.class) != null ||
                                field.getType().equals(Element.class) ||
                                field.isSynthetic() ||
                                Modifier.isStatic(field.getModifiers())
                        ) {
                            continue;
                        }

                        // Only these two converters are supported
                        XStreamConverter converterAnnotation = field.getAnnotation(XStreamConverter.class);
                        // Other converters are rejected; XmlListConverter turns a collection into
                        // a String node below, while an XDBSearchableStringConverter field is
                        // described by its declared type as if unconverted.
                        if (converterAnnotation != null &&
                            converterAnnotation.value() != XmlListConverter.class &&
                            converterAnnotation.value() != XDBSearchableStringConverter.class
                        ) {
                            throw new IllegalStateException("Fatal: Unsupported converter in class "+c.getSimpleName()+": "+converterAnnotation.value().getName());
                        }

                        /**
                         * Determine whether the declared field type is an array, a collection or a map.
                         */
                        CollectionType collType = CollectionType.NONE;
                        // For a concrete class only its directly declared interfaces are checked:
                        // ArrayList declares List, and List declares Collection, so ArrayList is
                        // COLLECTION. An interface type is checked itself.
                        if (field.getType().isArray()) {
                            collType = CollectionType.ARRAY;
                        } else if (!field.getType().isInterface()) {
                            for (Class<?> intf : field.getType().getInterfaces()) {
                                collType = determineCollectionType(intf);
                                // The first interface that classifies as a collection or map
                                // decides.
                                if (collType != CollectionType.NONE) break;
                            }
                        } else {
                            collType = determineCollectionType(field.getType());
                        }

                        /**
                         * Default XML field name (only paying attention to XStreamAlias for field names)
                         */
                        String xstreamFieldName = field.getName();
                        {
                            XStreamAlias aliasAnnotation = field.getAnnotation(XStreamAlias.class);
                            if (aliasAnnotation != null) {
                                xstreamFieldName = aliasAnnotation.value();
                            }
                        }

                        /**
                         * Main step: if this is a collection, then wrap the collected type into it,
                         * else describe plain type.
                         */
                        DataField child;
                        // A non-collection field's node is the full recursive description of its
                        // declared type.
                        if (collType == CollectionType.NONE) {
                            child = buildDataRepresentation(field.getType());
                        } else {

                            // Check for string encoder
                            if (converterAnnotation != null && converterAnnotation.value() == XmlListConverter.class) {
                                // The element type of an XmlListConverter collection is never
                                // visited.
                                child = new DataField(String.class.getSimpleName());
                            } else {

                                // Plain collection types as arrays, sets, lists or maps
                                DataField containedChild;
                                {
                                    XStreamImplicit implicitAnnotation = field.getAnnotation(XStreamImplicit.class);

                                    if (collType == CollectionType.ARRAY) {
                                        // Foo[] describes Foo; arrays need neither generics nor
                                        // XStreamImplicit.
                                        containedChild = buildDataRepresentation(field.getType().getComponentType());
                                    }
                                    // Other collection types must be parameterized
                                    else if (field.getGenericType() instanceof ParameterizedType) {

                                        // A Map field without XStreamImplicit fails here even when
                                        // it is parameterized.
                                        if (collType == CollectionType.MAP && implicitAnnotation == null) {
                                            // Only implicit maps are supported
                                            throw new IllegalStateException("Fatal: Non-implicit maps not supported in class "+c);
                                        }

                                        ParameterizedType type = (ParameterizedType) field.getGenericType();
                                        if (type.getActualTypeArguments().length == 0) {
                                            throw new IllegalStateException("Fatal: Unparameterized collection class " + c + ": " + type);
                                        }

                                        // Collections describe type argument 0 and maps argument
                                        // 1, so Map<String, Foo> describes Foo and the key type is
                                        // not recorded.
                                        Type dataType = collType == CollectionType.COLLECTION ?
                                                type.getActualTypeArguments()[0] :
                                                type.getActualTypeArguments()[1];

                                        // Example: List<List<Foo>> fails here because the element
                                        // type is itself parameterized.
                                        if (dataType instanceof ParameterizedType) {
                                            throw new IllegalStateException("Fatal: Nested parameterized collections not supported in class "+c+": " + type);
                                        }

                                        try {
                                            String childClassName;
                                            // Type.toString of a Class is "class " or "interface "
                                            // plus its binary name, e.g. "class java.lang.String",
                                            // which Class.forName accepts once the prefix is cut
                                            // off.
                                            if (dataType.toString().startsWith("class ")) {
                                                childClassName = dataType.toString().substring("class ".length());
                                            } else {
                                                childClassName = dataType.toString().substring("interface ".length());
                                            }
                                            containedChild = buildDataRepresentation(Class.forName(childClassName));

                                        } catch (ClassNotFoundException e) {
                                            // Wrapping keeps every builder failure the same
                                            // unchecked exception type.
                                            throw new IllegalStateException("Fatal: Class not found: " + e, e);
                                        }

                                    } else {
                                        // A raw List or Map field has no element type to describe,
                                        // so it is rejected.
                                        throw new IllegalStateException("Fatal: Unparameterized collection class " + c + ": " + field.getType());
                                    }

                                    /**
                                     * Implicit collections use the contained class as the child, named by the
                                     * item field name or else the contained type's name. Otherwise the
                                     * contained type is put under a collection node named after the field.
                                     */
                                    if (implicitAnnotation != null) {

                                        // manually entered field name overrides the type name
                                        child = containedChild;
                                        // Example: XStreamImplicit on a List<Foo> field with no
                                        // itemFieldName puts the Foo node under key "Foo" (or
                                        // Foo's alias); two such fields with the same element type
                                        // collide in the duplicate check.
                                        if (StringUtils.isNotEmpty(implicitAnnotation.itemFieldName())) {
                                            xstreamFieldName = implicitAnnotation.itemFieldName();
                                        } else {
                                            xstreamFieldName = containedChild.name;
                                        }

                                    } else {
                                        // The wrapper's node name is the Java field name, while
                                        // the parent's key still follows the field's XStreamAlias.
                                        child = new DataField(field.getName());
                                        child.addField(DataField.COLLECTION_TYPE, containedChild);
                                    }
                                }

                                // Marks the wrapper node or, for implicit collections, the element
                                // node itself; containedChild was freshly built by this call, so
                                // the flag touches no other field's description.
                                child.setCollection(true);

                            }
                        }

                        /**
                         * Attribute processing
                         */
                        XStreamAsAttribute attributeAnnotation = field.getAnnotation(XStreamAsAttribute.class);
                        if (attributeAnnotation != null) {
                            // Applied to whichever node represents the field, so an attribute can
                            // also be a collection.
                            child.setAttribute(true);
                        }

                        /**
                         * Insert into object tree
                         */
                        if (rc.getFields().containsKey(xstreamFieldName)) {
                            // Inherited fields share the node with the subclass's fields, so equal
                            // XML names across the hierarchy also fail here.
                            throw new IllegalStateException("Fatal: Duplicate field '"+xstreamFieldName+"' in class "+c.getSimpleName());
                        }
                        rc.addField(xstreamFieldName, child);
                    }
                }

                return rc;
            } finally {
                // Runs on both return and exception, so the set only ever holds the ancestors of
                // the class being built.
                encounteredClasses.remove(clazz);
            }
        }

        /**
         * Accepts the type itself or a type whose directly declared interfaces include Collection
         * or Map; List and Set qualify, but an interface two levels below Collection does not.
         */
        private CollectionType determineCollectionType(Class<?> field) {
            if (field.isArray()) {
                return CollectionType.ARRAY;
            } else if (field.equals(Collection.class) ||
                    ArrayUtils.contains(field.getInterfaces(), Collection.class)) {
                return CollectionType.COLLECTION;
            } else if (field.equals(Map.class) ||
                    ArrayUtils.contains(field.getInterfaces(), Map.class)) {
                return CollectionType.MAP;
            } else {
                return CollectionType.NONE;
            }
        }
    }

    /**
     * pretty print method
     */
    private static String prettyPrint(DataField data, String indent) {
        StringBuilder builder = new StringBuilder();
        builder
                .append(data.name)
                .append(" (attribute: ")
                .append(data.attribute)
                .append(", collection: ")
                .append(data.collection)
                .append(")")
                .append(System.lineSeparator())
        ;
        // Each level adds four spaces, and each child prints as its key followed by its own node
        // line, e.g. "    items: Item (attribute: false, collection: true)".
        indent += "    ";
        for (Map.Entry<String, DataField> entry : data.fields.entrySet()) {
            builder
                    .append(indent)
                    .append(entry.getKey())
                    .append(": ")
                    .append(prettyPrint(entry.getValue(), indent))
            ;
        }
        return builder.toString();
    }
}
