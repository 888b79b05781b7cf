/*
 * XStream single-value converter for String: reading returns the text unchanged, while writing
 * scans every char and throws ConversionException with the numeric char code at the first one that
 * XMLChar reports as invalid in XML, so bad text fails during marshalling.
 */
package com.vmware.statsplatform.persistence.util;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import org.apache.xml.utils.XMLChar;

/*
 * String converter that rejects characters
 * which are not valid in XML
 */
public class StringConverterWithValidation implements SingleValueConverter {
    @Override
    public boolean canConvert(Class clazz) {
        return clazz.equals(String.class);
    }

    /**
     * Works per UTF-16 char and stops at the first invalid one; a null input fails on in.length().
     */
    public static void checkString(String in) {
        for (int i = 0; i < in.length(); i++) {
            char tmp = in.charAt(i);
            if (XMLChar.isInvalid(tmp)) {
                throw new ConversionException("invalid xml character found:" + (int)in.charAt(i));
            }
        }
    }
    @Override
    public Object fromString(String str) {
        return str;
    }

    @Override
    public String toString(Object obj) {
        String data = (String)obj;
        checkString(data);
        return data;
    }

    /**
     * Builds a string ending in char value 2 and prints whether checkString accepts it.
     */
    public static void main(String argv[]) {
        char tmp = 2;
        System.out.println(XMLChar.isInvalid(tmp));
        String abc = "cpu|usage:" + tmp;
        try {
            checkString(abc);
            System.out.println("valid");
        } catch (RuntimeException ex) {
            System.out.println("invalid");
        }
    }

}
