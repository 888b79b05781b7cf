/*
 * Concrete resource record of object type RESOURCE, adding trusted certificate ids and a
 * maintenance schedule UUID to the common resource fields. getXStream builds an XStream that knows
 * both the common and the ResourceData annotations. toXMLString serialises with the XStream bean
 * fetched by name from the Spring context. initFrom copies the common fields first and then the
 * two extra fields.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.List;

@XStreamAlias(value = "ResourceData")
public class ResourceData extends ResourceCommonData {

    private static final long serialVersionUID = 3011466979659247883L;

    static final ObjectType thisObjectType = ObjectType.RESOURCE;


    @XStreamImplicit(itemFieldName = "TrustedCertificateId")
    private List<String> trustedCertificateIds;
    
    @XStreamAlias("MaintenanceScheduleUUID")
    private String maintenanceScheduleUUID;

    public static XStream getXStream() {
        // Processing ResourceData's annotations on top of the basic instance adds the ResourceData
        // root alias and the two subclass fields.
        XStream xstream = getBasicXStream();
        xstream.processAnnotations(ResourceData.class);

        return xstream;
    }

    protected void initFrom(ResourceData obj) {
        super.initFrom(obj);
        // The certificate list is assigned by reference, so the copy and the source share one
        // list.
        setTrustedCertificateIds(obj.getTrustedCertificateIds());
        setMaintenanceScheduleUUID(obj.getMaintenanceScheduleUUID());

    }

    @Override
    protected XStream getXStreamObject() {
        // Looked up on each call, so serialisation uses whatever XStream the Spring context
        // registers under that name.
        return SpringService.getInstance().getBean("resourceDataXStream", XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable data) {
        initFrom((ResourceData)data);
    }

    @Override
    public ObjectType getObjectType() {
        return thisObjectType;
    }

    public List<String> getTrustedCertificateIds() {
        return trustedCertificateIds;
    }

    public void setTrustedCertificateIds(List<String> trustedCertificateIds) {
        this.trustedCertificateIds = trustedCertificateIds;
    }

    

	public String toXMLString() {
        XStream xstream = getXStreamObject();
        return xstream.toXML(this);
    }


	public String getMaintenanceScheduleUUID() {
		return maintenanceScheduleUUID;
	}


	public void setMaintenanceScheduleUUID(String maintenanceScheduleUUID) {
		this.maintenanceScheduleUUID = maintenanceScheduleUUID;
	}
}
