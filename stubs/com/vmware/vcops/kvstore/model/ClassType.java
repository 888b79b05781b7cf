// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import com.vmware.vcops.kvstore.model.data.MetadataValueType;

import java.util.Map;

/**
 * A class type of a namespace: its name, whether writes to it check versions, and the metadata
 * keys declared for it.
 */
public class ClassType {
    private String name;
    private boolean needVersionCheck;
    private Map<String, MetadataValueType> metadataDefinitions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNeedVersionCheck() {
        return needVersionCheck;
    }

    public void setNeedVersionCheck(boolean needVersionCheck) {
        this.needVersionCheck = needVersionCheck;
    }

    public Map<String, MetadataValueType> getMetadataDefinitions() {
        return metadataDefinitions;
    }

    public void setMetadataDefinitions(Map<String, MetadataValueType> metadataDefinitions) {
        this.metadataDefinitions = metadataDefinitions;
    }

    @Override
    public String toString() {
        return "ClassType[" + name + "]";
    }

    public static class Builder {
        private final ClassType classType = new ClassType();

        public Builder setName(String name) {
            classType.setName(name);
            return this;
        }

        public Builder setNeedVersionCheck(boolean needVersionCheck) {
            classType.setNeedVersionCheck(needVersionCheck);
            return this;
        }

        public ClassType build() {
            return classType;
        }
    }
}
