/*
 * Inherits everything from BaseUnitAttributes and adds only the ConsumptionCountUnit XStream
 * alias.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("ConsumptionCountUnit")
public class ConsumptionCountUnit extends BaseUnitAttributes{
}
