/*
 * Turns a ResourceKindKey into display names for its adapter kind and its resource kind, using
 * IAdapterKindDescribeDataService. Each answer is stored per key in instance maps, so a repeated
 * key is answered from memory. When the service has no name, the raw key string is used and stored
 * instead. The special ALL key is answered separately: both ALL names are read together, once,
 * from the fallback names of the "vCenter Operations Adapter" kind. Defaults are supplied when
 * those names are missing.
 */
package com.vmware.statsplatform.persistence.util;

import com.integrien.alive.common.dataobject.vm.VMConstants;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.Map;

public class LocalizeResourceKindKeyUtil {
    
    /**
     * Stores fallback raw strings as well as found names, so a later call with an equal key
     * returns the stored value without calling the service.
     */
    private Map<ResourceKindKey, String> localizedAdapterKindMap = new HashMap<ResourceKindKey, String>();
    private Map<ResourceKindKey, String> localizedResourceKindMap = new HashMap<ResourceKindKey, String>();
    
    private final IAdapterKindDescribeDataService describeDataService;
    private String localizedAllAdapterKind;
    private String localizedAllResourceKind;
    
    /**
     * this is the only constructor
     * 
     * @param describeDataService (required!)
     */
    public LocalizeResourceKindKeyUtil(IAdapterKindDescribeDataService describeDataService) {
        this.describeDataService = describeDataService;        
    }
    
    /**
     * Looks up the adapter kind string in the map from getAdapterKindNames, called with a null
     * second argument. If it is absent, the raw adapter kind string is stored and returned.
     */
    public String getLocalizedAdapterKind(ResourceKindKey resourceKindKey) {
        if(VMConstants.ALL_RESOURCE_KIND_KEY.equals(resourceKindKey)) {
            return getLocalizedAllAdapterKind();
        }
        
        String localizedAdapterKind = localizedAdapterKindMap.get(resourceKindKey);
        if(localizedAdapterKind == null) {
            Map<String, String> localizedAdapterNames = describeDataService.getAdapterKindNames(resourceKindKey.adapterKind, (String) null);
            localizedAdapterKind = localizedAdapterNames.get(resourceKindKey.adapterKind);
            if(localizedAdapterKind == null) {
                localizedAdapterKind = resourceKindKey.adapterKind;
            }
            
            localizedAdapterKindMap.put(resourceKindKey, localizedAdapterKind);
        }
        
        return localizedAdapterKind;        
    }
    
    
    /**
     * Same shape as getLocalizedAdapterKind, but asks ResourceKindNames for the name and falls
     * back to the raw resource kind string.
     */
    public String getLocalizedResourceKind(ResourceKindKey resourceKindKey) {
        
        if(VMConstants.ALL_RESOURCE_KIND_KEY.equals(resourceKindKey)) {
            return getLocalizedAllResourceKind();
        }
        
        String localizedResourceKind = localizedResourceKindMap.get(resourceKindKey);
        if(localizedResourceKind == null) {
            ResourceKindNames resourceKindNames = describeDataService.getResourceKindNames(resourceKindKey.adapterKind, resourceKindKey.resourceKind, (String) null);
            localizedResourceKind = resourceKindNames.getResourceKindName(resourceKindKey);
            if(localizedResourceKind == null) {
                localizedResourceKind = resourceKindKey.resourceKind;
            }
            
            localizedResourceKindMap.put(resourceKindKey, localizedResourceKind);
        }
        return localizedResourceKind;
    }
    
    /**
     * Whichever ALL getter runs first calls setLocalizedAllResourceKindKey, which fills both ALL
     * fields, so the other getter then returns its field directly.
     */
    private String getLocalizedAllAdapterKind() {
        if(localizedAllAdapterKind != null) {
            return localizedAllAdapterKind;
        }
        
        setLocalizedAllResourceKindKey();
        return localizedAllAdapterKind;
    }
    
    private String getLocalizedAllResourceKind() {
        if(localizedAllResourceKind != null) {
            return localizedAllResourceKind;
        }
        
        setLocalizedAllResourceKindKey();
        return localizedAllResourceKind;
    }
    
    /**
     * Leaves both ALL fields non-null when it returns normally, so it runs at most once per
     * instance. If the adapter kind is not found or lacks a name, that field takes its default.
     */
    private void setLocalizedAllResourceKindKey() {
        // VC adapterkind
        AdapterKind adapterKind = describeDataService.fetchWillNotModify("vCenter Operations Adapter");
        if (adapterKind != null) {
            AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = adapterKind.getLangNamesUtil().getFullFallBackNames();
            assert localizedNames != null;

            LocalizedName allAKLocalizedName = localizedNames
                    .getLocalizedName(VMConstants.ALL_ADAPTER_KIND_NAME_KEY);
            if (allAKLocalizedName != null) {
                localizedAllAdapterKind = allAKLocalizedName.getShortDescription();
            }

            LocalizedName allRKLocalizedName = localizedNames
                    .getLocalizedName(VMConstants.ALL_RESOURCE_KIND_NAME_KEY);
            if (allRKLocalizedName != null) {
                localizedAllResourceKind = allRKLocalizedName.getShortDescription();
            }
        }
        
        // failed to find default localized names so we assign 'ALL' as the descriptions 
        // still seems better than the internal adapterkand/resourcekind keys
        if (localizedAllAdapterKind == null) {
            // The two defaults differ in case: "ALL" for the adapter kind and "All" for the
            // resource kind.
            localizedAllAdapterKind = "ALL";
        }

        if(localizedAllResourceKind == null) {
            localizedAllResourceKind = "All";
        }
    }

    
}
