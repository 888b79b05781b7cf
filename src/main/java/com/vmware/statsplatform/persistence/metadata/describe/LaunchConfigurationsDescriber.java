package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;

/**
 * Retains all launch configurations in a solution and saves it during update
 */
public class LaunchConfigurationsDescriber {
    
    AdapterKind exAdapterKind;
    AdapterKind newAdapterKind;
    
    /**
     * Create launch configurations describer class. 
     * 
     * @param exAdapterKind -- old adapter kind describe
     * @param newAdapterKind -- new adapter kind describe.
     */
    public LaunchConfigurationsDescriber(AdapterKind exAdapterKind, 
            AdapterKind newAdapterKind) {
        assert exAdapterKind != null && newAdapterKind != null;
        this.exAdapterKind = exAdapterKind;
        this.newAdapterKind = newAdapterKind;
    }
    
    public void updateLaunchConfigurations() {
       // Replaces rather than merges. A null from the new describe clears the existing launch
       // configurations.
       exAdapterKind.setLaunchConfigurations(newAdapterKind.getLaunchConfigurations());
    }
}
