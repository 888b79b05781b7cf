/*
 * Holds one note attached to an alert on a resource and serializes it to XML with XStream.
 * Annotated fields give the XML element names, and the id fields are written through a custom
 * converter. The class plugs into the embedded serializable-data base class through four
 * overrides: newer, getObjectType, getXStreamObject and initFrom. equals and hashCode cover the
 * inherited id plus all seven note fields, so two notes match only when every stored value does.
 */
package com.vmware.statsplatform.persistence.alertnote;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.EmbeddedAbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlertNoteType;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The alias sets the XML root element name; it only takes effect once processAnnotations has been
 * called on the XStream instance.
 */
@XStreamAlias("AlertNoteData")
public class AlertNoteData extends
                          EmbeddedAbstractSerializableData<AlertNoteData> {
	static Logger									logger	= LoggerFactory.getLogger(AlertNoteData.class);
	
	@XStreamAlias(value = "ResourceID")
	private XDBDocumentID					resourceID;
	
	@XStreamAlias(value = "AlertID")
	private XDBDocumentID					alertID;
	
	/**
	 * Epoch-based creation time; as a primitive it defaults to 0 when never set.
	 */
	@XStreamAlias(value = "CreationTimeUTC")
	private long									creationTimeUTC;
	
	/**
	 * Stored as a raw short; toString turns it into an AlertNoteType for display.
	 */
	@XStreamAlias(value = "AlertNoteType")
	private short									alertNoteType;
	
	@XStreamAlias(value = "UserID")
	private String									userID;
	
	@XStreamAlias(value = "UserName")
	private String									userName;
	
	@XStreamAlias(value = "Note")
	private String									note;

	public XDBDocumentID getResourceID() {
		return resourceID;
	}

	public void setResourceID(XDBDocumentID resourceID) {
		this.resourceID = resourceID;
	}

	public XDBDocumentID getAlertID() {
		return alertID;
	}

	public void setAlertID(XDBDocumentID alertID) {
		this.alertID = alertID;
	}

	public long getCreationTimeUTC() {
		return creationTimeUTC;
	}

	public void setCreationTimeUTC(long creationTimeUTC) {
		this.creationTimeUTC = creationTimeUTC;
	}

	public short getAlertNoteType() {
		return alertNoteType;
	}

	public void setAlertNoteType(short alertNoteType) {
		this.alertNoteType = alertNoteType;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Returns false for every argument without looking at either note's fields.
	 */
	@Override
	public boolean newer(AlertNoteData oldAlertNote) 
	{
		return false;
	}
	
	@Override
	public ObjectType getObjectType()
	{
		return ObjectType.ALERT_NOTE;
	}

	/**
	 * Builds a new XStream on the StAX driver each time it is called. processAnnotations is
	 * required for the aliases above to apply, and the converter handles the two XDBDocumentID
	 * fields.
	 */
	public static XStream getXStream() {
		XStream xstream = new XStream(new StaxDriver());
		
		xstream.processAnnotations(new Class[] { AlertNoteData.class });
		
		xstream.registerConverter(new XDBDocumentIDConverter());
		
		return xstream;
	}

	/**
	 * The instance used for this object's own serialization comes from the Spring bean named
	 * alertNoteDataXStream, not from a fresh getXStream call.
	 */
	@Override
	protected XStream getXStreamObject() {
		return SpringService.getInstance().getBean("alertNoteDataXStream", XStream.class);
	}
	
	/**
	 * Casts first, so any argument that is not an AlertNoteData throws ClassCastException before a
	 * field is copied. The id and field values are assigned by reference, so the two XDBDocumentID
	 * objects are shared with the source.
	 */
	@Override
	protected void initFrom(IXDBSerializable obj) {
		AlertNoteData src = (AlertNoteData) obj;
		
		this.setId(src.getId());
		this.setAlertID(src.getAlertID());
		this.setResourceID(src.getResourceID());
		this.setCreationTimeUTC(src.getCreationTimeUTC());
		this.setAlertNoteType(src.getAlertNoteType());
		this.setUserID(src.getUserID());
		this.setUserName(src.getUserName());
		this.setNote(src.getNote());
	}

	/**
	 * Seed 237 and multiplier 15 are both odd, as the builder requires. The fields are the same
	 * set as in equals; a field added to one must be added to the other.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(237, 15).
				                              append(this.getId()).
				                              append(this.alertID).
				                              append(this.resourceID).
				                              append(this.creationTimeUTC).
				                              append(this.alertNoteType).
				                              append(this.userID).
				                              append(this.userName).
				                              append(this.note).
				                              toHashCode();
	}

	/**
	 * Accepts any AlertNoteData, subclasses included, and compares the id plus all seven fields,
	 * with null-aware comparison of the object fields.
	 */
	@Override
	public boolean equals(Object other) {
		if(this == other){
			return true;
		}

		if((other instanceof AlertNoteData)) {
			AlertNoteData o = (AlertNoteData) other;
			
			return new EqualsBuilder().
					append(this.getId(), o.getId()).
					append(this.alertID, o.alertID).
					append(this.resourceID, o.resourceID).
					append(this.creationTimeUTC, o.creationTimeUTC).
					append(this.alertNoteType, o.alertNoteType).
					append(this.userID, o.userID).
					append(this.userName, o.userName).
					append(this.note, o.note).
					isEquals();
			
	
		}
		
		return false;
	}

	/**
	 * The id is not printed.
	 */
	@Override
	public String toString() {
		return	"AlertNoteData [resourceID=" + resourceID + ", alertID=" + alertID + ", creationTimeUTC=" + creationTimeUTC
				+ ", alertNoteType=" + AlertNoteType.getAlertNoteType(alertNoteType) + ", userID=" + userID 
				+ ", userName=" + userName + ", note=" + note	+ "]";
	}

	
}
