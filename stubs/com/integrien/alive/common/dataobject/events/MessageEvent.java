// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.dataobject.events;

import java.io.Serializable;

/** An event with a text message about a resource, sent to the analytics server. */
public class MessageEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String notificationMessage;
    private int eventClass;
    private int eventSubclass;
    private Integer resId;
    private long startDate;
    private long cancelDate;
    private long updateDate;
    private int type;
    private int state;
    private int criticality;
    private int watchWaitCycle;
    private boolean managedExternally;

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public void setEventClass(int eventClass) {
        this.eventClass = eventClass;
    }

    public void setEventSubclass(int eventSubclass) {
        this.eventSubclass = eventSubclass;
    }

    public void setResId(Integer resId) {
        this.resId = resId;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setCancelDate(long cancelDate) {
        this.cancelDate = cancelDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCriticality(int criticality) {
        this.criticality = criticality;
    }

    public void setWatchWaitCycle(int watchWaitCycle) {
        this.watchWaitCycle = watchWaitCycle;
    }

    public void setManagedExternally(boolean managedExternally) {
        this.managedExternally = managedExternally;
    }

    @Override
    public String toString() {
        return "MessageEvent[resId=" + resId + ", class=" + eventClass + "/" + eventSubclass + ", type=" + type
                + ", state=" + state + ", criticality=" + criticality + ", start=" + startDate + ", update="
                + updateDate + ", cancel=" + cancelDate + ", watchWaitCycle=" + watchWaitCycle
                + ", managedExternally=" + managedExternally + ", message=" + notificationMessage + "]";
    }
}
