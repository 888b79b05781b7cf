// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** The result of a method; at most one value shape is expected to be set. */
public class MethodResultDescribe {

    /**
     * Holds a method result's flags and value shapes, which can only be read. With no setters or
     * constructor, every field stays null in this stub.
     */
    private Boolean isRequired;
    private Boolean isCaseSensitive;
    private Boolean isDeprecated;
    private MethodResourceReferenceDescribe resourceReference;
    private SimpleMethodInfoDescribe simpleMethodInfo;
    private SimpleMethodInfoListDescribe simpleMethodInfoList;
    private SimpleMethodInfoSetDescribe simpleMethodInfoSet;
    private ComplexMethodInfoDescribe complexMethodInfo;
    private ComplexMethodInfoListDescribe complexMethodInfoList;
    private ComplexMethodInfoSetDescribe complexMethodInfoSet;
    private ComplexMethodInfoMapDescribe complexMethodInfoMap;

    public Boolean getIsRequired() { return isRequired; }
    public Boolean getIsCaseSensitive() { return isCaseSensitive; }
    public Boolean getIsDeprecated() { return isDeprecated; }
    public MethodResourceReferenceDescribe getResourceReference() { return resourceReference; }
    public SimpleMethodInfoDescribe getSimpleMethodInfo() { return simpleMethodInfo; }
    public SimpleMethodInfoListDescribe getSimpleMethodInfoList() { return simpleMethodInfoList; }
    public SimpleMethodInfoSetDescribe getSimpleMethodInfoSet() { return simpleMethodInfoSet; }
    public ComplexMethodInfoDescribe getComplexMethodInfo() { return complexMethodInfo; }
    public ComplexMethodInfoListDescribe getComplexMethodInfoList() { return complexMethodInfoList; }
    public ComplexMethodInfoSetDescribe getComplexMethodInfoSet() { return complexMethodInfoSet; }
    public ComplexMethodInfoMapDescribe getComplexMethodInfoMap() { return complexMethodInfoMap; }
}
