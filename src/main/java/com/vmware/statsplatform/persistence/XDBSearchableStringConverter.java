/*
 * Serializes String values for XStream so they can be searched case-insensitively. marshal writes
 * the original text as the element value and a lower-cased copy in a SearchValue attribute.
 * unmarshal returns only the element text, so SearchValue is never read back.
 */
package com.vmware.statsplatform.persistence;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.vmware.statsplatform.persistence.util.StringConverterWithValidation;

public class XDBSearchableStringConverter implements Converter {

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#canConvert(java.lang.Class)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class clazz) {
        return clazz.equals(String.class);
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
     */
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context) {

        // A null source writes neither the attribute nor a value.
        if (source != null) {
            String data = (String) source;

            // Validation runs before anything is written to the element.
            StringConverterWithValidation.checkString(data);

            // toLowerCase() uses the default locale. For example, "CpuUsage" is stored as
            // SearchValue="cpuusage" with element text "CpuUsage".
            writer.addAttribute("SearchValue", data.toLowerCase());
            writer.setValue(data);
        }
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {

        // Returns the exact original text, with case preserved.
        return reader.getValue();
    }
}
