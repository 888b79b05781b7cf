/*
 * Reconciles the actions of a stored adapter kind describe with those of a newly uploaded one and
 * turns the difference into privilege changes. The constructor replaces null action lists with
 * empty ones. updateActions builds one privilege key per action and resource context pair on each
 * side and compares the two key sets. It records privileges to add and keys to delete on a
 * ContentDescribeData, and pushes per-language display strings to the controller members through a
 * Gemfire function. It then overwrites the stored actions with the new ones, so a repeated call
 * compares the new list with itself.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.Action;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ContentDescribeData;
import com.vmware.statsplatform.persistence.metadata.LanguageNames;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.ResourceContext;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.util.AuthorizationUtils;
import com.vmware.vcops.auth.bean.AccessRight;
import com.vmware.vcops.auth.bean.Privilege;
import com.vmware.vcops.platform.gemfire.GemfireFunctionArguments;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.GemFireException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ActionDescriber {
    static Logger logger = LoggerFactory.getLogger(ActionDescriber.class);
    
    /**
     * Stored describe; its action list is replaced by the new describe's list at the end of
     * updateActions.
     */
    private final AdapterKind exAdapterDescribe;
    private final AdapterKind newAdapterDescribe;
    /**
     * Supplies the privilege keys already registered and takes the kept keys for the internal
     * role.
     */
    private final AuthorizationUtils actionAuthorizationUtils = AuthorizationUtils.getSpringInstance();
    
    /**
     *
     * Constructor for actions describer.
     *
     * @param exAdapterDescribe
     * @param newAdapterDescribe
     */
    public ActionDescriber(AdapterKind exAdapterDescribe, AdapterKind newAdapterDescribe) {
        // Only checked when assertions are enabled; otherwise a null argument fails at the
        // getActions call below.
        assert exAdapterDescribe != null && newAdapterDescribe != null;

        // Empty lists let updateActions loop over both sides without null checks; note this
        // changes the caller's objects.
        if (exAdapterDescribe.getActions() == null) {
            exAdapterDescribe.setActions(new ArrayList<Action>());
        }
        this.exAdapterDescribe = exAdapterDescribe;

        if (newAdapterDescribe.getActions() == null) {
            newAdapterDescribe.setActions(new ArrayList<Action>());
        }
        this.newAdapterDescribe = newAdapterDescribe;
        
    }
    
    
    /**
     * This method is used to check and update the collections.
     * 
     *
     * @param contentDescribeData
     */
    public void updateActions(ContentDescribeData contentDescribeData) {
        // Each key combines action key, resource kind and adapter kind key, so one action yields
        // one key per resource context; repeated combinations collapse in the set.
        Set<String> exPrivilegeKeys = new HashSet<String>();
        for (Action action : exAdapterDescribe.getActions()) {
            for (ResourceContext resourceContext : action.getResourceContextCollection()) {
                String privilegeKey =
                        AuthorizationUtils.constructPrivilegeKey(action.getKey(), resourceContext.getResourceKind(),
                                exAdapterDescribe.getKey());
                exPrivilegeKeys.add(privilegeKey);
            }
        }
        
        Set<Privilege> newPrivileges = new HashSet<Privilege>();
        Set<String> deletePrivilegeKeys = new HashSet<String>();
        Set<String> existingActionPrivliges = new HashSet<String>();
        // Starts with every stored key; each key that the new describe also produces is removed
        // below, leaving only privileges whose action or resource kind is gone. Example: stored
        // {A, B}, new {B, C} gives delete {A}, existing {B}, and add {C}, plus B only when the
        // authorization store lacks it.
        deletePrivilegeKeys.addAll(exPrivilegeKeys);
        
        Map<String, Map<String, String>> localizedMap = new HashMap<String, Map<String, String>>();
        Map<String, Map<Integer, LocalizedName>> languageToLanguageNamesMap =
                new HashMap<String, Map<Integer, LocalizedName>>();
        Map<String, String> langToAdapterName = new HashMap<String, String>();
        // Must run before the loop, because populateLocalizationMap reads the per-language maps
        // and adapter names filled here.
        initializeLocalizedMap(localizedMap, languageToLanguageNamesMap, langToAdapterName);
        // Fetched once before the loop; used only to recreate kept privileges that the
        // authorization store no longer has.
        Set<String> allAvailablePrivilegeKeys = actionAuthorizationUtils.getAllAvailablePrivilegeKeys();
        for (Action action : newAdapterDescribe.getActions()) {
            logger.debug("Update for new action " + action.getKey());

            for (ResourceContext resourceContext : action.getResourceContextCollection()) {
                String privilegeKey = AuthorizationUtils.constructPrivilegeKey(action.getKey(), 
                        resourceContext.getResourceKind(), newAdapterDescribe.getKey());
                // Localization is written for every new key, whether it is kept or newly added.
                populateLocalizationMap(privilegeKey, resourceContext, languageToLanguageNamesMap, 
                        localizedMap, action, langToAdapterName);
                
                // A key present on both sides is kept: it leaves the delete set and is later
                // passed to addPrivilegeInternalRole.
                if (exPrivilegeKeys.contains(privilegeKey)) {
                    deletePrivilegeKeys.remove(privilegeKey);
                    existingActionPrivliges.add(privilegeKey);
                    if (!allAvailablePrivilegeKeys.contains(privilegeKey)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Create new privilege key %s for action %s", 
                                    privilegeKey, action.getKey()));
                        }
                        Privilege newPrivilege = initiateNewPrivilege(privilegeKey, resourceContext); 
                        newPrivileges.add(newPrivilege);
                    }
                } else {
                    // newly added privilege for this new upload content
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Create new privilege key %s for action %s", 
                                privilegeKey, action.getKey()));
                    }
                    
                    // A key absent from the stored describe always gets a privilege built here,
                    // without consulting allAvailablePrivilegeKeys.
                    Privilege privilege = initiateNewPrivilege(privilegeKey, resourceContext);
                    newPrivileges.add(privilege);
                }
            } // end of looping context (privilege key)
        }
        
        
        // push the localized names of the dynamic privileges to the controllers
        if (!localizedMap.isEmpty()) {
            // localizedMap holds one entry per language of the new describe's names map, so this
            // runs whenever that names map has any language.
            String funcFullName = "ActionAuthorization.addDynamicPrivilegeLocalization";
            Object[] args = new Object[]{localizedMap};
            
            try {
                GemfireFunctionArguments gfArgs = GemfireFunctionArguments.create(args, null);
                // Sent to the members of "CONTROLLER_GROUP"; a GemFireException is only logged, so
                // the privilege results below are still recorded.
                GemfireFunctionExecutor.onMembers(funcFullName, "CONTROLLER_GROUP", gfArgs);
            } catch (GemFireException e) {
                logger.error("Failed to execute " + funcFullName 
                        + " call for localizing dynamic privileges.  Privilege display may be incorrect.", e);
            }
        }
        

        contentDescribeData.setAddPrivileges(newPrivileges);
        contentDescribeData.setDeletePrivileges(deletePrivilegeKeys);
        actionAuthorizationUtils.addPrivilegeInternalRole(existingActionPrivliges);
        
        //save the new Actions content into exAdapterDescribe
        exAdapterDescribe.setActions(newAdapterDescribe.getActions());
    }

    /*
     * creating a new privilege from privilege key and resource context
     */
    private Privilege initiateNewPrivilege(String privilegeKey, ResourceContext resourceContext) {
        // Name and description use the resource kind and adapter key but not the action key.
        // Example: resource kind "VM" and adapter "VMWARE" give name "VM VMWARE" and description
        // "Privilege for action VM VMWARE". Each privilege gets the same two internal access
        // rights.
        Privilege privilege = new Privilege();
        privilege.setName(resourceContext.getResourceKind() + " "  + newAdapterDescribe.getKey());
        privilege.setDescription("Privilege for action " + resourceContext.getResourceKind() + " "  + newAdapterDescribe.getKey());
        privilege.setPrivilegeKey(privilegeKey);
        Set<AccessRight> accessRights = new HashSet<AccessRight>();
        AccessRight doActionRight = new AccessRight();
        doActionRight.setKey("actionTask.doAction");
        doActionRight.setName("Execute action");
        doActionRight.setType(Privilege.AccessRightType.INTERNAL_PRIVILEGE);
        
        AccessRight populateActionRight = new AccessRight();
        populateActionRight.setKey("actionTask.populateAction");
        populateActionRight.setName("Populate action task");
        populateActionRight.setType(Privilege.AccessRightType.INTERNAL_PRIVILEGE);
        
        accessRights.add(doActionRight);
        accessRights.add(populateActionRight);
        
        privilege.setAccessRights(accessRights);
        return privilege;
    }

    /**
     * For each language in the new describe's names map, indexes its LocalizedName entries by
     * integer key. It puts the adapter's short description under the adapter key, and puts a
     * display name for each resource kind under "adapterKey+resourceKindKey". It falls back to the
     * raw resource kind key when there is no name key or no matching name.
     */
    private void initializeLocalizedMap(Map<String, Map<String, String>> localizedMap,
            Map<String, Map<Integer, LocalizedName>> languageToLanguageNamesMap,
            Map<String, String> langToAdapterName) {
        List<LanguageNames> languageNames = newAdapterDescribe.getNamesMap();
        for (LanguageNames languageName : languageNames) {
            Map<Integer, LocalizedName> convertedLocalizedNameMap = new HashMap<Integer, LocalizedName>(languageName.getNames().size());

            for (LocalizedName name : languageName.getNames()) {
                convertedLocalizedNameMap.put(name.getKey(), name);
            }
            Map<String, String> newLocale = new HashMap<String, String>();
            localizedMap.put(languageName.getLang(), newLocale);
            
            Integer adapterNameKey = newAdapterDescribe.getNameKey();
            LocalizedName localizedAdapterName =  convertedLocalizedNameMap.get(adapterNameKey);
            // If the adapter's name key has no entry for this language, langToAdapterName gets no
            // value, and populateLocalizationMap later stores null as the adapter name.
            if (localizedAdapterName != null) {
                newLocale.put(newAdapterDescribe.getKey(), localizedAdapterName.getShortDescription());
                langToAdapterName.put(languageName.getLang(), localizedAdapterName.getShortDescription());
            }
            
            List<ResourceKind> resourceKinds = newAdapterDescribe.getResourceKinds();
            if (!CollectionUtils.isEmpty(resourceKinds)) {
                for (ResourceKind resourceKind : resourceKinds) {
                    Integer resourceKindNameKey = resourceKind.getNameKey();
                    if (resourceKindNameKey != null) {
                        LocalizedName locResourceKind = convertedLocalizedNameMap.get(resourceKindNameKey);
                        if (locResourceKind != null) {
                            // Example: adapter "VMWARE" and resource kind "VirtualMachine" give
                            // the key "VMWARE+VirtualMachine".
                            newLocale.put(newAdapterDescribe.getKey() + "+" + resourceKind.getKey(),
                                    locResourceKind.getShortDescription());
                        } else {
                            newLocale.put(newAdapterDescribe.getKey() + "+" + resourceKind.getKey(),
                                    resourceKind.getKey());
                        }
                    } else {
                        newLocale.put(newAdapterDescribe.getKey() + "+" + resourceKind.getKey(), 
                                resourceKind.getKey());
                    }
                }
            }
            // localizedMap and this map receive the same languages, which lets
            // populateLocalizationMap fetch a locale map for every language it iterates.
            languageToLanguageNamesMap.put(languageName.getLang(), convertedLocalizedNameMap);
        }
    }

    /**
     * For each language, writes three pairs. The privilege key maps to the adapter display name.
     * The privilege key plus ".resourceKindKey" maps to "adapterKind+resourceKind", matching a key
     * written by initializeLocalizedMap. The action key maps to the context's localized name, or
     * to itself. Put overwrites, so when one action has several contexts the last context's name
     * is kept for the action key.
     */
    private void populateLocalizationMap(String privilegeKey, ResourceContext resourceContext,
            Map<String, Map<Integer, LocalizedName>> languageToLanguageNamesMap,
            Map<String, Map<String, String>> localizedMap, Action action, 
            Map<String, String> langToAdapterName) {
        //populate data into Map
        Integer nameKey = resourceContext.getNameKey();
        // With a null name key, nothing is written for any language and only an error is logged.
        if (nameKey != null) {
            for (String language : languageToLanguageNamesMap.keySet()) {
                Map<String, String> localizedPairs = localizedMap.get(language);
                
                Map<Integer, LocalizedName> languageNamesMap = languageToLanguageNamesMap.get(language);
                LocalizedName localizedName = languageNamesMap.get(nameKey);
                
                String adapterName = langToAdapterName.get(language);
                localizedPairs.put(privilegeKey, adapterName);    
                localizedPairs.put(privilegeKey + ".resourceKindKey", resourceContext.getAdapterKind() 
                        + "+" + resourceContext.getResourceKind());
                if (localizedName == null) {
                    localizedPairs.put(action.getKey(), action.getKey());
                } else {
                    localizedPairs.put(action.getKey(), localizedName.getShortDescription());
                }
            }
        } else {
            //shouldn't hit here
            logger.error("Unexpected null name key in resource context: " + resourceContext);
        }
    }
}
