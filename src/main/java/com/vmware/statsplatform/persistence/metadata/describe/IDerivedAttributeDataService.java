package com.vmware.statsplatform.persistence.metadata.describe;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.computedmetric.CMException;
import com.integrien.alive.common.computedmetric.CMToken;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.resource.ResourceKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data service interface for derived attribute retrieval and manipulation
 */
public interface IDerivedAttributeDataService {
    /**
     * Returns attribute ids that a derived attribute depends on.
     * @param adapterKindKey
     * @param resourceKindKey
     */
    public Set<Integer> retrieveDerivedAttributes (String adapterKindKey, String resourceKindKey);
    
    /**
     * Determines the missing derived attributes in the given resource kind based on
     * the provided set of supported derived attribute ids.
     * @param resourceKind
     * @param supportedAttrIds
     */
    public Map<MetricKey, Boolean> retrieveMissingDerivedAttributes (ResourceKey resourceKind, Set<Integer> supportedAttrIds);
    
    /**
     * Given a list of attribute ids, separates them into raw and derived lists.
     * @param attrIds
     */
    public Pair<long[], long[]> separateDerivedAttributes (long[] attrIds);
    
    /**
     * Given a list of attribute ids, expand the list to include derived attribute
     * ids.
     * @param attrIds
     */
    public long[] expandDerivedAttributes (long[] attrIds);
    
    /**
     * Returns ids of derived attribute definitions that are currently available.
     */
    public long[] availableDerivedAttributes ();
    
    /**
     * Parses the given expression in the form of a string and converts it
     * into an array of tokens
     * @param expression
     * @throws CMException
     */
    public CMToken.CMTokenArray parseExpression (String expression) throws CMException;
    
    /**
     * Determines metric keys inside an array of tokens.
     * @param tokens
     * @throws CMException
     */
    public List<MetricKey> calculateReferencedAttributeKeys (CMToken.CMTokenArray tokens) throws CMException;
}
