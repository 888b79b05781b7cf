/*
 * Holds one traversal spec extension as XStream reads and writes it: its name, description, the
 * parent spec and adapter kind it hangs from, and the path kinds it adds. The class is a plain
 * holder with no equals or hashCode, so instances compare by identity, and each collection getter
 * hands back the stored reference itself.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

@XStreamAlias("TraversalSpecExtensionKindDescribe")
public class TraversalSpecExtensionKind implements Serializable {
	private static final long serialVersionUID = -6552265831689347005L;

	@XStreamAlias("name")
	private String name;

	@XStreamAlias("description")
	private String description;
	
	@XStreamAlias("parentTraversalSpecKindName")
	private String parentTraversalSpecName;

	@XStreamAlias("parentRootAdapterKind")
    private String parentAdapterKind;
    
    /**
     * This is a primitive boolean, so it reads false until set, unlike the other fields. Its bean
     * property is parentAnExtension, after setParentAnExtension.
     */
    @XStreamAlias("isParentAnExtension")
    private boolean isParentAnExtension;

	/**
	 * This is an implicit collection, so its items sit directly under this element with no
	 * wrapping element. The field stays null until set.
	 */
	@XStreamImplicit
	private Set<ResourcePathKind> resourcePathKinds;
	
	/**
	 * Groups more path kinds under string keys. It is null until set, so readers must allow for
	 * that.
	 */
	@XStreamImplicit
	private Map<String, Set<ResourcePathKind>> extensionResourcePathKinds;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getParentTraversalSpecName() {
		return parentTraversalSpecName;
	}

	public void setParentTraversalSpecName(final String parentTraversalSpecName) {
		this.parentTraversalSpecName = parentTraversalSpecName;
	}

	public String getParentAdapterKind() {
        return parentAdapterKind;
    }

    public void setParentAdapterKind(final String parentAdapterKind) {
        this.parentAdapterKind = parentAdapterKind;
    }

    public boolean isParentAnExtension() {
        return isParentAnExtension;
    }

    public void setParentAnExtension(boolean isParentAnExtension) {
        this.isParentAnExtension = isParentAnExtension;
    }

    /**
     * Returns the stored set, not a copy, so changes made through it change this object.
     */
    public Set<ResourcePathKind> getResourcePathKinds() {
		return resourcePathKinds;
	}

	public void setResourcePathKinds(final Set<ResourcePathKind> resourcePathKinds) {
		this.resourcePathKinds = resourcePathKinds;
	}

    public Map<String, Set<ResourcePathKind>> getExtensionResourcePathKinds() {
        return extensionResourcePathKinds;
    }

    public void setExtensionResourcePathKinds(Map<String, Set<ResourcePathKind>> extensionResourcePathKinds) {
        this.extensionResourcePathKinds = extensionResourcePathKinds;
    }

}
