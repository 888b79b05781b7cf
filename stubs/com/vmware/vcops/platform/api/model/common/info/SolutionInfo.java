// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * A solution (management pack) with its names by language, kept in the global store under
 * {@link #constructUniqueKey(String)}.
 */
public class SolutionInfo implements IGlobalSerializable {

    private static final long serialVersionUID = 1L;

    public static final String KEY = "SolutionInfo";

    private String solutionId;

    private Map<String, String> localizedNames = new HashMap<String, String>();

    private long version;

    public SolutionInfo() {
    }

    /** For id "pak1" this gives "SolutionInfo.pak1". */
    public static String constructUniqueKey(String solutionId) {
        return KEY + "." + solutionId;
    }

    /** Names by language code, for example "en". */
    public Map<String, String> getLocalizedNames() {
        return localizedNames;
    }

    @Override
    public String getUniqueKey() {
        return constructUniqueKey(solutionId);
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
    }
}
