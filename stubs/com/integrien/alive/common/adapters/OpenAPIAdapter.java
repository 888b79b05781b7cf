// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapters;

import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.util.CommonConstants;

/** The adapter for data pushed through the open API, for adapter kinds that no adapter describes. */
public final class OpenAPIAdapter {

    private OpenAPIAdapter() {
    }

    /** A describe of an open API adapter kind with the given key and nothing else in it. */
    public static AdapterDescribe generateDefaultDescribe(String adapterKindKey) {
        AdapterDescribe describe = new AdapterDescribe();
        describe.setKey(adapterKindKey);
        describe.setType(CommonConstants.AdapterKindType.OPENAPI.name());
        describe.setVersion(1);
        return describe;
    }
}
