/*
 * Holds one plugin's metadata record (id, key, type, subtype and localized names) and converts it
 * to and from XML through one XStream instance shared by the whole class. initFromXML unmarshals a
 * DOM element into a temporary DtPlugin and then copies its fields into this object, while toXML
 * marshals this object to a string. Both call getXStream, which builds the shared instance on
 * first use under the class lock. getName resolves a display name from the localized names, with
 * the key as a fallback.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.dt.DTSubtype;
import com.integrien.alive.common.dt.DTType;
import com.integrien.alive.common.dt.plugins.PluginLocalizedNames;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@XStreamAlias("DtPlugin")
public class DtPlugin
{
    private static final Logger logger = Logger.getLogger(DtPlugin.class.getName());
    /**
     * Shared converter for every instance; it stays null until the first getXStream call and is
     * only read or assigned inside that synchronized method.
     */
    private static XStream xstream = null;
    @XStreamAlias("id")
    Integer id;
    @XStreamAlias("key")
    String key;
    @XStreamAlias("type")
    DTType type;
    @XStreamAlias("subType")
    DTSubtype subType;
    @XStreamAlias("PluginLocalizedNames")
    PluginLocalizedNames localizedNames;

    public DtPlugin()
    {}

    public DtPlugin(String key, DTType type, DTSubtype subType, PluginLocalizedNames localizedNames)
    {
        this.key = key;
        this.type = type;
        this.subType = subType;
        this.localizedNames = localizedNames;
    }

    public void initFromXML(Element root)
    {
        long begin = System.currentTimeMillis();
        XStream xstream = getXStream();
        // Unmarshalling produces a new DtPlugin rather than filling this one, which is why
        // initFrom copies its fields across afterwards; an element that maps to another type makes
        // the cast throw ClassCastException.
        DtPlugin plugin = (DtPlugin)xstream.unmarshal(new DomReader(root));

        initFrom(plugin);
        if (DtPlugin.logger.isDebugEnabled())
        {
            DtPlugin.logger.debug("DtPlugin.initFromXML took " + (System.currentTimeMillis() - begin) + " msec.");
        }
    }

    /**
     * Copies every field, id included, so a field that is null in the parsed plugin overwrites
     * whatever this object held before.
     */
    private void initFrom(DtPlugin plugin)
    {
        id = plugin.getId();
        key = plugin.getKey();
        type = plugin.getType();
        subType = plugin.getSubType();
        localizedNames = plugin.getLocalizedNames();
    }

    public String toXML()
    {
        long begin = System.currentTimeMillis();
        XStream xstream = getXStream();
        String xmlStr = xstream.toXML(this);

        if (DtPlugin.logger.isDebugEnabled())
        {
            DtPlugin.logger.debug("DtPlugin.toXML took " + (System.currentTimeMillis() - begin) + " msec.");
        }
        return xmlStr;
    }

    /**
     * Synchronized so that two threads arriving at the first call cannot both build and assign an
     * instance; processAnnotations reads the XStream annotations of both classes so their aliases
     * apply when reading and writing.
     */
    public static synchronized XStream getXStream()
    {
        if (DtPlugin.xstream != null)
        {
            return DtPlugin.xstream;
        }
        DtPlugin.xstream = new XStream(new StaxDriver());
        DtPlugin.xstream.processAnnotations(DtPlugin.class);
        DtPlugin.xstream.processAnnotations(PluginLocalizedNames.class);
        return DtPlugin.xstream;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public DTType getType()
    {
        return type;
    }

    public void setType(DTType type)
    {
        this.type = type;
    }

    public DTSubtype getSubType()
    {
        return subType;
    }

    public void setSubType(DTSubtype subType)
    {
        this.subType = subType;
    }

    public PluginLocalizedNames getLocalizedNames()
    {
        return localizedNames;
    }

    public void setLocalizedNames(PluginLocalizedNames localizedNames)
    {
        this.localizedNames = localizedNames;
    }

    /**
     * Same as getName(true): falls back to the key when there are no localized names.
     */
    public String getName()
    {
        return getName(true);
    }

    /**
     * When localizedNames is set, the name always comes from it, and fetchKeyIfNoName is not
     * consulted even if that lookup yields null; only when localizedNames is null does the flag
     * decide, for example key "k" gives "k" for true and null for false.
     */
    public String getName(boolean fetchKeyIfNoName)
    {
        String pluginName = null;
        if (this.localizedNames != null)
        {
            pluginName = this.localizedNames.getLocalizedName(this.key, true);
        }
        else if (fetchKeyIfNoName)
        {
            pluginName = this.key;
        }
        return pluginName;
    }
}
