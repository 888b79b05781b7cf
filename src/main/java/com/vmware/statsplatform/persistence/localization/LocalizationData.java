/*
 * Pairs one language's names with the localization source they belong to, so they can be stored as
 * a global data entry. The entry's unique key joins the source key and the language code, which
 * lets each language of one source sit under its own key.
 */
package com.vmware.statsplatform.persistence.localization;

import com.vmware.statsplatform.persistence.globaldata.AbstractGlobalData;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;

public class LocalizationData extends AbstractGlobalData
{
    private LanguageNames languageNames;
    private String sourceKey;
    
    public LocalizationData( LanguageNames languageNames, String sourceKey )
    {
        this.languageNames = languageNames;
        this.sourceKey = sourceKey;
    }
    
    public String getSourceKey()
    {
        return sourceKey;
    }
    
    public LanguageNames getLanguageNames()
    {
        return languageNames;
    }
    
    @Override
    public String getUniqueKey()
    {
    	// Builds the key as sourceKey, an underscore, then the language code; for example, source
    	// "abc" with language "en" gives "abc_en". A null sourceKey is written as "null", and a
    	// null languageNames throws a NullPointerException here.
    	StringBuilder builder = new StringBuilder();
        builder.append( sourceKey );
        builder.append( "_" );
        builder.append( languageNames.getLang() );
        
        return builder.toString();
     
    }
}
