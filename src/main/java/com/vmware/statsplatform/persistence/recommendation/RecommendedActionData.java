/*
 * Holds the four strings that identify a recommended action in a form that XStream and Java
 * serialization can persist, and converts to and from the RecommendedAction model. The model
 * constructor copies the model's getter values in, and convertToRecommendedAction passes the same
 * four values back out, so a round trip keeps all four. equals, hashCode and toString all read the
 * same four fields, so instances with equal strings collapse to one entry in a hash-based
 * collection.
 */
package com.vmware.statsplatform.persistence.recommendation;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.vcops.platform.api.model.recommendation.RecommendedAction;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XStreamAlias("RecommendedActionData")
public class RecommendedActionData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The XStreamAlias values are the XML element names; renaming one stops previously stored XML
     * from mapping back onto its field.
     */
    @XStreamAlias("ActionAdapterKey")
    private String            actionAdapterKey;

    @XStreamAlias("TargetAdapterKey")
    private String            targetAdapterKey;

    @XStreamAlias("TargetResourceKind")
    private String            targetResourceKind;

    @XStreamAlias("MethodName")
    private String            methodName;

    /**
     * Leaves every field null until the setters or XStream fill them.
     */
    public RecommendedActionData() {

    }

    /**
     * recommendedAction must not be null, since each getter call dereferences it.
     */
    public RecommendedActionData(RecommendedAction recommendedAction) {
        this.actionAdapterKey = recommendedAction.getActionAdapterKey();
        this.targetAdapterKey = recommendedAction.getTargetAdapterKey();
        this.targetResourceKind = recommendedAction.getTargetResourceKind();
        this.methodName = recommendedAction.getMethodName();
    }

    public String getActionAdapterKey() {
        return actionAdapterKey;
    }

    public void setActionAdapterKey(String actionAdapterKey) {
        this.actionAdapterKey = actionAdapterKey;
    }

    public String getTargetAdapterKey() {
        return targetAdapterKey;
    }

    public void setTargetAdapterKey(String targetAdapterKey) {
        this.targetAdapterKey = targetAdapterKey;
    }

    public String getTargetResourceKind() {
        return targetResourceKind;
    }

    public void setTargetResourceKind(String targetResourceKind) {
        this.targetResourceKind = targetResourceKind;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in declaration order: starting from 37, each append multiplies the
        // total by 11 and adds the field's hash, with null adding 0. With all four fields null the
        // result is 37 × 11^4 = 541717. It reads the same fields as equals, so equal objects hash
        // alike.
        return new HashCodeBuilder(37, 11).append(actionAdapterKey)
                                          .append(targetAdapterKey)
                                          .append(targetResourceKind)
                                          .append(methodName)
                                          .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null and accepts subclasses.
        if (!(obj instanceof RecommendedActionData)) {
            return false;
        }
        RecommendedActionData rhs = (RecommendedActionData) obj;
        // EqualsBuilder treats two null fields as equal, so two instances from the no-arg
        // constructor are equal.
        return new EqualsBuilder().append(actionAdapterKey, rhs.actionAdapterKey)
                                  .append(targetAdapterKey, rhs.targetAdapterKey)
                                  .append(targetResourceKind, rhs.targetResourceKind)
                                  .append(methodName, rhs.methodName)
                                  .isEquals();
    }

    @Override
    public String toString() {
        // Produces text such as
        // RecommendedActionData[actionAdapterKey=a,targetAdapterKey=b,targetResourceKind=c,methodName=m],
        // with <null> printed for unset fields.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("actionAdapterKey",
                                                                                  actionAdapterKey)
                                                                          .append("targetAdapterKey", targetAdapterKey)
                                                                          .append("targetResourceKind",
                                                                                  targetResourceKind)
                                                                          .append("methodName", methodName)
                                                                          .toString();
    }

    public RecommendedAction convertToRecommendedAction() {
        // Argument order must match RecommendedAction's constructor: action adapter key, target
        // adapter key, target resource kind, method name.
        RecommendedAction recommendedAction = new RecommendedAction(actionAdapterKey,
                                                                    targetAdapterKey,
                                                                    targetResourceKind,
                                                                    methodName);
        return recommendedAction;
    }
}
