/*
 * Persists two integer library version numbers of the historical DB as an XStream-serialized
 * document of type HISTORICAL_DBVERSION. The base class drives serialization through
 * getXStreamObject and copying through initFrom, and toString prints both fields.
 */
package com.vmware.statsplatform.persistence;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.vcops.platform.common.ObjectType;

/**
 * Holds the library versions of the historical DB.
 */
@XStreamAlias("HisDBVersion")
public class HisDBVersion extends AbstractSerializableData {

   @XStreamAlias("NonVersionedLibVersion")
   public Integer nonVersionedLibVersion;
   
   @XStreamAlias("HistoricalResourceLibVersion")
   public Integer historicalResourceLibVersion;
   
   @Override
   public ObjectType getObjectType() {
      return ObjectType.HISTORICAL_DBVERSION;
   }
   
   @Override
   protected XStream getXStreamObject() {
      // A fresh XStream on a StAX driver is built on each call, and processAnnotations registers
      // the XStreamAlias names so the element names match the annotations.
      XStream xstream = new XStream(new StaxDriver());
      xstream.processAnnotations(HisDBVersion.class);
      return xstream;
   }

   @Override
   protected void initFrom(IXDBSerializable obj) {
      // The argument must be a HisDBVersion, or the cast throws ClassCastException.
      this.nonVersionedLibVersion = ((HisDBVersion)obj).nonVersionedLibVersion;
      this.historicalResourceLibVersion = ((HisDBVersion)obj).historicalResourceLibVersion;
   }

   @Override
   public String toString() {
      return "HisDBVersion{" +
            "nonVersionedLibVersion=" + nonVersionedLibVersion +
            ", historicalResourceLibVersion=" + historicalResourceLibVersion +
            '}';
   }
}
