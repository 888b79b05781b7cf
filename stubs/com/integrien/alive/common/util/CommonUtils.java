// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Helpers for metric ids, locales, the local address and argument checks. */
public final class CommonUtils {

    /** Language that every fallback chain ends with. */
    private static final String BASE_LANGUAGE = "en";

    private CommonUtils() {
    }

    /** A metric id holds the resource id in its high 32 bits and the attribute key id in its low 32 bits. */
    public static long convertToMetricId(int resourceId, int attributeKeyId) {
        return ((long) resourceId << 32) | (attributeKeyId & 0xFFFFFFFFL);
    }

    /** The resource id part of a metric id. */
    public static int getResourceId(long metricId) {
        return (int) (metricId >>> 32);
    }

    /** The attribute key id part of a metric id. */
    public static int getAttributeKeyId(long metricId) {
        return (int) metricId;
    }

    /** The default locale's language with its country, e.g. "fr_CA" (just "fr" without a country). */
    public static String getLocaleLanguage() {
        return getLocaleLanguage(true);
    }

    /**
     * The default locale's language, with its country ("fr_CA") when {@code withCountry} is true
     * and the locale has one, else the language alone ("fr").
     */
    public static String getLocaleLanguage(boolean withCountry) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language == null || language.isEmpty()) {
            return BASE_LANGUAGE;
        }
        String country = locale.getCountry();
        if (withCountry && country != null && !country.isEmpty()) {
            return language + "_" + country;
        }
        return language;
    }

    /**
     * The languages to look names up in, most specific first and ending with "en", without
     * repeats: "fr_CA" gives {"fr_CA", "fr", "en"}.
     */
    public static String[] getFallbackLocaleLanguages() {
        Set<String> result = new LinkedHashSet<String>();
        result.add(getLocaleLanguage(true));
        result.add(getLocaleLanguage(false));
        result.add(BASE_LANGUAGE);
        return result.toArray(new String[result.size()]);
    }

    /**
     * The first IPv4 address of an active non-loopback interface, else the local host's address;
     * null when none can be found.
     */
    public static InetAddress getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException ex) {
            // fall back to the local host below
        }
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    /** Rejects a missing object with IllegalArgumentException. */
    public static void validateObject(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("object to validate is null");
        }
    }
}
