// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The key of a resource as an adapter reports it: name, resource kind, adapter kind and
 * identifiers. Two keys are equal when the kinds match (ignoring case) and the identifiers that
 * are part of the identity match (ignoring case); keys without such identifiers compare by name.
 */
public class ResourceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String resourceName;
    private String resourceKind;
    private String adapterKind;
    private List<ResourceIdentifierConfig> identifiers = new ArrayList<ResourceIdentifierConfig>();

    public ResourceKey(String resourceName, String resourceKind, String adapterKind) {
        this.resourceName = resourceName;
        this.resourceKind = resourceKind;
        this.adapterKind = adapterKind;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public List<ResourceIdentifierConfig> getIdentifiers() {
        return identifiers;
    }

    public void addIdentifier(ResourceIdentifierConfig identifier) {
        if (identifier != null) {
            identifiers.add(identifier);
        }
    }

    public void addIdentifiers(List<ResourceIdentifierConfig> toAdd) {
        if (toAdd != null) {
            for (ResourceIdentifierConfig identifier : toAdd) {
                addIdentifier(identifier);
            }
        }
    }

    /** Identity identifiers, key and value lower-cased. */
    private Map<String, String> uniquenessIdentifiers() {
        Map<String, String> result = new HashMap<String, String>();
        for (ResourceIdentifierConfig id : identifiers) {
            if (id.isPartOfUniqueness()) {
                result.put(lower(id.getKey()), lower(id.getValue()));
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ResourceKey)) {
            return false;
        }
        ResourceKey other = (ResourceKey) obj;
        if (!eqIgnoreCase(adapterKind, other.adapterKind) || !eqIgnoreCase(resourceKind, other.resourceKind)) {
            return false;
        }
        Map<String, String> mine = uniquenessIdentifiers();
        Map<String, String> theirs = other.uniquenessIdentifiers();
        if (mine.isEmpty() && theirs.isEmpty()) {
            return eqIgnoreCase(resourceName, other.resourceName);
        }
        return mine.equals(theirs);
    }

    @Override
    public int hashCode() {
        String a = lower(adapterKind);
        String r = lower(resourceKind);
        return (a == null ? 0 : a.hashCode()) * 31 + (r == null ? 0 : r.hashCode());
    }

    @Override
    public String toString() {
        return adapterKind + "::" + resourceKind + "::" + resourceName + identifiers;
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    private static boolean eqIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
