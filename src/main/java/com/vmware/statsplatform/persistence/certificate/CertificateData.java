/*
 * Holds one stored certificate as global data: its thumbprint, certificate text, verification
 * flags, known flag and trust objects. Identity rests only on the thumbprint: the unique key is
 * "Certificate." plus the thumbprint, and equals and hashCode compare the thumbprint alone, so two
 * records with the same thumbprint but different certificate text are equal. toByteArray and
 * fromByteArray round-trip the object through Java serialization.
 */
package com.vmware.statsplatform.persistence.certificate;

import com.vmware.statsplatform.persistence.globaldata.AbstractGlobalData;
import com.vmware.vcops.platform.api.model.certificate.CertificateTrustObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CertificateData extends AbstractGlobalData {
    private static final long serialVersionUID = 1126411559405427663L;
    /**
     * Prefix of every unique key built by constructUniqueKey.
     */
    public static final String KEY = "Certificate";

    private String thumbprint;
    private String certificateString;
    /**
     * The Boolean flags may be null: the no-argument constructor leaves all three unset and the
     * three-argument constructor sets only hostname verification, so callers that unbox them must
     * handle null.
     */
    private Boolean enforceHostnameVerification;
    private Boolean enforceDateValidation;
    private Boolean known;

    private List<CertificateTrustObject> certificateTrustObjects;

    public CertificateData(String thumbprint, String certificate,
            Boolean enforceHostnameVerification) {
        this.certificateString = certificate;
        this.thumbprint = thumbprint;
        this.enforceHostnameVerification = enforceHostnameVerification;
    }

    public String getCertificateString() {
        return certificateString;
    }

    public void setCertificateString(String certificate) {
        this.certificateString = certificate;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public Boolean getEnforceHostnameVerification() {
        return enforceHostnameVerification;
    }

    public Boolean getEnforceDateValidation() {
        return enforceDateValidation;
    }
    

    public void setEnforceDateValidation(Boolean enforceDateVertification) {
        this.enforceDateValidation = enforceDateVertification;
    }





    public void setEnforceHostnameVertification(
            Boolean enforceHostnameVertification) {
        this.enforceHostnameVerification = enforceHostnameVertification;
    }

    /**
     * When unset, returns an immutable empty list, so adding to it throws
     * UnsupportedOperationException and addCertificateTrustObject must be used instead; otherwise
     * the stored list itself is returned, and changes to it change this object.
     */
    public List<CertificateTrustObject> getCertificateTrustObjects() {
        if (certificateTrustObjects == null) {
            return Collections.emptyList();
        } else {
            return certificateTrustObjects;
        }

    }

    public void setCertificateTrustObjects(List<CertificateTrustObject> certificateTrustObjects) {
        this.certificateTrustObjects = certificateTrustObjects;
    }

    /**
     * Creates the list on first add, or appends to whatever list the setter stored.
     */
    public void addCertificateTrustObject(CertificateTrustObject certificateTrustObject) {
        if(certificateTrustObjects == null) {
            certificateTrustObjects = new ArrayList<CertificateTrustObject>();
        }
        certificateTrustObjects.add(certificateTrustObject);
    }

    public CertificateData() {

    }

    @Override
    public String getUniqueKey() {
        // A thumbprint "AB:CD" gives "Certificate.AB:CD"; a null thumbprint gives
        // "Certificate.null" through string concatenation.
        return constructUniqueKey(this.thumbprint);
    }

    public static String constructUniqueKey(String thumbprint) {
        return KEY + "." + thumbprint;
    }

    public Boolean isKnown() {
        return known;
    }

    public void setKnown(Boolean known) {
        this.known = known;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof CertificateData)) {
           return false;
        }

        CertificateData certificate = (CertificateData) obj;
        // Null-safe comparison, so two records with null thumbprints are equal.
        if (this.thumbprint == null ? certificate.thumbprint == null
                : this.thumbprint.equals(certificate.thumbprint)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the thumbprint only, which keeps it consistent with equals.
        return new HashCodeBuilder(17, 31).
            append(thumbprint).
            toHashCode();
    }

    @Override
    public String toString() {
        // enforceDateValidation and known are left out of the text.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
            append("thumbprint", thumbprint).
            append("certificateString", certificateString).
            append("enforceHostnameVerification", enforceHostnameVerification).
            append("certificateTrustObjects", certificateTrustObjects).
            toString();
    }

    /**
     * Serializes the whole object graph, so every trust object must be Serializable or writeObject
     * throws NotSerializableException; errors while closing the streams are ignored.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(this);
            byte[] bytes = bos.toByteArray();
            return bytes;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
            try {
                bos.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Returns null when the stream holds an object of another type, and throws
     * ClassNotFoundException when the stored class cannot be loaded; errors while closing the
     * streams are ignored.
     */
    public static CertificateData fromByteArray(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInput in = null;
        try {
          in = new ObjectInputStream(bis);
          Object o = in.readObject();
          if(o instanceof CertificateData) {
              return (CertificateData) o;
          }
          return null;
        } finally {
          try {
            bis.close();
          } catch (IOException ex) {
          }
          try {
            if (in != null) {
              in.close();
            }
          } catch (IOException ex) {
          }
        }
    }
}
