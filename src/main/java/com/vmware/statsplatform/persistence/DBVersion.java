/*
 * Persists a single integer database version as XML under the DBVersion alias.
 */
package com.vmware.statsplatform.persistence;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.vcops.platform.common.ObjectType;

@XStreamAlias("DBVersion")
public class DBVersion extends AbstractSerializableData {

    @Override
    public ObjectType getObjectType() {
        return ObjectType.DBVERSION;
    }
    
    @Override
    protected XStream getXStreamObject() {
        // A new XStream with annotation processing is built on every call rather than looked up as
        // a Spring bean, unlike BaseSerializableData subclasses.
        XStream xstream = new XStream(new StaxDriver());
        xstream.processAnnotations(DBVersion.class);
        return xstream;
        
    }
    
    @XStreamAlias("DBVersion")
    public Integer dbVersion;
    
	@Override
	protected void initFrom(IXDBSerializable obj) {
		// Throws ClassCastException if the unmarshalled object is not a DBVersion.
		this.dbVersion = ((DBVersion)obj).dbVersion;
	}

}
