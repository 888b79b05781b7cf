/*
 * Holds the localized names of one language code, with a version, as a list of LocalizedName
 * entries. Lookups by key go through getByKey, which uses binary search, so sortNames must run
 * after the list is filled or changed; getNameKey instead scans the list linearly by text.
 * Equality and hashing use only the language code, ignoring case.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LanguageNames implements Serializable
{
    private static final long       serialVersionUID = 5077868375448922743L;

    @XStreamAlias("LangCode")
    private String                  langCode         = null;

    @XStreamAlias("Version")
    private Integer                 version          = null;

    @XStreamImplicit(itemFieldName = "NameDescribe")
    private List<LocalizedName>     names;

    public LanguageNames(String lang)
    {
        this(lang, null, null);
    }

    /**
     * Copies the given list into a new ArrayList so later changes to the caller's list do not
     * reach this object; a null list gives an empty one, so names is non-null after construction
     * until setNames replaces it.
     */
    public LanguageNames(String lang, Integer version, List<LocalizedName> names)
    {
        this.langCode = lang;
        this.version = version;

        if (names != null)
        {
            this.names = new ArrayList<LocalizedName>(names);
        }
        else
        {
            this.names = new ArrayList<LocalizedName>();
        }
    }

    public String getLang()
    {
        return langCode;
    }

    public void setLang(String lang)
    {
        this.langCode = lang;
    }

    public Integer getVersion()
    {
        return version;
    }

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    public List<LocalizedName> getNames()
    {
        return names;
    }

    public void setNames(List<LocalizedName> names)
    {
        this.names = names;
    }

    /**
     * A null name is ignored; adding breaks the key order that getByKey relies on, so call
     * sortNames again afterwards.
     */
    public void addName(LocalizedName name)
    {
        if (name != null)
        {
            names.add(name);
        }
    }

    /**
     * The short descriptions must be equal, and the long descriptions must either both be null or
     * be equal; for example ("CPU", null) matches an entry with short "CPU" and no long text.
     * Returns the first match's key, or 0 rather than null when nothing matches.
     */
    public Integer getNameKey(String shortName, String longName)
    {
        for (LocalizedName name : this.names)
        {
            if (name.getShortDescription().equals(shortName) && (((longName == null) && (name.getLongDescription() == null))
                    || ((longName != null) && (name.getLongDescription() != null) && name.getLongDescription().equals(longName))))
            {
                return name.getKey();
            }
        }

        return 0;
    }
    
    /**
     * Sorts in place by ascending key; this is the precondition for getByKey.
     */
    public void sortNames()
    {
        Collections.sort(names, LOC_NAME_COMPARATOR);
    }

    public LocalizedName getByKey(int key)
    {
        // binary search; the names must already be sorted by key (see sortNames)
        if (names == null || names.size() == 0)
        {
            return null;
        }
        // The probe only carries the key, because the comparator looks at nothing else.
        LocalizedName name = new LocalizedName("", "", Integer.valueOf(key));
        int loc = Collections.binarySearch(names, name, LOC_NAME_COMPARATOR);
        // binarySearch returns a negative insertion point when the key is absent, which maps to
        // null; if several entries share the key, any one of them may be returned.
        return loc >= 0 ? names.get(loc) : null;
    }

    /**
     * Returns the short description only when no condition is given or the condition accepts it,
     * and null otherwise or when the key is absent.
     */
    public String getByKeyAndGrepShortDesc(int key, ICondition<String> condition)
    {
        LocalizedName name = this.getByKey(key);
        if (name != null && (condition == null || (condition.isTrue(name.getShortDescription()))))
            return name.getShortDescription();
        return null;
    }

    private static final Comparator<LocalizedName> LOC_NAME_COMPARATOR = new Comparator<LocalizedName>()
                                                                      {
                                                                          @Override
                                                                          public int compare(LocalizedName o1, LocalizedName o2)
                                                                          {
                                                                              // Compares the Integer keys, so every entry needs a
                                                                              // non-null key, or sorting and searching throw
                                                                              // NullPointerException.
                                                                              return (o1).getKey().compareTo((o2).getKey());
                                                                          }
                                                                      };

    @Override
    public int hashCode()
    {
        // Lowercased so the hash matches the case-insensitive equals; a null language code hashes
        // to 0.
        return (langCode != null) ? langCode.toLowerCase().hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj instanceof LanguageNames)
        {
            LanguageNames other = (LanguageNames)obj;
            return ((langCode != null) && (langCode.equalsIgnoreCase(other.langCode)));
        }

        return false;
    }
}
