/*
 * Converts XDBDocumentID objects to and from XML attributes on a single element, for use as an
 * XStream converter. marshal writes one attribute per present field, and unmarshal rebuilds the id
 * from the same attribute names. LDUID drives which XDBDocumentID constructor is used on read.
 * Every other field is then set on the id.
 */
package com.vmware.statsplatform.persistence;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.vmware.vcops.platform.common.HomeLDUFactory;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * Stores the non-null fields of an XDBDocumentID. UUID and ObjectType are
 * always stored; LDUID is only stored when it is different from the home ldu.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class XDBDocumentIDConverter implements Converter {

    @Override
    public boolean canConvert(Class clazz) {
        return clazz.equals(XDBDocumentID.class);
    }

    @Override
    public void marshal(Object object, HierarchicalStreamWriter writer,
            MarshallingContext context) {

        XDBDocumentID id = (XDBDocumentID) object;
        writer.addAttribute("UUID", id.getUUID());
        // Unmarshal reads this back with ObjectType.valueOf, so the round trip only works while
        // the type's toString yields the enum constant name.
        writer.addAttribute("ObjectType", id.getType().toString());
        if (id.getInternalId() != null) {
            writer.addAttribute("InternalId", id.getInternalId().toString());
        }

        // The home LDU is left implicit, so an element with no LDUID attribute is read back
        // through the no-argument constructor.
        if (!id.getLDUID().equals(HomeLDUFactory.getHomeLDU())) {
            writer.addAttribute("LDUID", id.getLDUID());
        }
        if (id.getVersionId() != null) {
            writer.addAttribute("VersionId", id.getVersionId());
        }
        if (id.getLibPath() != null) {
            writer.addAttribute("LibraryPath", id.getLibPath());
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {

        XDBDocumentID id = null;
        // always construct from the LDUID if it exists. Otherwise, use the
        // *other* constructor.
        String val = reader.getAttribute("LDUID");
        if (val != null) {
            id = new XDBDocumentID(val);
        } else {
            id = new XDBDocumentID();
        }

        val = reader.getAttribute("UUID");
        id.setUUID(val);

        val = reader.getAttribute("ObjectType");
        // Enum.valueOf throws NullPointerException when the ObjectType attribute is missing, and
        // IllegalArgumentException when the name is not a constant.
        id.setType(ObjectType.valueOf(val));

        val = reader.getAttribute("InternalId");
        if (val != null) {
            // A non-numeric InternalId attribute makes this throw NumberFormatException.
            id.setInternalId(new Integer(val));
        }

        val = reader.getAttribute("VersionId");
        // Unlike InternalId and LibraryPath, VersionId is set even when absent, so a missing
        // attribute stores null.
        id.setVersionId(val);

        val = reader.getAttribute("LibraryPath");
        if (val != null) {
            id.setLibPath(val);
        }

        return id;
    }

}
