package com.vmware.statsplatform.persistence.symptom;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;

/**
 * Lookups take a symptom type, resource kind and attribute key. SymptomData equality is built on
 * the same kind of fields.
 */
public interface ISymptomDataService {

    /**
     * Finds a symptom with exactly one target.
     * For comparisons between two targets, use
     *       {@link #findComparisonSymptom(XDBDocumentID, String, Integer, String, Integer)}
     */
    public abstract SymptomData findSymptom(XDBDocumentID symptomTypeId,
                                            String resourceKind,
                                            Integer attributeKeyID);

    /**
     * Takes the same three keys as findSymptom, plus the target metric key and its id.
     */
    public abstract SymptomData findComparisonSymptom(XDBDocumentID symptomTypeId,
                                                      String resourceKind,
                                                      Integer attributeKeyID,
                                                      String targetMetricKey,
                                                      Integer targetMetricKeyID);

    public abstract List<SymptomData> getAll();

    /**
     * Clears cached symptom data. Should be avoided in new code.
     */
    @Deprecated
    public abstract void invalidate();

    /**
     * Takes the id as a String, whereas fetchById takes an XDBDocumentID.
     */
    public abstract SymptomData findSymptomById(String id);

    public abstract SymptomData fetchById(XDBDocumentID id);

    /**
     * Inserts the symptom and returns the id of the persisted object.
     *
     * @param symptom - symptom to be inserted.
     * @return Id for the persisted object
     */
    public abstract XDBDocumentID insert(SymptomData symptom);
}
