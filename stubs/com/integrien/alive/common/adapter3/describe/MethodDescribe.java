// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A method: parameters, result, thrown exceptions, metadata and columns. */
public class MethodDescribe {

    private String key;
    private String name;
    private Integer nameKey;
    private String executable;
    private List<String> exceptionCollection;
    private List<ParameterDescribe> parameterCollection;
    private List<MetadataDescribe> metadataCollection;
    private MethodResultDescribe result;
    private List<ColumnDescribe> columnCollection;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public String getExecutable() { return executable; }
    public void setExecutable(String executable) { this.executable = executable; }
    public List<String> getExceptionCollection() { return exceptionCollection; }
    public void setExceptionCollection(List<String> exceptionCollection) { this.exceptionCollection = exceptionCollection; }
    public List<ParameterDescribe> getParameterCollection() { return parameterCollection; }
    public void setParameterCollection(List<ParameterDescribe> parameterCollection) { this.parameterCollection = parameterCollection; }
    public List<MetadataDescribe> getMetadataCollection() { return metadataCollection; }
    public void setMetadataCollection(List<MetadataDescribe> metadataCollection) { this.metadataCollection = metadataCollection; }
    public MethodResultDescribe getResult() { return result; }
    public void setResult(MethodResultDescribe result) { this.result = result; }
    public List<ColumnDescribe> getColumnCollection() { return columnCollection; }
    public void setColumnCollection(List<ColumnDescribe> columnCollection) { this.columnCollection = columnCollection; }
}
