// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** The result of a method; at most one value shape is expected to be set. */
public class MethodResultDescribe {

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
    public void setIsRequired(Boolean isRequired) { this.isRequired = isRequired; }
    public Boolean getIsCaseSensitive() { return isCaseSensitive; }
    public void setIsCaseSensitive(Boolean isCaseSensitive) { this.isCaseSensitive = isCaseSensitive; }
    public Boolean getIsDeprecated() { return isDeprecated; }
    public void setIsDeprecated(Boolean isDeprecated) { this.isDeprecated = isDeprecated; }
    public MethodResourceReferenceDescribe getResourceReference() { return resourceReference; }
    public void setResourceReference(MethodResourceReferenceDescribe resourceReference) { this.resourceReference = resourceReference; }
    public SimpleMethodInfoDescribe getSimpleMethodInfo() { return simpleMethodInfo; }
    public void setSimpleMethodInfo(SimpleMethodInfoDescribe simpleMethodInfo) { this.simpleMethodInfo = simpleMethodInfo; }
    public SimpleMethodInfoListDescribe getSimpleMethodInfoList() { return simpleMethodInfoList; }
    public void setSimpleMethodInfoList(SimpleMethodInfoListDescribe simpleMethodInfoList) { this.simpleMethodInfoList = simpleMethodInfoList; }
    public SimpleMethodInfoSetDescribe getSimpleMethodInfoSet() { return simpleMethodInfoSet; }
    public void setSimpleMethodInfoSet(SimpleMethodInfoSetDescribe simpleMethodInfoSet) { this.simpleMethodInfoSet = simpleMethodInfoSet; }
    public ComplexMethodInfoDescribe getComplexMethodInfo() { return complexMethodInfo; }
    public void setComplexMethodInfo(ComplexMethodInfoDescribe complexMethodInfo) { this.complexMethodInfo = complexMethodInfo; }
    public ComplexMethodInfoListDescribe getComplexMethodInfoList() { return complexMethodInfoList; }
    public void setComplexMethodInfoList(ComplexMethodInfoListDescribe complexMethodInfoList) { this.complexMethodInfoList = complexMethodInfoList; }
    public ComplexMethodInfoSetDescribe getComplexMethodInfoSet() { return complexMethodInfoSet; }
    public void setComplexMethodInfoSet(ComplexMethodInfoSetDescribe complexMethodInfoSet) { this.complexMethodInfoSet = complexMethodInfoSet; }
    public ComplexMethodInfoMapDescribe getComplexMethodInfoMap() { return complexMethodInfoMap; }
    public void setComplexMethodInfoMap(ComplexMethodInfoMapDescribe complexMethodInfoMap) { this.complexMethodInfoMap = complexMethodInfoMap; }
}
