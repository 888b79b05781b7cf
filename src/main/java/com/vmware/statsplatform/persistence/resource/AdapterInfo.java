/*
 * Records an adapter's document id, its resource state and a modification timestamp for XStream
 * and Java serialization. Every constructor stamps lastModified with the current time. The copying
 * constructors build a new XDBDocumentID rather than keeping the caller's object.
 */
package com.vmware.statsplatform.persistence.resource;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

@XStreamAlias("AdapterInfo")
public class AdapterInfo implements Serializable {
    private static final long                serialVersionUID = 997976462703169580L;
    @XStreamAlias("AdapterId")
    private XDBDocumentID                    adapterId;
    @XStreamAlias("ResourceState")
    private CommonConstants.ResourceStateEnum state;
    @XStreamAlias("LastModified")
    private Long                             lastModified;

    /**
     * Only returns the stored field; neither this nor setStateInDB touches any store itself.
     */
    public CommonConstants.ResourceStateEnum getStateFromDB() {
        return state;
    }

    public void setStateInDB(CommonConstants.ResourceStateEnum state) {
        this.state = state;
    }

    public XDBDocumentID getAdapterId() {
        return adapterId;
    }

    public void setAdapterId(XDBDocumentID adapterId) {
        this.adapterId = adapterId;
    }

    /**
     * Leaves adapterId and state null.
     */
    public AdapterInfo() {
        lastModified = System.currentTimeMillis();
    }

    /**
     * Copies id and state but restamps lastModified with the current time instead of taking in's
     * value; in must not be null.
     */
    public AdapterInfo(AdapterInfo in) {
        adapterId = new XDBDocumentID(in.getAdapterId());
        state = in.state;
        lastModified = System.currentTimeMillis();
    }

    public AdapterInfo(XDBDocumentID adapterId, CommonConstants.ResourceStateEnum state) {
        this.adapterId = new XDBDocumentID(adapterId);
        this.state = state;
        lastModified = System.currentTimeMillis();

    }

    /**
     * Replaces the construction-time stamp; null is accepted because the field is a boxed Long.
     */
    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public Long getLastModified() {
        return lastModified;
    }
}
