// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.dt.plugins;

import com.integrien.alive.common.util.CommonUtils;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;
import java.util.Map;

/** The names of a dynamic threshold plugin, keyed by language code (XML element "PluginLocalizedNames"). */
@XStreamAlias("PluginLocalizedNames")
public class PluginLocalizedNames {

    private Map<String, String> names = new HashMap<String, String>();

    /**
     * The name in the first fallback language of the default locale that has one; otherwise the
     * key when {@code keyIfMissing} is true, else null.
     */
    public String getLocalizedName(String key, boolean keyIfMissing) {
        if (names != null) {
            for (String lang : CommonUtils.getFallbackLocaleLanguages()) {
                String name = names.get(lang);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
        }
        return keyIfMissing ? key : null;
    }
}
