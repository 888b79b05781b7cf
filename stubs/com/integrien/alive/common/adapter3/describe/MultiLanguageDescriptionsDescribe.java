// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** The localized names of one language. */
public class MultiLanguageDescriptionsDescribe {

    private String lang;
    private Integer version;
    private List<NameDescribe> names;

    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public Integer getVersion() { return version; }
    public void setVersion(Integer version) { this.version = version; }
    public List<NameDescribe> getNames() { return names; }
    public void setNames(List<NameDescribe> names) { this.names = names; }
}
