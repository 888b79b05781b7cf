// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Symptom sets joined by an operator (and/or code).
 */
public class CompositeSymptomSet extends AbstractSymptomSet {

    private static final long serialVersionUID = 1L;

    private Integer operator;

    private List<AbstractSymptomSet> symptomSetList = new ArrayList<AbstractSymptomSet>();

    public CompositeSymptomSet() {
    }

    public CompositeSymptomSet(Integer operator, List<AbstractSymptomSet> symptomSetList) {
        this.operator = operator;
        if (symptomSetList != null) {
            this.symptomSetList = symptomSetList;
        }
    }

    public Integer getOperator() {
        return operator;
    }

    public List<AbstractSymptomSet> getSymptomSetList() {
        return symptomSetList;
    }

    @Override
    public Set<String> getSymptoms() {
        Set<String> result = new LinkedHashSet<String>();
        for (AbstractSymptomSet set : symptomSetList) {
            result.addAll(set.getSymptoms());
        }
        return result;
    }

    @Override
    public Collection<SymptomRef> getSymptomRefList() {
        List<SymptomRef> result = new ArrayList<SymptomRef>();
        for (AbstractSymptomSet set : symptomSetList) {
            result.addAll(set.getSymptomRefList());
        }
        return result;
    }

    @Override
    public Map<String, Constants.RelationTypeEnum> getSymptomRelationships() {
        Map<String, Constants.RelationTypeEnum> result = new HashMap<String, Constants.RelationTypeEnum>();
        for (AbstractSymptomSet set : symptomSetList) {
            result.putAll(set.getSymptomRelationships());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompositeSymptomSet)) {
            return false;
        }
        CompositeSymptomSet other = (CompositeSymptomSet) obj;
        return Objects.equals(operator, other.operator) && Objects.equals(symptomSetList, other.symptomSetList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, symptomSetList);
    }

    @Override
    public String toString() {
        return "CompositeSymptomSet[operator=" + operator + ", " + symptomSetList + "]";
    }
}
