/*
 * Stores certificates as serialized blobs in one namespace of the injected global persistence,
 * keyed by the unique key built from each thumbprint. Writes first read back any stored
 * certificate, so trust objects can be merged. Deletion reads the stored trust objects to decide
 * whether removal is allowed and to unlink resources. handleResourceDelete goes through
 * getAllCertificates and rewrites each changed certificate through addOrUpdateCertificate.
 * Persistence errors are logged and rethrown as RuntimeException, except in handleResourceDelete,
 * which only logs them.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.certificate.CertificateData;
import com.vmware.statsplatform.persistence.certificate.CertificateDeleteResult;
import com.vmware.statsplatform.persistence.certificate.ICertificateDataService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.KvStoreOldToNewWrapper;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.platform.api.model.certificate.CertificateTrustObject;
import com.vmware.vcops.platform.api.model.certificate.CertificateTrustObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class for ICertificateDataService.
 * Uses IGlobalPersistence Namespace "Certificate" for storing certificates.
 */
public class CertificateDataService implements ICertificateDataService {

    // Namespace to use for persistence of certificate data.
    private final static String CERTIFICATE_NAME_SPACE = "Certificate";
    private static Logger logger = LoggerFactory.getLogger(CertificateDataService.class);
    private IGlobalPersistence globalPersistence;
    
    /**
     * Constructor.
     */
    public CertificateDataService(IGlobalPersistence globalPersistence) {
        this.globalPersistence = globalPersistence;
    }

    @Override
    public void addOrUpdateCertificate(CertificateData certificate) {
        // Without merging, the given certificate's trust objects replace whatever was stored.
        addOrUpdateCertificate(certificate, false);

    }

