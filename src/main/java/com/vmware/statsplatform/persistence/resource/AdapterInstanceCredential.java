/*
 * Stores a username and password pair as a persistable object of type ADAPTER_INSTANCE_CREDENTIAL.
 * The base class's XStream hook is answered with the Spring bean named
 * adapterInstanceCredentialXStream. The static getXStream builds a new instance from this class's
 * annotations plus the document-id converter. initFrom copies id, username and password from
 * another instance of this class.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.common.ObjectType;

/**
 * An adapter instance credential holds username and password for an adapter
 * instance.
 */
@XStreamAlias("AdapterInstanceCredential")
public class AdapterInstanceCredential extends AbstractSerializableData {
    private static final long   serialVersionUID = 3139960887979004791L;

    public static final ObjectType thisObjectType = ObjectType.ADAPTER_INSTANCE_CREDENTIAL;

    @XStreamAlias("Username")
    private String              username;

    @XStreamAlias("Password")
    private String              password;

    /**
     * Both fields start null.
     */
    public AdapterInstanceCredential() {
        this(null, null);
    }

    public AdapterInstanceCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public ObjectType getObjectType() {
        return thisObjectType;
    }

    /**
     * Returns a new XStream on every call; nothing here caches it.
     */
    public static XStream getXStream() {
        XStream xstream = new XStream(new StaxDriver());
        xstream.processAnnotations(AdapterInstanceCredential.class);
        xstream.registerConverter(new XDBDocumentIDConverter());

        return xstream;
    }

    @Override
    protected XStream getXStreamObject() {
        // Looks the bean up on every call rather than holding it in a field.
        return SpringService.getInstance().getBean("adapterInstanceCredentialXStream", XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable data) {
        // data must be an AdapterInstanceCredential, or the cast throws ClassCastException.
        AdapterInstanceCredential that = (AdapterInstanceCredential) data;
        setId(that.getId());
        setUsername(that.getUsername());
        setPassword(that.getPassword());
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
