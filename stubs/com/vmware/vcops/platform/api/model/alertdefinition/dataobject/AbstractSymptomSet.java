// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The symptoms an alert state needs: a {@link SymptomSet} or a {@link CompositeSymptomSet}.
 */
public abstract class AbstractSymptomSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The ids of all symptom definitions referenced. */
    public abstract Set<String> getSymptoms();

    /** All symptom references. */
    public abstract Collection<SymptomRef> getSymptomRefList();

    /** For each referenced symptom definition id, the relation of the objects it is looked for on. */
    public abstract Map<String, Constants.RelationTypeEnum> getSymptomRelationships();
}
