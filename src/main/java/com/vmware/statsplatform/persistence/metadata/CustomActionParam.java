/*
 * Holds one custom action parameter read from XML: an id, a description and its contents as an
 * ActionParamContent.ByteArray. Equality and hashing cover all three values, so two params match
 * only when id, description and contents all match.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.vcops.platform.api.model.common.param.ActionParamContent;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CustomActionParam implements Serializable {
    private static final long serialVersionUID = -2794174335405401634L;

    @XStreamAlias("Id")
    private String id;

    @XStreamAlias("Description")
    private String description;

    @XStreamAlias("Contents")
    private ActionParamContent.ByteArray contents;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ActionParamContent.ByteArray getContents() {
        return contents;
    }

    public void setContents(ActionParamContent.ByteArray contents) {
        this.contents = contents;
    }

    @Override
    public boolean equals(Object obj) {
        // The type check comes first and also turns away null, since instanceof is false for null.
        if (!(obj instanceof CustomActionParam)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final CustomActionParam rhs = (CustomActionParam) obj;
        // EqualsBuilder treats two nulls as equal, so params with matching ids whose description
        // and contents are both unset compare equal.
        return new EqualsBuilder().append(id, rhs.id)
                .append(description, rhs.description).append(contents, rhs.contents).isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs an odd initial value and an odd multiplier; the same three values
        // that equals compares feed it, in the same order.
        return new HashCodeBuilder(109, 211).append(id).append(description).append(contents)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "Action{" + "id='" + id + '\'' + ", description=" + description + ", contents='"
                + String.valueOf(contents) + '}';
    }

}
