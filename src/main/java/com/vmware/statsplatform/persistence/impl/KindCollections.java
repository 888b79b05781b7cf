package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.metadata.ConfigurationPropertyBase;
import com.vmware.statsplatform.persistence.metadata.StructReferenceBase;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Container class for the struct references and configuration properties of the same datatype.
 */
class KindCollections
{
    
    private final String                                         datatype;
    
    private final Map<String, StructReferenceBase>      structReferenceCollection;
    
    private final Map<String, ConfigurationPropertyBase> configurationPropertyCollection;
    
    /**
     * Initialization constructor
     * 
     * @param datatype - non-null, non-empty string
     */
    public KindCollections(String datatype,   Map<String, StructReferenceBase> structReferenceCollection, Map<String, ConfigurationPropertyBase> configurationPropertyCollection)
    {
        // notEmpty rejects both null and "" with IllegalArgumentException. The maps are stored as
        // given, not copied.
        Validate.notEmpty(datatype, "datatype");
        Validate.notNull(structReferenceCollection, "structReferenceCollection");
        Validate.notNull(configurationPropertyCollection, "configurationPropertyCollection");
        this.datatype = datatype;
        this.structReferenceCollection = structReferenceCollection;
        this.configurationPropertyCollection = configurationPropertyCollection;
    }
    
    public String getDatatype()
    {
        return this.datatype;
    }
    
    /**
     * Gets the terminal struct references included in this datatype.
     * 
     * @return terminal struct references, non-null
     */
    public Map<String, StructReferenceBase> getStructReferenceCollection()
    {
        // This is a read-only view, not a copy. Writes through it throw
        // UnsupportedOperationException, but later changes to the map given to the constructor
        // still show through.
        return Collections.unmodifiableMap(this.structReferenceCollection);
    }
    
    /**
     * Gets the configuration properties included in this datatype.
     * 
     * @return configuration properties, non-null
     */

    public Map<String, ConfigurationPropertyBase> getConfigurationPropertyCollection()
    {
        return Collections.unmodifiableMap(this.configurationPropertyCollection);
    }



}
