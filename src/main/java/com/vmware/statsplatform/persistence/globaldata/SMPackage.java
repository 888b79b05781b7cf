/*
 * Holds a named package of super metric UUIDs as XDB-serializable data. getXStream returns a
 * static serializer built at class load, while serialization through the base class uses a
 * Spring-provided XStream bean. Identity in equals and hashCode rests only on the inherited id,
 * not on name or contents. getXDBDocumentId maps a UUID to the package's document ID.
 */
package com.vmware.statsplatform.persistence.globaldata;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.exception.XDBError;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The Class SMPackage.
 */
@SuppressWarnings("serial")
@XStreamAlias("SMPackage")
public class SMPackage extends AbstractSerializableData {

  private String name;

  @XStreamImplicit(itemFieldName = "superMetricUuid")
  private Set<UUID> superMetricUuids = null;

  public static final String KEY = "SMPackage";

  /**
   * Created once, when the class is loaded, with a StAX driver and shared by every caller of
   * getXStream().
   */
  private static XStream xstream = null;

  static {
    xstream = getXStream(new StaxDriver());
  }

  /**
   * Leaves name null; only the other constructor checks it.
   */
  @Deprecated
  public SMPackage() {
  }

  public SMPackage(String name) {
    // A null or empty name raises XDBError instead of IllegalArgumentException.
    if (name == null || name.isEmpty()) {
      throw new XDBError("SMPackage name cannot be null or empty.");
    }

    this.name = name;
  }

  /**
   * Creates an XStream for SMPackage.
   * 
   * @param driver
   *          - The desired driver to use.
   * @return XStream - The XStream object.
   */
  public static XStream getXStream(HierarchicalStreamDriver driver) {

    // Annotations are processed so the aliases take effect, and XDBDocumentIDConverter handles
    // XDBDocumentID values. NO_REFERENCES writes repeated objects in full rather than as
    // references.
    XStream xstream = new XStream(driver);
    xstream.processAnnotations(SMPackage.class);
    xstream.registerConverter(new XDBDocumentIDConverter());
    xstream.setMode(XStream.NO_REFERENCES);

    return xstream;
  }

  /**
   * Get the shared SMPackage xstream.
   * 
   * @return xstream
   */
  public static XStream getXStream() {
    return xstream;
  }

  public String getName() {
    return name;
  }

  public Set<UUID> getSuperMetricUuids() {
    return superMetricUuids;
  }

  /**
   * Stores the given set reference directly, so the caller's set and this package share changes.
   */
  public void setSuperMetricUuids(Set<UUID> superMetricUuids) {
    this.superMetricUuids = superMetricUuids;
  }

  /**
   * A null UUID is ignored. The set is created on the first non-null add, so getSuperMetricUuids
   * may return null before that.
   */
  public void addSuperMetricUuid(UUID superMetricUuid) {
    if (superMetricUuid != null) {
      if (superMetricUuids == null)
        superMetricUuids = new HashSet<UUID>();
      
      superMetricUuids.add(superMetricUuid);
    }
  }

  /**
   * Returns false when the argument is null, when no set exists yet, or when the UUID is absent.
   */
  public boolean removeSuperMetricUuid(UUID superMetricUuid) {
    boolean result = false;

    if (superMetricUuid != null && superMetricUuids != null) {
      result = superMetricUuids.remove(superMetricUuid);
    }

    return result;
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = true;

    // Two packages are equal when both ids are null or the ids are equal; names and UUID sets are
    // not compared.
    if (this != obj) {
      if (obj instanceof SMPackage) {
        final SMPackage oth = (SMPackage) obj;
        if (oth.id == null && id != null) {
          return false;
        }
        if (id == null) {
          return oth.id == null;
        }
        return id.equals(oth.id);
      } else {
        result = false;
      }
    }
    
    return result;
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0, which matches equals treating all null-id packages as equal.
    if( getId() == null){
      return 0;
    }    
    return getId().hashCode();
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.SM_PACKAGE;
  }
  

  @Override
  protected XStream getXStreamObject() {
    // Serialization through the base class uses the Spring bean named "smPackageDataXStream", not
    // the static instance above.
    return SpringService.getInstance().getBean("smPackageDataXStream", com.thoughtworks.xstream.XStream.class);
  }  
  
  @Override
  protected void initFrom(IXDBSerializable obj) {    
    // Throws ClassCastException for non-SMPackage input. The UUID set reference is shared with the
    // source, not copied.
    SMPackage o = (SMPackage) obj;
    setId(o.getId());
    name = o.getName();  
    setSuperMetricUuids(o.getSuperMetricUuids());
  }
  
  public static XDBDocumentID getXDBDocumentId(final UUID uuid) {
    // A null UUID gives null instead of a document ID.
    if(uuid != null) {
      return PersistenceService.createXDBDocumentID(ObjectType.SM_PACKAGE, uuid.toString());
    } else {
      return null;
    }
  }
 
}
