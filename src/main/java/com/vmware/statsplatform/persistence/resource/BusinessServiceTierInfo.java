/*
 * Pairs a business service type with a tier type as a value object whose equality and hash cover
 * both enums.
 */
package com.vmware.statsplatform.persistence.resource;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("BusinessServiceTierInfo")
public class BusinessServiceTierInfo implements Serializable {
    private static final long   serialVersionUID = -7389602496947541885L;

    @XStreamAlias("BusinessServiceType")
    private CommonConstants.BusinessServiceType businessServiceType;

    @XStreamAlias("TierType")
    private CommonConstants.TierType            tierType;

    /**
     * Either argument may be null; equals and hashCode treat null as an ordinary value.
     */
    public BusinessServiceTierInfo(CommonConstants.BusinessServiceType businessServiceType,
                                   CommonConstants.TierType tierType) {
        super();
        this.businessServiceType = businessServiceType;
        this.tierType = tierType;
    }

    public CommonConstants.BusinessServiceType getBusinessServiceType() {
        return businessServiceType;
    }

    public void setBusinessServiceType(CommonConstants.BusinessServiceType businessServiceType) {
        this.businessServiceType = businessServiceType;
    }

    public CommonConstants.TierType getTierType() {
        return tierType;
    }

    public void setTierType(CommonConstants.TierType tierType) {
        this.tierType = tierType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain
        // BusinessServiceTierInfo.
        if (o == null || getClass() != o.getClass()) return false;

        BusinessServiceTierInfo that = (BusinessServiceTierInfo) o;

        // Enum constants are singletons, so != compares identity, which is correct for enums and
        // also handles null.
        if (businessServiceType != that.businessServiceType) return false;
        if (tierType != that.tierType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Computes 31 × hash(businessServiceType) + hash(tierType), with null counting as 0, so
        // two nulls give 0. Enum hashCode is identity-based, so the value differs between JVM runs
        // and must not be stored.
        int result = businessServiceType != null ? businessServiceType.hashCode() : 0;
        result = 31 * result + (tierType != null ? tierType.hashCode() : 0);
        return result;
    }
}
