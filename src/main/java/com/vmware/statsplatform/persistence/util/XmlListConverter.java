/*
 * XStream converter that writes any collection as one space-separated text value and reads such
 * text back as a set of integers. marshal appends each element's toString followed by a space, so
 * [1, 2] becomes "1 2 "; unmarshal splits on spaces and parses each token. The read side always
 * yields a HashSet of Integer, so order and duplicates are lost and non-integer elements do not
 * survive a round trip.
 */
package com.vmware.statsplatform.persistence.util;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XmlListConverter implements Converter {

  private static final Log log = LogFactory.getLog(XmlListConverter.class);
  public static final String DELIMITER = " ";

  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Collection<?> collection = (Collection<?>) source;
    StringBuilder bldr = new StringBuilder();
    if(collection!=null) {
      for (Object value : collection) {
        bldr.append(value.toString()).append(DELIMITER);
      }
    }
    writer.setValue(bldr.toString());
  }

  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String content = reader.getValue();
    return convertXmlListToIntegers(content);
  }

  /**
   * Tokens that fail Integer.parseInt are logged and skipped, so "3 x 3" yields {3}; an empty
   * string gives an empty set.
   */
  public static Set<Integer> convertXmlListToIntegers(String xmlList) {
    StringTokenizer stringTokenizer = new StringTokenizer(xmlList, DELIMITER);
    Set<Integer> values = new HashSet<Integer>();
    while (stringTokenizer.hasMoreTokens()) {
      String token = stringTokenizer.nextToken();
      try {
        values.add(Integer.parseInt(token));
      }
      catch (NumberFormatException e) {
        log.error("Error while processing token = [" + token + "]", e);
      }
    }
    return values;
  }

  /**
   * Accepts every Collection type, even though unmarshal only produces integer sets.
   */
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return Collection.class.isAssignableFrom(type);
  }
}
