package com.vmware.statsplatform.persistence;

/**
 * @category Serialized Data
 *
 * <p>EmbeddedAbstractSerializableData represents a simple
 * POJO class and is embedded in another object that can be serialized.
 *
 * By making this class conform to IXDBSerializable, the class can be published when used as a member data of another
 * data object that is XDBSerializable.</p>
 * 
 */
public abstract class EmbeddedAbstractSerializableData<T> extends AbstractSerializableData implements Syncable<T> {
   /**
    * A fixed serialVersionUID keeps instances serialized by earlier builds readable. Change it
    * only when the serialized layout stops being compatible.
    */
   private static final long serialVersionUID = -1536398024792336067L;

}
