/*
 * Holds one maintenance schedule as an XML-serializable document: start and end times, an
 * effective date range, a cycle count, timezone settings and schedule type info. getXStream builds
 * an XStream configured from this class's annotations, while instances serialize through a bean
 * fetched from SpringService. initFrom rebuilds one schedule from another by copying the id and
 * every declared field.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.util.StringConverterWithValidation;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.scheduletypeinfo.ScheduleTypeInfo;

/**
 * The aliases on the class and its fields set the XML element names, so renaming one changes the
 * stored format and how existing documents are read back.
 */
@XStreamAlias("MaintenanceSchedule")
public class MaintenanceSchedule extends AbstractSerializableData {

    private static final long serialVersionUID = 8583090729273447087L;

    @XStreamAlias("Key")
    String key;

    @XStreamAlias("StartTime")
    long startTime;

    @XStreamAlias("EndTime")
    long endTime;

    /**
     * TypeInfo saves a schedule object's "type information".
     */
    @XStreamAlias("TypeInfo")
    ScheduleTypeInfo typeInfo;

    /*
     * The date when the schedule becomes effective
     */
    @XStreamAlias("DateFrom")
    long dateFrom;

    /**
     * the last day that the schedule is valid.
     */
    @XStreamAlias("DateTo")
    long dateTo;

    /**
     * How long it shall cycle itself.
     */
    @XStreamAlias("CycleCount")
    int cycleCount;

    @XStreamAlias("TimeZone")
    String timeZone = "";

    /**
     * time is presented in user's local timezone.
     */
    @XStreamAlias("IsBrowserTimeZone")
    boolean isBrowserTimeZone;

    static public XStream getXStream() {
        XStream xs = new XStream(new StaxDriver());
        xs.processAnnotations(MaintenanceSchedule.class);
        // NO_REFERENCES makes XStream write a repeated object in full each time instead of as a
        // reference path to its first occurrence.
        xs.setMode(XStream.NO_REFERENCES);

        xs.registerConverter(new XDBDocumentIDConverter());
        // The document-id converter applies to every XDBDocumentID in the graph, while
        // StringConverterWithValidation is bound only to the key field of this class.
        xs.registerLocalConverter(MaintenanceSchedule.class, "key", new StringConverterWithValidation());
        return xs;
    }

    @Override
    public ObjectType getObjectType() {
        return ObjectType.MAINTENANCE_SCHEDULE;
    }

    @Override
    public XStream getXStreamObject() {
        // Fetches the shared bean by name on each call rather than calling getXStream, so changes
        // to getXStream do not reach this path unless the bean uses it.
        return SpringService.getInstance().getBean("maintenanceScheduleXStream", XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
        // A null argument also fails this instanceof test, so null is rejected with the same
        // RuntimeException.
        if (!(obj instanceof MaintenanceSchedule)) {
            throw new RuntimeException("obj should be MaintenanceSchedule type");
        }
        MaintenanceSchedule that = (MaintenanceSchedule) obj;
        this.id = that.getId();
        this.key = that.key;
        this.startTime = that.startTime;
        this.endTime = that.endTime;
        // This assigns the reference, so both schedules share one ScheduleTypeInfo object
        // afterwards.
        this.typeInfo = that.typeInfo;
        this.dateFrom = that.dateFrom;
        this.dateTo = that.dateTo;
        this.cycleCount = that.cycleCount;
        this.timeZone = that.timeZone;
        this.isBrowserTimeZone = that.isBrowserTimeZone;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public ScheduleTypeInfo getTypeInfo() {
        return typeInfo;
    }

    public void setTypeInfo(ScheduleTypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }

    public long getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(long dateFrom) {
        this.dateFrom = dateFrom;
    }

    public long getDateTo() {
        return dateTo;
    }

    public void setDateTo(long dateTo) {
        this.dateTo = dateTo;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isBrowserTimeZone() {
        return isBrowserTimeZone;
    }

    public void setBrowserTimeZone(boolean isBrowserTimeZone) {
        this.isBrowserTimeZone = isBrowserTimeZone;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public void setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
    }
}
