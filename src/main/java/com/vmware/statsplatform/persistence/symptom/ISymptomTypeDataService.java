package com.vmware.statsplatform.persistence.symptom;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;

public interface ISymptomTypeDataService {

    public abstract void init() ;

    public abstract List<SymptomTypeData> getAll();

    /**
     * Looks up by the classification pair, the same two fields that SymptomTypeData uses for
     * equality and hashing.
     */
    public abstract SymptomTypeData fetchByClassSubclass(int classification,
                                                         int subClassification);

    public abstract SymptomTypeData fetchById(XDBDocumentID id);

    /**
     * Inserts the symptom type and returns the id of the persisted object.
     *
     * @param symptomType - SymptomType to be inserted.
     * @return Id for the persisted object
     */
    public abstract XDBDocumentID insert(SymptomTypeData symptomType);

    public abstract void invalidate();

}
