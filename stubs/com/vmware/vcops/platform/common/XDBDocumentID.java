// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.collections.Transformer;

/**
 * Id of a stored document: its object type, UUID, optional integer id, the LDU that owns it,
 * and optionally a version id and a library path. Two ids are equal when all these parts are.
 */
public class XDBDocumentID implements Serializable, Comparable<XDBDocumentID> {

    private static final long serialVersionUID = 1L;

    private ObjectType type;
    private String uuid;
    private Integer internalId;
    private String lduId;
    private String versionId;
    private String libPath;

    /** An empty id owned by the home LDU. */
    public XDBDocumentID() {
        this.lduId = HomeLDUFactory.getHomeLDU();
    }

    /** An empty id owned by the given LDU. */
    public XDBDocumentID(String lduId) {
        this.lduId = (lduId != null) ? lduId : HomeLDUFactory.getHomeLDU();
    }

    public XDBDocumentID(ObjectType type, String uuid, Integer internalId) {
        this();
        this.type = type;
        this.uuid = uuid;
        this.internalId = internalId;
    }

    /** A copy of the given id. */
    public XDBDocumentID(XDBDocumentID other) {
        this.type = other.type;
        this.uuid = other.uuid;
        this.internalId = other.internalId;
        this.lduId = other.lduId;
        this.versionId = other.versionId;
        this.libPath = other.libPath;
    }

    /** A copy of the given id carrying the given version. */
    public XDBDocumentID(XDBDocumentID other, String versionId) {
        this(other);
        this.versionId = versionId;
    }

    public ObjectType getType() {
        return type;
    }

    public void setType(ObjectType type) {
        this.type = type;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public Integer getInternalId() {
        return internalId;
    }

    public void setInternalId(Integer internalId) {
        this.internalId = internalId;
    }

    public String getLDUID() {
        return lduId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getLibPath() {
        return libPath;
    }

    public void setLibPath(String libPath) {
        this.libPath = libPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XDBDocumentID)) {
            return false;
        }
        XDBDocumentID that = (XDBDocumentID) o;
        return type == that.type && Objects.equals(uuid, that.uuid)
                && Objects.equals(internalId, that.internalId) && Objects.equals(lduId, that.lduId)
                && Objects.equals(versionId, that.versionId) && Objects.equals(libPath, that.libPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, uuid, internalId, lduId, versionId, libPath);
    }

    @Override
    public int compareTo(XDBDocumentID o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type).append(':').append(uuid);
        if (internalId != null) {
            sb.append(':').append(internalId);
        }
        sb.append('@').append(lduId);
        if (versionId != null) {
            sb.append(";version=").append(versionId);
        }
        if (libPath != null) {
            sb.append(";lib=").append(libPath);
        }
        return sb.toString();
    }

    /** Transformer from an id to its UUID string. */
    public static class XDBDocumentIDToUUID implements Transformer {
        @Override
        public Object transform(Object input) {
            return (input == null) ? null : ((XDBDocumentID) input).getUUID();
        }
    }

    /** Transformer from an id to its UUID object. */
    public static class XDBDocumentIDToUUIDObject implements Transformer {
        @Override
        public Object transform(Object input) {
            String uuid = (input == null) ? null : ((XDBDocumentID) input).getUUID();
            return (uuid == null) ? null : UUID.fromString(uuid);
        }
    }
}
