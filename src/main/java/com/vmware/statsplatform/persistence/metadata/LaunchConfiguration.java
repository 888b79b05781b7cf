/*
 * Describes one launch configuration read from XML under LaunchConfigurationDescribe: a key,
 * expressions for adapter kind, resource kind, alert type, alert subtype and active state, a name
 * key, a host protocol, a URI template and a set of URL variables. Equality and hashing cover
 * every field through commons-lang builders, so two instances with the same key but any other
 * difference are unequal. The URL variable set starts as an empty HashSet so the full constructor
 * can add into it.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("LaunchConfigurationDescribe")
public class LaunchConfiguration implements Serializable
{

    private static final long serialVersionUID = 2531258620865090828L;

    @XStreamAlias("Key")
    private String key;

    @XStreamAlias("AdapterKind")
    private String adapterKindExpression;

    @XStreamAlias("ResourceKind")
    private String resourceKindExpression;

    @XStreamAlias("AlertType")
    private String alertTypeExpression;

    @XStreamAlias("AlertSubtype")
    private String alertSubtypeExpression;

    @XStreamAlias("Active")
    private String activeExpression;

    /**
     * Primitive int, so it reads 0 when never set.
     */
    @XStreamAlias("NameKey")
    private int    nameKey;

    @XStreamAlias("HostProtocol")
    private String hostProtocol;

    @XStreamAlias("UriTemplate")
    private String uriTemplate;

    /**
     * Each UrlVariableDescribe element becomes one set entry with no wrapping element; duplicates
     * are dropped according to UrlVariable's equals.
     */
    @XStreamImplicit(itemFieldName = "UrlVariableDescribe")
    private Set<UrlVariable> urlVariables = new HashSet<UrlVariable>();

    public LaunchConfiguration()
    {
    }

    public LaunchConfiguration(String key, String adapterKindExpression, String resourceKindExpression, String alertTypeExpression,
            String alertSubtypeExpression, String activeExpression, int nameKey, String hostProtocol, String uriTemplate,
            Set<UrlVariable> urlVariables)
    {
        this.key = key;
        this.adapterKindExpression = adapterKindExpression;
        this.resourceKindExpression = resourceKindExpression;
        this.alertTypeExpression = alertTypeExpression;
        this.alertSubtypeExpression = alertSubtypeExpression;
        this.activeExpression = activeExpression;
        this.nameKey = nameKey;
        this.hostProtocol = hostProtocol;
        this.uriTemplate = uriTemplate;
        // Copies the caller's entries into this object's own set; the argument must not be null,
        // since addAll on null throws NullPointerException.
        this.urlVariables.addAll(urlVariables);
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getAdapterKindExpression()
    {
        return adapterKindExpression;
    }

    public void setAdapterKindExpression(String adapterKindExpression)
    {
        this.adapterKindExpression = adapterKindExpression;
    }

    public String getResourceKindExpression()
    {
        return resourceKindExpression;
    }

    public void setResourceKindExpression(String resourceKindExpression)
    {
        this.resourceKindExpression = resourceKindExpression;
    }

    public String getAlertTypeExpression()
    {
        return alertTypeExpression;
    }

    public void setAlertTypeExpression(String alertTypeExpression)
    {
        this.alertTypeExpression = alertTypeExpression;
    }

    public String getAlertSubtypeExpression()
    {
        return alertSubtypeExpression;
    }

    public void setAlertSubtypeExpression(String alertSubtypeExpression)
    {
        this.alertSubtypeExpression = alertSubtypeExpression;
    }

    public String getActiveExpression()
    {
        return activeExpression;
    }

    public void setActiveExpression(String activeExpression)
    {
        this.activeExpression = activeExpression;
    }

    public int getNameKey()
    {
        return nameKey;
    }

    public void setNameKey(int nameKey)
    {
        this.nameKey = nameKey;
    }

    public String getHostProtocol()
    {
        return hostProtocol;
    }

    public void setHostProtocol(String hostProtocol)
    {
        this.hostProtocol = hostProtocol;
    }

    public String getUriTemplate()
    {
        return uriTemplate;
    }

    public void setUriTemplate(String uriTemplate)
    {
        this.uriTemplate = uriTemplate;
    }

    public Set<UrlVariable> getUrlVariables()
    {
        return urlVariables;
    }

    /**
     * Unlike the constructor, this stores the caller's set by reference, so later changes to that
     * set show up here.
     */
    public void setUrlVariables(Set<UrlVariable> urlVariables)
    {
        this.urlVariables = urlVariables;
    }

    /**
     * The exact class check means a subclass instance never equals a LaunchConfiguration. The
     * serialVersionUID term is the same static value on both sides, so it never changes the
     * outcome. The URL variable sets are compared by set equality, which ignores order.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        if (obj.getClass() != getClass())
        {
            return false;
        }
        LaunchConfiguration rhs = (LaunchConfiguration)obj;
        return new EqualsBuilder().append(serialVersionUID, rhs.serialVersionUID).append(key, rhs.key).append(adapterKindExpression,
                rhs.adapterKindExpression).append(resourceKindExpression, rhs.resourceKindExpression).append(alertTypeExpression,
                rhs.alertTypeExpression).append(alertSubtypeExpression, rhs.alertSubtypeExpression).append(activeExpression,
                rhs.activeExpression).append(nameKey, rhs.nameKey).append(hostProtocol, rhs.hostProtocol)
                .append(uriTemplate, rhs.uriTemplate).append(urlVariables, rhs.urlVariables).isEquals();
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields as equals, so equal objects hash alike; changing any field while
        // the object sits in a hash set or map leaves it filed under its old hash, where lookups
        // no longer find it.
        return new HashCodeBuilder().append(serialVersionUID).append(key).append(adapterKindExpression).append(resourceKindExpression)
                .append(alertTypeExpression).append(alertSubtypeExpression).append(activeExpression).append(nameKey).append(hostProtocol)
                .append(uriTemplate).append(urlVariables).toHashCode();
    }

}
