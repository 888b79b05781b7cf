package com.vmware.statsplatform.persistence.symptomdefinition;

import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Interface to the persistence layer for symptom definitions.
 * 
 */
public interface ISymptomDefinitionDataService {

    /**
     * Create a symptom definition in the persistence layer.
     * 
     * @param symptomDefinition
     *            Symptom definition to be created.
     * @return Created symptom definition.
     */
    public SymptomDefinitionData createSymptomDefinition(final SymptomDefinitionData symptomDefinition);

    /**
     * Create a set of symptom definitions.
     * 
     * @param symptomDefinitions
     *            Definitions to be created
     * @return A set of created definitions.
     */
    public Set<SymptomDefinitionData> createSymptomDefinitions(final Set<SymptomDefinitionData> symptomDefinitions);

    /**
     * Update a symptom definition.
     * 
     * @param newSymptomDefinition
     *            New symptom definition
     * @return Updated symptom definition instance.
     */
    public SymptomDefinitionData updateSymptomDefinition(final SymptomDefinitionData newSymptomDefinition);

    /**
     * Create or update a symptom definition based on the input creation flag.
     * 
     * @param symptomDefinition
     *            Symptom definition
     * @param flag
     *            Creation flag
     * @return Create/updated definition
     */
    public SymptomDefinitionData createOrUpdateSymptomDefinition(
            final SymptomDefinitionData symptomDefinition,
            final Constants.CreationFlag flag);

    /**
     * Create or update a symptom definition based on the input creation flag, indicating whether the
     * call comes from an import.
     */
    public SymptomDefinitionData createOrUpdateSymptomDefinition(SymptomDefinitionData symptomDefinition,
            Constants.CreationFlag flag, boolean isImport);

    /**
     * Create or update a set of symptom definitions based on the input creation flag.
     * 
     * @param symptomDefinitions
     *            A set of symptom definitions.
     * @param flag
     *            Creation flag
     * @return Created/updated definitions
     */
    public Set<SymptomDefinitionData> createOrUpdateSymptomDefinitions(
            final Set<SymptomDefinitionData> symptomDefinitions,
            final Constants.CreationFlag flag);

    /**
     * Delete a symptom definition from persistence layer.
     * 
     * @param symptomDefinitionId
     *            ID of the symptom definition to be deleted.
     * @return Retrieved & deleted symptom definition.
     */
    public SymptomDefinitionData deleteSymptomDefinition(final String symptomDefinitionId);

    /**
     * Delete a symptom definition from persistence layer.
     * 
     * @param symptomDefinitionId
     *            ID of the symptom definition to be deleted.
     * @param isNonPublic
     *            True if definition to be deleted is merely non-public definition, else set to false.
     * @return Retrieved & deleted symptom definition.
     */
    public SymptomDefinitionData deleteSymptomDefinition(final String symptomDefinitionId, final boolean isNonPublic);

    /**
     * Retrieves the symptom definition with matching ID.
     * 
     * @param symptomDefinitionId
     *            ID of required symptom definition.
     * @return Retrieved symptom definition if found, else null.
     */
    public SymptomDefinitionData getSymptomDefinition(final String symptomDefinitionId);

    /**
     * Returns all the stored symptom definitions.
     * 
     * @return Stored symptom definitions
     */
    public Collection<SymptomDefinitionData> getAllSymptomDefinitions();

    /**
     * Returns the symptom definitions with matching ID list.
     * 
     * @return Stored symptom definitions
     */
    public Collection<SymptomDefinitionData> getSymptomDefinitions(Collection<String> ids);

    /**
     * Returns the symptom definitions with matching Adapter and Resource kinds.
     * 
     * @param resourceKinds
     *            Adapter and corresponding resource kinds
     * @param externalOnly
     *            Only the external definitions
     * @return Matching definitions
     */
    public Collection<SymptomDefinitionData> getSymptomDefinitions(
            final Collection<ResourceKindKey> resourceKinds,
            final boolean externalOnly);

    /**
     * Returns the symptom definitions that belong to an adapter's resource kind and with a matching
     * badge.
     * 
     * @param adapterKind
     *            Adapter Kind
     * @param resourceKind
     *            Resource Kind
     * @param badge
     *            Badge to search with
     * @return Matching symptom definitions
     */
    public Collection<SymptomDefinitionData> getSymptomDefinitionsForBadge(
            final String adapterKind,
            final String resourceKind,
            final Badge badge);

    /**
     * Return symptom definitions for an adapter.
     * 
     * @param adapterKind
     *            Adapter Kind
     * @return Found symptom definitions.
     */
    public Set<SymptomDefinitionData> getSymptomDefinitionsForAdapter(final String adapterKind);

    /**
     * Generate an XML for provided symptom definition IDs.
     */
    public Node exportSymptomDefinitions(final Collection<String> symptomIds);

}