    @Override
    public void addOrUpdateCertificate(CertificateData certificate, boolean mergeTrustObjects) {
    	if(certificate == null) {
			String msg = "addOrUpdateCertificate got null certificate";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
    	
        // The stored copy is read only to log the update and to supply trust objects for merging.
        // A missing certificate gets stored as new.
        CertificateData cert = getCertificate(certificate.getThumbprint());
        if(cert != null){
            if(logger.isInfoEnabled()) {
                logger.info("Certificate with thumbprint " + certificate.getThumbprint() + " already exist. Updating the certificate");
            }
            // Merging starts from the stored list and appends the incoming objects without
            // removing duplicates. With stored [A] and incoming [A, B], the saved list is [A, A,
            // B]. The stored object's list itself receives the additions.
            if (mergeTrustObjects) {
                List<CertificateTrustObject> trustObjects = cert.getCertificateTrustObjects();
                if (trustObjects == null) {
                    trustObjects = new ArrayList<CertificateTrustObject>();
                }
                if (certificate.getCertificateTrustObjects() != null) {
                    trustObjects.addAll(certificate.getCertificateTrustObjects());
                }
                certificate.setCertificateTrustObjects(trustObjects);
            }
        }

        try {
			// The key comes from certificate.getUniqueKey(). Any failure in serializing or storing
			// is wrapped in a RuntimeException.
			globalPersistence.storeBlob(CERTIFICATE_NAME_SPACE, certificate.getUniqueKey(), certificate.toByteArray());
		} catch (Exception ex) {
			logger.error("IGlobalPersistence request failed, unable to create certificate with thumbprint " + certificate.getThumbprint(),ex);
			throw new RuntimeException(ex);
		}
    }
    
    @Override
    public CertificateDeleteResult deleteCertificate(String thumbprint, boolean isForce) {
        CertificateDeleteResult result = new CertificateDeleteResult();
        if(thumbprint == null) {
            String msg = "deleteCertificate got null thumbprint";
            logger.info(msg);
            throw new IllegalArgumentException(msg);
        }
        try {
            // A thumbprint with no stored certificate yields an empty list, so deleting a missing
            // certificate still goes on to deleteBlob.
            List<CertificateTrustObject> certTrustObjects = getCertificateTrustObjects(thumbprint);
            // Deletion is allowed when forced or when nothing trusts the certificate. A forced
            // delete first unlinks resources that reference the thumbprint.
            if (isForce || (certTrustObjects == null) || certTrustObjects.isEmpty()) {
                if (certTrustObjects != null && !certTrustObjects.isEmpty()) { // cleanup association
                    cleanupCertificateTrustObjects(thumbprint, certTrustObjects);
                }
                // delete certificate
                globalPersistence.deleteBlob(CERTIFICATE_NAME_SPACE, CertificateData.constructUniqueKey(thumbprint));
            } else {
                logger.error("Unable to delete certificate " + thumbprint + ". Certificate is trusted by some objects.");
                // Nothing is deleted here; the caller learns of the refusal from the reference
                // error flag on the result instead of an exception.
                result.setReferenceError(true);
            }
            // The result carries the trust objects found before deletion, whether or not the
            // delete took place.
            result.setCertificateTrustObjects(certTrustObjects);
            return result;
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to delete certificate " + thumbprint, ex);
            // Failures from unlinking resources or from deleteBlob end up here too, so a failed
            // unlink leaves the blob undeleted.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public CertificateData getCertificate(String thumbprint) {
        if(thumbprint == null) {
            String msg = "getCertificate got null thumbprint";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        try {
            // A missing blob is not an error: it is logged as a warning and null is returned.
            byte[] value = globalPersistence.getBlob(CERTIFICATE_NAME_SPACE, CertificateData.constructUniqueKey(thumbprint));
            CertificateData cert = null;
            if(value != null) {
                cert = CertificateData.fromByteArray(value);
            }else{
                logger.warn("Certificate blob content for key: "+CertificateData.constructUniqueKey(thumbprint)+" in namespace: "+CERTIFICATE_NAME_SPACE+" is null from kv store");
            }
            return cert;
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to get certificate " + thumbprint, ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Collection<CertificateData> getAllCertificates() {
        
        try {
            // Any failure while listing or reading aborts the whole call, and nothing is returned.
            // Certificates are stored as blobs, which only the blob key listing returns.
            Set<String> keys = ((KvStoreOldToNewWrapper) globalPersistence).getAllBlobKeys(CERTIFICATE_NAME_SPACE);
            if(keys == null || keys.isEmpty()) {
                return Collections.<CertificateData>emptyList();
            }
            
            Collection<CertificateData> result = new ArrayList<CertificateData>(keys.size());
            
            for(String key : keys) {
            	// keep only the part of the key starting at the namespace prefix
            	int i = key.indexOf(CERTIFICATE_NAME_SPACE + ".");
                if(i >= 0) {
                    // For example, "prefix.Certificate.ab12" becomes "Certificate.ab12". Keys
                    // without "Certificate." are skipped entirely.
                    key = key.substring(i);
                    
                    byte[] value = globalPersistence.getBlob(CERTIFICATE_NAME_SPACE, key);
                    CertificateData cert = null;
                    if(value != null) {
                        cert = CertificateData.fromByteArray(value);
                    }
                    // Blobs that are gone between listing and reading are skipped, so the result
                    // can be smaller than the key set.
                    if(cert != null) {
                        result.add(cert);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("IGlobalPersistence request failed, unable to get all certificates",e);
            throw new RuntimeException(e);
        }
    }
    
    private void cleanupCertificateTrustObjects(String thumbprint, List<CertificateTrustObject> trustObjects) {
        // remove links from resources to certificate
        Collection<UUID> resourceUUIDs = CertificateTrustObjectUtils.getAIResourceUuids(trustObjects);
        // The resource data service is looked up from Spring only when at least one trust object
        // refers to a resource.
        if (!resourceUUIDs.isEmpty()) {
            IResourceDataService resourceDataService = SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
            resourceDataService.deleteResourceCertificateId(resourceUUIDs, thumbprint);
        }
    }
    
    private List<CertificateTrustObject> getCertificateTrustObjects(String thumbprint) {
        try {

            CertificateData cert = getCertificate(thumbprint);
            if (null != cert) {
                return cert.getCertificateTrustObjects();
            }
            // An empty list, not null, stands for a missing certificate, which lets the delete go
            // ahead.
            return Collections.<CertificateTrustObject>emptyList();
        } catch (Exception ex) {
            logger.error("IGlobalPersistence request failed, unable to get trust objects for certificate with thumbprint " + thumbprint, ex);
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Removes adapter instance trust objects referring to the deleted resource
     * from all stored certificates.
     * 
     * @param resourceId deleted
     */
    public void handleResourceDelete(UUID resourceId) {
        // A null resourceId does nothing.
        if (null != resourceId) {
            try {
                Collection<CertificateData> certResult = getAllCertificates();
                if (null != certResult) {
                    for (CertificateData cert : certResult) {
                        List<CertificateTrustObject> trustObjects = cert.getCertificateTrustObjects();
                        if (trustObjects == null) {
                            continue;
                        }
                        boolean trustObjectsUpdated = false;
                        // Walking the list backwards lets remove(i) drop entries without shifting
                        // any unvisited index.
                        for (int i = trustObjects.size() - 1; i >= 0; i--) {
                            // Only ADAPTER_INSTANCE trust objects whose id equals the resource
                            // UUID string are removed; other types with the same id are kept.
                            if (trustObjects.get(i).getType() == CertificateTrustObject.CertificateTrustObjectType.ADAPTER_INSTANCE
                                    && trustObjects.get(i).getCertificateTrustObjectId().equals(resourceId.toString())) {
                                trustObjectsUpdated = true;
                                trustObjects.remove(i);
                            }
                        }
                        if (trustObjectsUpdated) {
                            cert.setCertificateTrustObjects(trustObjects);
                            // This goes through the non-merging overload, so the trimmed list
                            // replaces the stored one instead of being merged back with it.
                            addOrUpdateCertificate(cert);
                        }

                    }
                }
            } catch (Exception ex) {
                // The failure is only logged. Certificates already rewritten stay changed, and the
                // remaining ones are left as they were.
                logger.error("Unable to cleanup trust object information from certificates"
                        + " for resource: " + resourceId, ex);
            }
        }
    }


}
