package com.vmware.statsplatform.persistence;

import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import org.w3c.dom.Element;

/**
 * @category Serialized Data
 * 
 * Interface for sharing a data object instance.  All data stored or retrieved
 * from the DB must implement this interface.
 *
 */
public interface IXDBSerializable {

    /**
     * Renders an instance as an XML Node
     *
     * @return Element a DOM tree describing the object
     */
    Element toXML();

    /**
     * Initializes the instance's member variables from the XML created by toXML
     *
     * @param e Element XML describing the instance
     */
    void initFromXML(Element e);


    /**
     * Gets the instance's type as defined by VC_Ops enums
     *
     * @return ObjectType enum identifying the class instance in VC_Ops
     */
    ObjectType getObjectType();

    /**
     * Gets the instance's DB document ID
     *
     * @return XDBDocumentID - the DB document ID for this instance
     */
    XDBDocumentID getId();

    /**
     * set the DB document ID for this instance
     *
     * @param id XDBDocumentID
     */
    void setId(XDBDocumentID id);

}
