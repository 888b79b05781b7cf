// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a policy for one resource container (key), with the settings of its sub containers. Cascaded settings were copied from the container to its sub containers.
 */
public class BasePolicyResourceContainerSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private boolean hidden;

    private boolean enabled = true;

    private boolean cascaded;

    public BasePolicyResourceContainerSettings() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCascaded(boolean cascaded) {
        this.cascaded = cascaded;
    }

    private List<BasePolicyResourceContainerSettings> baseSubResourceContainerList;

    /** The sub container settings, or null when none was added. */
    public List<BasePolicyResourceContainerSettings> getBaseSubResourceContainerList() {
        return baseSubResourceContainerList;
    }

    public void addBaseSubResourceContainer(BasePolicyResourceContainerSettings subResourceContainer) {
        if (baseSubResourceContainerList == null) {
            baseSubResourceContainerList = new ArrayList<BasePolicyResourceContainerSettings>();
        }
        baseSubResourceContainerList.add(subResourceContainer);
    }
}
