/*
 * Holds one traversal spec kind for XStream: its names, icon, description, a filter type kept as
 * raw text, the root adapter and resource kinds, use types and path kinds. Values move through
 * plain getters and setters with no checks. The class defines no equals or hashCode, so instances
 * compare by identity.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

@XStreamAlias("TraversalSpecKindDescribe")
public class TraversalSpecKind implements Serializable {
	private static final long serialVersionUID = -6552265831689347005L;
	
	@XStreamAlias("name")
	private String name;
	
	@XStreamAlias("nameKey")
	private Integer nameKey;
	
	@XStreamAlias("iconName")
	private String iconName;

	@XStreamAlias("description")
	private String description;
	
	/**
	 * Stored as the raw string from the filterType element, and nothing in this class parses it.
	 */
	@XStreamAlias("filterType")
	private String filterTypeStr;
    
    @XStreamAlias("rootAdapterKind")
    private String rootAdapterKind;
    
    @XStreamAlias("rootResourceKind")
    private String rootResourceKind;

	/**
	 * Each use type is written as its own useType element with no wrapper. A new object starts
	 * with an empty HashSet, so the getter returns no null unless setUseTypeStrs is passed null.
	 * Duplicate strings collapse to one.
	 */
	@XStreamImplicit(itemFieldName="useType")
	private Set<String> useTypeStrs = new HashSet<String>();
	
	/**
	 * Unlike useTypeStrs, this has no initial value and is null until set.
	 */
	@XStreamImplicit
	private Set<ResourcePathKind> resourcePathKinds;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public void setNameKey(final Integer nameKey) {
		this.nameKey = nameKey;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(final String iconName) {
		this.iconName = iconName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getFilterTypeStr() {
		return filterTypeStr;
	}

	public void setFilterTypeStr(final String filterTypeStr) {
		this.filterTypeStr = filterTypeStr;
	}

	public String getRootAdapterKind() {
        return rootAdapterKind;
    }

    public void setRootAdapterKind(final String rootAdapterKind) {
        this.rootAdapterKind = rootAdapterKind;
    }

    public String getRootResourceKind() {
        return rootResourceKind;
    }

    public void setRootResourceKind(final String rootResourceKind) {
        this.rootResourceKind = rootResourceKind;
    }

    public Set<ResourcePathKind> getResourcePathKinds() {
		return resourcePathKinds;
	}

	/**
	 * Keeps the caller's set itself, so later changes to that set show here.
	 */
	public void setResourcePathKinds(final Set<ResourcePathKind> resourcePathKindSet) {
		this.resourcePathKinds = resourcePathKindSet;
	}

	public Set<String> getUseTypeStrs() {
		return useTypeStrs;
	}

	public void setUseTypeStrs(final Set<String> useTypeStrs) {
		this.useTypeStrs = useTypeStrs;
	}
}
