// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

/**
 * Reads all items of a namespace (of one class type when it is set) holding values of one value
 * type (STRING unless set). Values and metadata are returned unless switched off.
 */
public class QueryRequest {
    private String namespace;
    private String classType;
    private ValueType valueType = ValueType.STRING;
    private boolean returnValue = true;
    private boolean returnMetadata = true;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType == null ? ValueType.STRING : valueType;
    }

    public boolean isReturnValue() {
        return returnValue;
    }

    public void setReturnValue(boolean returnValue) {
        this.returnValue = returnValue;
    }

    public boolean isReturnMetadata() {
        return returnMetadata;
    }

    public void setReturnMetadata(boolean returnMetadata) {
        this.returnMetadata = returnMetadata;
    }

    /**
     * Setters shared by the builders of every query request.
     */
    public abstract static class AbstractBuilder<B extends AbstractBuilder<B, R>, R extends QueryRequest> {
        protected final R request;

        protected AbstractBuilder(R request) {
            this.request = request;
        }

        protected abstract B self();

        public B setNamespace(String namespace) {
            request.setNamespace(namespace);
            return self();
        }

        public B setClassType(String classType) {
            request.setClassType(classType);
            return self();
        }

        public B setValueType(ValueType valueType) {
            request.setValueType(valueType);
            return self();
        }

        public B setReturnValue(boolean returnValue) {
            request.setReturnValue(returnValue);
            return self();
        }

        public B setReturnMetadata(boolean returnMetadata) {
            request.setReturnMetadata(returnMetadata);
            return self();
        }

        public R build() {
            return request;
        }
    }

    public static class Builder extends AbstractBuilder<Builder, QueryRequest> {
        public Builder() {
            super(new QueryRequest());
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
