// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model.data;

import com.vmware.vcops.kvstore.model.Value;

import java.util.Map;

/**
 * One put or delete of a batch action. The action defaults to PUT, the value and the metadata
 * replace what is stored by default, and the version is checked only when versionCheck is set
 * (and the class type asks for version checks).
 */
public class ActionItem {
    private String classType;
    private String key;
    private Action action = Action.PUT;
    private Value value;
    private long version;
    private boolean versionCheck;
    private boolean replaceValue = true;
    private boolean replaceMetadata = true;
    private Map<String, MetadataValue> metadata;

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public boolean isVersionCheck() {
        return versionCheck;
    }

    public void setVersionCheck(boolean versionCheck) {
        this.versionCheck = versionCheck;
    }

    public boolean isReplaceValue() {
        return replaceValue;
    }

    public void setReplaceValue(boolean replaceValue) {
        this.replaceValue = replaceValue;
    }

    public boolean isReplaceMetadata() {
        return replaceMetadata;
    }

    public void setReplaceMetadata(boolean replaceMetadata) {
        this.replaceMetadata = replaceMetadata;
    }

    public Map<String, MetadataValue> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, MetadataValue> metadata) {
        this.metadata = metadata;
    }

    public static class Builder {
        private final ActionItem item = new ActionItem();

        public Builder setClassType(String classType) {
            item.setClassType(classType);
            return this;
        }

        public Builder setKey(String key) {
            item.setKey(key);
            return this;
        }

        public Builder setAction(Action action) {
            item.setAction(action);
            return this;
        }

        public Builder setValue(Value value) {
            item.setValue(value);
            return this;
        }

        public Builder setVersionCheck(boolean versionCheck) {
            item.setVersionCheck(versionCheck);
            return this;
        }

        public Builder setReplaceValue(boolean replaceValue) {
            item.setReplaceValue(replaceValue);
            return this;
        }

        public ActionItem build() {
            return item;
        }
    }
}
