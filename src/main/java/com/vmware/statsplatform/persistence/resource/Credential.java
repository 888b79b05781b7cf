/*
 * Persists a credential, made of a CredentialKey and a list of CredentialField entries, under
 * object type CREDENTIAL. getXStreamObject returns the static localXStream when one has been
 * installed through setXStream, and otherwise the Spring bean credentialXStream. The static
 * getXStream builds a new instance configured for this class. initFrom copies the id, the key and
 * the field list reference from another Credential.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.util.StringConverterWithValidation;
import com.vmware.vcops.platform.common.CredentialField;
import com.vmware.vcops.platform.common.CredentialKey;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.List;

/**
 * A Credential stores credential information for a resource.
 **/
@XStreamAlias("Credential")
public class Credential extends AbstractSerializableData {
    @XStreamAlias("CredentialKey")
    CredentialKey key;

    /**
     * Implicit list: each field is written as a CredentialField element straight under Credential.
     */
    @XStreamImplicit(itemFieldName = "CredentialField")
    List<CredentialField> fields;

    // Stores the custom xstream instance
    private static XStream localXStream = null;

    public CredentialKey getKey() {
        return key;
    }

    public void setKey(CredentialKey key) {
        this.key = key;
    }

    public List<CredentialField> getFields() {
        return fields;
    }

    public void setFields(List<CredentialField> fields) {
        this.fields = fields;
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.CREDENTIAL;
    }

    public static XStream getXStream() {
    	XStream xstream = new XStream(new StaxDriver());
        xstream.processAnnotations(Credential.class);
        // NO_REFERENCES writes an object in full every time it appears instead of as a reference.
        // Shared objects are therefore duplicated in the XML, and a cyclic graph makes XStream
        // throw.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.registerConverter(new XDBDocumentIDConverter());
        // Only the name field of CredentialKey goes through StringConverterWithValidation; other
        // strings use XStream's default handling.
        xstream.registerLocalConverter(CredentialKey.class, "name", new StringConverterWithValidation());
        return xstream;
    }
    
    /**
     * Sets 'localXStream' to supplied instance.
     * 
     * Use this method only for custom XStream instance. While it is set, it
     * is used instead of the Spring-managed one; set it back to null to
     * restore the default.
     */
    public static void setXStream(XStream xstream) {
    	// The field is static, so this changes the XStream used by every Credential instance at
    	// once.
    	localXStream = xstream;
    }

	@Override
	protected XStream getXStreamObject() {
		// Checked on every call, so setting or clearing localXStream takes effect on the next
		// call.
		if(localXStream != null) 
			return localXStream;
		
		return SpringService.getInstance().getBean("credentialXStream", XStream.class);
	}

	
	@Override
	protected void initFrom(IXDBSerializable data) {
		// The cast throws ClassCastException unless data is a Credential; the field list is shared
		// rather than copied.
		Credential that = (Credential) data;
		setId(that.getId());
		setKey(that.getKey());
		setFields(that.getFields());
	}

}
