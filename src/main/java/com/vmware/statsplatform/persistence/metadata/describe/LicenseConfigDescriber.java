/*
 * Replaces the existing adapter kind's license configuration with the one from the new describe;
 * nothing is merged.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;

public class LicenseConfigDescriber {
    
    private AdapterKind exAdapterDescribe;
    private AdapterKind newAdapterDescribe;

    public LicenseConfigDescriber(AdapterKind exAdapterDescribe, 
            AdapterKind newAdapterDescribe) {
        assert exAdapterDescribe != null && newAdapterDescribe != null;
        this.exAdapterDescribe = exAdapterDescribe;
        this.newAdapterDescribe = newAdapterDescribe;  
    }
    
    public void updateLicenseConfigDescribe() {
        // Whatever the new describe returns is passed straight to the setter, including null.
        exAdapterDescribe.setLicenseConfig(newAdapterDescribe.getLicenseConfig());
    }
    
}
