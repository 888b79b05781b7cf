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
 * Symptoms joined by an operator (and/or code), looked for on the objects of a relation (self when
 * none is given), optionally over a population with an aggregation, population operator and value.
 */
public class SymptomSet extends AbstractSymptomSet {

    private static final long serialVersionUID = 1L;

    private List<SymptomRef> symptomRefList = new ArrayList<SymptomRef>();

    private Constants.RelationTypeEnum appliesToRelation;

    private Integer operator;

    private Constants.AggregationTypeEnum aggregationTypeEnum;

    private Integer populationOperator;

    private Double value;

    private String tstString;

    public SymptomSet() {
    }

    public SymptomSet(List<SymptomRef> symptomRefList, Integer operator) {
        this(symptomRefList, null, operator, null, null, null, null);
    }

    public SymptomSet(List<SymptomRef> symptomRefList, Constants.RelationTypeEnum appliesToRelation, Integer operator,
            Constants.AggregationTypeEnum aggregationTypeEnum, Integer populationOperator, Double value,
            String tstString) {
        if (symptomRefList != null) {
            this.symptomRefList = symptomRefList;
        }
        this.appliesToRelation = appliesToRelation;
        this.operator = operator;
        this.aggregationTypeEnum = aggregationTypeEnum;
        this.populationOperator = populationOperator;
        this.value = value;
        this.tstString = tstString;
    }

    @Override
    public Collection<SymptomRef> getSymptomRefList() {
        return symptomRefList;
    }

    @Override
    public Set<String> getSymptoms() {
        Set<String> result = new LinkedHashSet<String>();
        for (SymptomRef ref : symptomRefList) {
            result.add(ref.getRef());
        }
        return result;
    }

    @Override
    public Map<String, Constants.RelationTypeEnum> getSymptomRelationships() {
        Map<String, Constants.RelationTypeEnum> result = new HashMap<String, Constants.RelationTypeEnum>();
        Constants.RelationTypeEnum relation = appliesToRelation != null ? appliesToRelation : Constants.RelationTypeEnum.SELF;
        for (SymptomRef ref : symptomRefList) {
            result.put(ref.getRef(), relation);
        }
        return result;
    }

    public Constants.RelationTypeEnum getAppliesToRelation() {
        return appliesToRelation;
    }

    public Integer getOperator() {
        return operator;
    }

    public Constants.AggregationTypeEnum getAggregationTypeEnum() {
        return aggregationTypeEnum;
    }

    public Integer getPopulationOperator() {
        return populationOperator;
    }

    public Double getValue() {
        return value;
    }

    /** Name of the tier for relation TST. */
    public String getTstString() {
        return tstString;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SymptomSet)) {
            return false;
        }
        SymptomSet other = (SymptomSet) obj;
        return Objects.equals(symptomRefList, other.symptomRefList) && appliesToRelation == other.appliesToRelation
                && Objects.equals(operator, other.operator) && aggregationTypeEnum == other.aggregationTypeEnum
                && Objects.equals(populationOperator, other.populationOperator) && Objects.equals(value, other.value)
                && Objects.equals(tstString, other.tstString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(symptomRefList, appliesToRelation, operator, aggregationTypeEnum, populationOperator, value,
                tstString);
    }

    @Override
    public String toString() {
        return "SymptomSet[" + symptomRefList + ", operator=" + operator + ", relation=" + appliesToRelation + "]";
    }
}
