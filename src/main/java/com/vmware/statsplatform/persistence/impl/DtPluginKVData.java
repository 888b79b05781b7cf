/*
 * Stores a DtPlugin as its key plus an XML string, so it can be persisted as a globally
 * serializable record and turned back into a DtPlugin later.
 */
package com.vmware.statsplatform.persistence.impl;

import com.thoughtworks.xstream.XStream;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.metadata.DtPlugin;

public class DtPluginKVData implements IGlobalSerializable {
    private long    version     = -1;
            
    private String  key;
    private String  xmlData;
    
    
    @Override
    public void setVersion(long version) {
    }

    @Override
    public long getVersion() {
        return version;
    }

    /**
     * Constructor.
     *
     */
    public DtPluginKVData(DtPlugin in) {
        // Key and XML are captured once here, so later changes to the passed plugin do not alter
        // this record.
        key = in.getKey();
        xmlData = in.toXML();
    }

    @Override
    public String getUniqueKey() {
        return key;
    }
    
    /**
     * Builds a new DtPlugin from the stored XML on each call, using the XStream that DtPlugin
     * supplies; the cast fails if the XML holds another type.
     */
    public DtPlugin toDtPlugin() {
        DtPlugin retVal = null;
        XStream xstream = DtPlugin.getXStream();
        retVal = (DtPlugin)xstream.fromXML(xmlData);
        return retVal;
    }
}
