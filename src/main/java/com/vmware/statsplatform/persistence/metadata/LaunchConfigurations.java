/*
 * Groups the launch configurations and the UI configuration mappings read from XML under
 * LaunchConfigurationsDescribe, each kept as an implicit list. The constructor and setters store
 * the caller's lists by reference without copying. Equality compares both lists element by element
 * and in order.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("LaunchConfigurationsDescribe")
public class LaunchConfigurations implements Serializable
{
    private static final long               serialVersionUID = -9194544577908850578L;

    /**
     * Each LaunchConfigurationDescribe element becomes one list entry with no wrapping element, in
     * document order; UiConfigurationMappingDescribe below works the same way.
     */
    @XStreamImplicit(itemFieldName = "LaunchConfigurationDescribe")
    List<LaunchConfiguration>               launchConfigurations;

    @XStreamImplicit(itemFieldName = "UiConfigurationMappingDescribe")
    List<UiConfigurationMapping>            userInterfaceConfigurations;

    public LaunchConfigurations()
    {
    }

    public LaunchConfigurations(List<LaunchConfiguration> launchConfigurations, List<UiConfigurationMapping> userInterfaceConfigurations)
    {
        this.launchConfigurations = launchConfigurations;
        this.userInterfaceConfigurations = userInterfaceConfigurations;
    }

    public List<LaunchConfiguration> getLaunchConfigurations()
    {
        return launchConfigurations;
    }

    public void setLaunchConfigurations(List<LaunchConfiguration> launchConfigurations)
    {
        this.launchConfigurations = launchConfigurations;
    }

    /**
     * Returns the userInterfaceConfigurations list itself, so changes the caller makes to it
     * change this object.
     */
    public List<UiConfigurationMapping> getMappingConfigurations()
    {
        return userInterfaceConfigurations;
    }

    public void setMappingConfigurations(List<UiConfigurationMapping> userInterfaceConfigurations)
    {
        this.userInterfaceConfigurations = userInterfaceConfigurations;
    }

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
        LaunchConfigurations rhs = (LaunchConfigurations)obj;
        // Requires the exact same class. List equality is order-sensitive, so the same entries in
        // a different order make the objects unequal; the serialVersionUID term never affects the
        // result.
        return new EqualsBuilder().append(serialVersionUID, rhs.serialVersionUID).append(launchConfigurations, rhs.launchConfigurations)
                .append(userInterfaceConfigurations, rhs.userInterfaceConfigurations).isEquals();
    }

    @Override
    public int hashCode()
    {
        // Covers the same fields as equals, so equal objects hash alike; the hash depends on list
        // order.
        return new HashCodeBuilder().append(serialVersionUID).append(launchConfigurations).append(userInterfaceConfigurations).toHashCode();
    }

}
