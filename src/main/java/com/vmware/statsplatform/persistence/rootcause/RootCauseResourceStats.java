/*
 * Pairs an int resource id with an int count in final, package-visible fields.
 */
package com.vmware.statsplatform.persistence.rootcause;

public class RootCauseResourceStats
{
    final int resourceId;
    final int count;

    public RootCauseResourceStats( int resourceId, int count )
    {
        this.resourceId = resourceId;
        this.count = count;
    };
}
