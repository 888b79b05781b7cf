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
    public String getName() { return name; }
    public Integer getNameKey() { return nameKey; }
    public String getExecutable() { return executable; }
    public List<String> getExceptionCollection() { return exceptionCollection; }
    public List<ParameterDescribe> getParameterCollection() { return parameterCollection; }
    public List<MetadataDescribe> getMetadataCollection() { return metadataCollection; }
    public MethodResultDescribe getResult() { return result; }
    public List<ColumnDescribe> getColumnCollection() { return columnCollection; }
}
