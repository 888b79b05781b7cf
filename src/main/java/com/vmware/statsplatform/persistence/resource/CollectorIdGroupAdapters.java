/*
 * Pairs one collector id with the set of adapter instance ids assigned to it. Identity, ordering
 * and hashing use the collector id alone. equals delegates to compareTo, and hashCode hashes the
 * same id, so the adapter set plays no part in comparisons.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.Set;

/**
 * <pre> {@code
 * <CollectorIdGroupAdapters>
 *  <CollectorId>...</CollectorId>
 *  <AdapterInstance>...</AdapterInstance>
 *  ...
 * </CollectorIdGroupAdapters> 
 * }</pre>
 */

@XStreamAlias("CollectorIdGroupAdapters")
public class CollectorIdGroupAdapters implements Serializable, Comparable<CollectorIdGroupAdapters> {

    private static final long                   serialVersionUID = 5423676184412492984L;

    @XStreamAlias("CollectorId")
    private XDBDocumentID                       collectorId;

    /**
     * Each id in the set is handled by XDBDocumentIDConverter.
     */
    @XStreamImplicit(itemFieldName = "AdapterInstance")
    @XStreamConverter(XDBDocumentIDConverter.class)
    private Set<XDBDocumentID>                  adapters;

    public CollectorIdGroupAdapters() {
        this(null, null);
    }

    /**
     * Both arguments are kept by reference, not copied.
     */
    public CollectorIdGroupAdapters(XDBDocumentID collectorId,
                                    Set<XDBDocumentID> adapters) {
        this.collectorId = collectorId;
        this.adapters = adapters;
    }

    public XDBDocumentID getCollectorId() {
        return collectorId;
    }

    public void setCollectorId(XDBDocumentID collectorId) {
        this.collectorId = collectorId;
    }

    public Set<XDBDocumentID> getAdapters() {
        return adapters;
    }

    public void setAdapters(Set<XDBDocumentID> adapters) {
        this.adapters = adapters;
    }

    @Override
    public int hashCode() {
        // A null collector id hashes to 0; otherwise the id's own hash is used.
        return (collectorId != null) ? collectorId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof CollectorIdGroupAdapters) {
            // Equal exactly when compareTo returns 0, so entries with the same collector id but
            // different adapter sets are equal.
            return compareTo((CollectorIdGroupAdapters) obj) == 0;
        } else {
            return false;
        }
    }

    /**
     * Logic is based on collector ID
     */
    @Override
    public int compareTo(CollectorIdGroupAdapters oth) {
        if (this == oth) {
            return 0;
        }

        XDBDocumentID othCollectorId = oth.getCollectorId();
        // A null collector id on this side always yields -1, even against another null id, so two
        // distinct instances with null ids never compare equal. With a non-null id, the result is
        // whatever XDBDocumentID.compareTo gives for the other's id. oth must be non-null, because
        // getCollectorId is called on it.
        return (collectorId != null) ? collectorId.compareTo(othCollectorId) : -1;
    }

}
