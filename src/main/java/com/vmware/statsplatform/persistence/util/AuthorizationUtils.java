package com.vmware.statsplatform.persistence.util;

import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.TraversalFilterType;
import com.integrien.alive.common.util.TraversalSpecUseType;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.ResourcePathKind;
import com.vmware.statsplatform.persistence.metadata.TraversalSpecExtensionKind;
import com.vmware.statsplatform.persistence.metadata.TraversalSpecKind;
import com.vmware.vcops.auth.bean.NodeAttribute;
import com.vmware.vcops.auth.bean.Privilege;
import com.vmware.vcops.auth.bean.PrivilegeGroup;
import com.vmware.vcops.auth.bean.ResourcePath;
import com.vmware.vcops.auth.bean.TraversalSpecExtensionType;
import com.vmware.vcops.auth.bean.TraversalSpecType;
import com.vmware.vcops.auth.bean.UserData;
import com.vmware.vcops.auth.core.ActionAuthorization;
import com.vmware.vcops.auth.core.ObjectAuthorization;
import com.vmware.vcops.auth.core.UserAuthentication;
import com.vmware.vcops.auth.exception.AuthException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for dealing with auth APIs (among other things)
 */
public class AuthorizationUtils {
	/**
	 * Shared by all instances; the log lines from the static key parsers go through it too.
	 */
	private final static Logger logger = LoggerFactory.getLogger(AuthorizationUtils.class);
	
	public final static String BEAN_NAME = "authorizationUtils";
	
	private ActionAuthorization actionAuthorization;
	private ObjectAuthorization objectAuthorization;
	private UserAuthentication userAuthentication;
	
	/** 
	 * Cached list of all currently available privilege groups
	 */
	private List<PrivilegeGroup> allAvailablePrivilegeGroups = null;
	
	/**
	 * time when the privilege group cache was last refreshed
	 */
	private long privilegeGroupsLastRefresh = 0;
	
	/**
	 * refresh the cache every 10 minutes
	 */
	private static long PRIVILEGE_GROUPS_REFRESH_INTERVAL = 10*60*1000;

	/**
	 * Cached list of all currently available privileges
	 */
	private Set<String> allAvailablePrivilegeKeys = null;

	/**
	 * time when the privilege cache was last refreshed
	 */
	private long privilegeKeyLastRefresh = 0;
	
	/**
	 * refresh the cache every 10 minutes
	 */
	private static long PRIVILEGE_REFRESH_INTERVAL = 10*60*1000;
		
	/**
	 * Get method that handles caching of the retrieved privilege groups (using <PRIVILEGE_GROUPS_REFRESH_INTERVAL>) 
	 */
	private List<PrivilegeGroup> getAllAvailablePrivilegeGroups() throws AuthException {
		// A null cache or one older than the interval (10*60*1000 = 600000 ms, ten minutes) is
		// reloaded; otherwise callers get the same list for up to ten minutes.
		if (allAvailablePrivilegeGroups == null || 
		    System.currentTimeMillis() > privilegeGroupsLastRefresh + PRIVILEGE_GROUPS_REFRESH_INTERVAL) {
	    	allAvailablePrivilegeGroups = actionAuthorization.getAllAvailablePrivilegeGroups();
	    	// The timestamp is taken after the fetch returns, so a failed fetch leaves the old
	    	// list and time in place.
	    	privilegeGroupsLastRefresh = System.currentTimeMillis();
		}
		
		return allAvailablePrivilegeGroups;
	}
	
	/**
	 * Combines privilege element strings into consistent format to serve as the privilege key/name 
	 * @param actionKey privilege key of the action
	 * @param resourceContextResourceKind resource kind of the resource context
	 * @param adapterDescribeKey describe key of the adapter that supports the action
	 * @return the privilege key in the format "<actionKey>-<adapterDescribeKey>-<resourceContextResourceKind>"
	 */
	public static String constructPrivilegeKey(String actionKey, String resourceContextResourceKind, String adapterDescribeKey) {
		// The output order differs from the parameter order, e.g. ("start", "VM", "ADP") gives
		// "start-ADP-VM". The group and adapter parsers split on "-", so the action and adapter
		// parts must not contain "-".
		return actionKey + "-" + adapterDescribeKey + "-" + resourceContextResourceKind;
	}
	
	/**
	 * Extracts the privilege group key (the part before the first "-") from a privilege key
	 * @param privilegeKey the privilege key
	 * @return the privilege group key
	 */
	private static String getPrivilegeGroupKey(String privilegeKey) {
		// "start-ADP-VM" gives "start"; a key with no "-" is returned whole as its own group key.
		return privilegeKey.split("-")[0];
	}
	
	/**
	 * Returns adapter key for the Privilege based key format
	 * @param privilegeKey
	 * @return the adapter key, or an empty string if it cannot be determined
	 */
	private static String getAdapterKeyForActionPrivilege(String privilegeKey) {
		// "start-ADP-VM" gives "ADP"; a key with no "-" yields "", which callers treat as "no
		// adapter".
		String[] keyParts = privilegeKey.split("-");
		if (keyParts.length > 1) {
			return keyParts[1];
		} else {
			logger.warn("Adapter could not be determined for Privilege " + privilegeKey);
			return "";
		}
	}
	
	/**
	 * Static way to get the instance of the object from the Spring service
	 * @return instance of this service
	 */
	public static AuthorizationUtils getSpringInstance() {
		return (AuthorizationUtils) SpringService.getInstance().getBean(BEAN_NAME);
	}
	
	/**
	 * The service is considered initialized if all of the three auth services were initialized.
	 * @return an initialized flag 
	 */
	public static boolean areAuthServicesInitialized() {
		SpringService service = SpringService.getInstance();
		// False rather than an exception when Spring is not up yet.
		if (service==null) {
			return false;
		}
		
		AuthorizationUtils utils = getSpringInstance();
		// All three services must be injected; one missing one is enough to report not
		// initialized.
		if (utils.getActionAuthorization() == null || utils
				.getUserAuthentication() == null || utils.getObjectAuthorization() == null) {
				return false;
		}
		
		return true;
	}
	
	/**
	 * Adds the privileges as a set of child priv groups (1 per unique group key) underneath the parent group tree: "environment -> action"
	 * The privileges are inherently grouped by their key name (the key format is "<ACTION_KEY>-<ADAPTER_KEY>-<RESOURCE_CONTEXT>")
	 * 
	 * @param addedPrivileges all of the privileges being added 
	 */
	public void addPrivileges(Set<Privilege> addedPrivileges) {
		// Logs and returns without throwing, so callers cannot tell that nothing was added.
		if(actionAuthorization == null){
			logger.error("Error adding privileges, action authorization is not set.");
			return;
		}
		try {
			// An empty set makes no auth calls at all, not even the group lookup.
			if (!addedPrivileges.isEmpty()) {				
				PrivilegeGroup parentGroup = getActionPrivilegeGroup();
				Set<String> addedPrivilegeKeys = new HashSet<String>();
				// Privileges are bucketed by group key so each group is written once, with all its
				// new privileges.
				Map<String, PrivilegeGroup> groupsWithAdditions = new HashMap<String, PrivilegeGroup>();
				for (Privilege privilege : addedPrivileges) {
					addedPrivilegeKeys.add(privilege.getPrivilegeKey());
					String groupKey = AuthorizationUtils.getPrivilegeGroupKey(privilege.getPrivilegeKey());
					if (groupsWithAdditions.containsKey(groupKey)) {
						groupsWithAdditions.get(groupKey).getAssocPrivileges().add(privilege);
					} else {
						PrivilegeGroup group = new PrivilegeGroup();
						group.setPrivilegeGroupKey(groupKey);
						group.setName(groupKey);
						group.setDescription("Privileges for " + groupKey + " action provided by adapter");
						// New groups always hang under "environment.action", the same group
						// getActionPrivilegeGroup returns.
						group.setParentPrivGroupKey("environment.action");
						Set<Privilege> privs = new HashSet<Privilege>();
						privs.add(privilege);
						group.setAssocPrivileges(privs);
						groupsWithAdditions.put(groupKey, group);
					}
				}
				
				for (PrivilegeGroup privilegeGroup: groupsWithAdditions.values()) {
					updateChildPrivilegeGroup(parentGroup, privilegeGroup);
				}
				
				
				// Reached only if every group update succeeded; any AuthException above skips all
				// three role grants.
				actionAuthorization.addPrivilegesToRole("Administrator", addedPrivilegeKeys);			
				actionAuthorization.addPrivilegesToRole("PowerUser", addedPrivilegeKeys);
				actionAuthorization.addPrivilegesToRole("Automation", addedPrivilegeKeys);
			}
		} catch (AuthException e) {
			logger.error("Error adding privileges: ", e);
			// AuthException is rethrown unchecked, so callers need not declare it.
			throw new RuntimeException(e);
		}
	}
	
	/** 
	 * Add privileges directly to the Automation role
	 * @param privilegeKeys
	 */
	public void addPrivilegeInternalRole(Set<String> privilegeKeys) {
		try {
			actionAuthorization.addPrivilegesToRole("Automation", privilegeKeys);
		} catch (AuthException e) {
			logger.error("Error adding privileges: ", e);
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Delete the privileges from the role and perform privilege group level cleanup when all privileges are deleted
	 * @param deletePrivilegeKeys the keys of the privileges being deleted
	 */
	public void deletePrivileges(Set<String> deletePrivilegeKeys) {
		// deletion of a set of privileges require us to delete the priv groups
		if(actionAuthorization == null){
			logger.error("Error deleting privileges, action authorization is not set.");
			return;
		}
		// An empty set does nothing. Group keys are collected before deletion because the keys are
		// gone afterwards.
		if (deletePrivilegeKeys.size()>0) {
			// need to make a list of groups that need to be updated
			Set<String> groupsWithDeletions = new HashSet<String>();
			for (String key : deletePrivilegeKeys) {
				groupsWithDeletions.add(AuthorizationUtils.getPrivilegeGroupKey(key));
			}
			try {
				actionAuthorization.deletePrivileges(deletePrivilegeKeys);

				// now take a fresh look at the operational groups to clean up things
				PrivilegeGroup actionGroup = getActionPrivilegeGroup();
				for (PrivilegeGroup group : actionGroup.getChildPrivilegeGroups()) {
					// Only groups touched by this call are removed; other groups that were already
					// empty are kept.
					if (groupsWithDeletions.contains(group.getPrivilegeGroupKey()) && (group.getAssocPrivileges().size()==0)) {
						// looks like we nuked all of the privs for this priv group - so let's clean up the priv group too
						actionAuthorization.deletePrivilegeGroup(group.getPrivilegeGroupKey());
					}
				}
			} catch (AuthException e) {
				logger.error("Error deleting privileges: ", e);
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Reads straight from actionAuthorization, not the ten-minute cache, so it sees groups just
	 * added or deleted. Throws if "environment" or its child "environment.action" is absent.
	 */
	private PrivilegeGroup getActionPrivilegeGroup() throws AuthException {
		List<PrivilegeGroup> parentGroups = actionAuthorization.getAllAvailablePrivilegeGroups();
		for (PrivilegeGroup privilegeGroup : parentGroups) {
			if (privilegeGroup.getPrivilegeGroupKey().equals("environment")) {
				for (PrivilegeGroup childGroup : privilegeGroup.getChildPrivilegeGroups()) {
					if (childGroup.getPrivilegeGroupKey().equals("environment.action")) {
						return childGroup;
					}
				}
			}
		}
		throw new AuthException("Action privilege group not found.");
	}
	
	/**
	 * Get all the action privileges for the currently installed adapters
	 * @return map of privilege keys as key and the associated adapter key as value for all action privileges
	 */
	private HashMap<String, String> getAdapterKeysActionPrivilegesMap() {
		// On AuthException the error is logged and an empty or partly filled map is returned,
		// never null.
		HashMap<String, String> adapterKeys = new HashMap<String, String>();
		try {
			List<PrivilegeGroup> parentGroups = getAllAvailablePrivilegeGroups();
			for (PrivilegeGroup parentGroup : parentGroups) {
				if (parentGroup.getPrivilegeGroupKey().equals("environment")) {
					for (PrivilegeGroup group : parentGroup.getChildPrivilegeGroups()) {
						if (group.getPrivilegeGroupKey().equals("environment.action")) {
							// Only privileges of the groups directly below "environment.action"
							// are mapped; privileges on that group itself are not.
							for (PrivilegeGroup childGroup : group.getChildPrivilegeGroups()) {
								for (Privilege priv : childGroup.getAssocPrivileges()) {
									String privilegeKey = (String) priv.getPrivilegeKey();
									String adapterKey = AuthorizationUtils.getAdapterKeyForActionPrivilege(privilegeKey);
									if (!adapterKey.isEmpty()) {
										adapterKeys.put(privilegeKey, adapterKey);
									}
								}
							}
						}
					}
				}
			}
		} catch (AuthException e) {
			logger.error("Error getting map of adapter keys and privileges: ", e);
		}
		
		return adapterKeys;
	}
	
	/**
	 * Maps each of the user's privilege keys to its adapter key; the set drops duplicates. Based
	 * on the cached groups, so up to ten minutes old.
	 */
	public Set<String> getAdapterKeysWithActionPrivilege(UserData userData) {
		Set<String> adapterKeys = new HashSet<String>();
		HashMap<String, String> availablePrivileges = getAdapterKeysActionPrivilegesMap(); 
		for (String priv : userData.getUserPrivileges()) {
			if (availablePrivileges.containsKey(priv)) {
				adapterKeys.add(availablePrivileges.get(priv));
			}
		}
		
		return adapterKeys;
	}
	
	/**
	 * Checks if the addGroup child privilege group is new and should be appended to the parent
	 * or exists and therefore it's associated privileges need to be appended
	 * @param parentGroup the group that will be updated if the addGroup doesn't exist
	 * @param addGroup the new group to be added
	 * @throws AuthException
	 */
	private void updateChildPrivilegeGroup(PrivilegeGroup parentGroup, PrivilegeGroup addGroup)
			throws AuthException {
		boolean foundGroup = false;
		// A null child list counts as "no children", so the group is created.
		if (parentGroup.getChildPrivilegeGroups() != null) {
			for (PrivilegeGroup childGroup : parentGroup.getChildPrivilegeGroups()) {
				// Matched by key only; an existing group gets just the privileges, its name and
				// description are left as they are.
				if (childGroup.getPrivilegeGroupKey().equals(addGroup.getPrivilegeGroupKey())) {
					foundGroup = true;
					break;
				}
			}
		}
		if (foundGroup) {
			actionAuthorization.addPrivileges(addGroup.getAssocPrivileges(),addGroup.getPrivilegeGroupKey());
		} else {
			actionAuthorization.addPrivilegeGroup(addGroup, parentGroup.getPrivilegeGroupKey());
		}
	}
	
	/**
	 * Converts the persistence model of a traversal spec to the bean
	 * that is passed to Authorization APIs
	 * @param travSpecKind
	 * @return the converted traversal spec
	 */
	public static TraversalSpecType convertToTraversalSpecType(
			TraversalSpecKind travSpecKind) {
		TraversalSpecType tSpecType = new TraversalSpecType();
		tSpecType.setName(travSpecKind.getName());
		tSpecType.setNameKey(travSpecKind.getNameKey());
		tSpecType.setDescription(travSpecKind.getDescription());
		// Enum.valueOf throws IllegalArgumentException for a name that is not a constant and
		// NullPointerException for null.
		tSpecType.setFilterType(Enum.valueOf(TraversalFilterType.class, travSpecKind.getFilterTypeStr()));
		tSpecType.setRootAdapterKind(travSpecKind.getRootAdapterKind());
		tSpecType.setRootResourceKind(travSpecKind.getRootResourceKind());
		tSpecType.setIconName(travSpecKind.getIconName());
		
		// Null leaves the use types unset; an empty list gives an empty set.
		if (travSpecKind.getUseTypeStrs() != null) {
			tSpecType.setUseTypes(new HashSet<TraversalSpecUseType>());
			for (String useTypeStr : travSpecKind.getUseTypeStrs()) {
				tSpecType.getUseTypes().add(Enum.valueOf(TraversalSpecUseType.class, useTypeStr));
			}
		}
		
		// Null or empty leaves the resource paths unset instead of setting an empty list.
		if (travSpecKind.getResourcePathKinds() != null && travSpecKind.getResourcePathKinds().size() != 0) {
			tSpecType.setResourcePaths(new ArrayList<ResourcePath>());
			for (ResourcePathKind resPathKind : travSpecKind.getResourcePathKinds()) {
				tSpecType.getResourcePaths().add(convertToResourcePath(resPathKind));
			}
		}
		
		return tSpecType;
	}
	
	/**
	 * Converts the persistence model of a traversal spec extension to the bean
	 * that is passed to Authorization APIs
	 * @param travSpecExtKind
	 * @return the converted traversal spec extension
	 */
	public static TraversalSpecExtensionType convertToTraversalSpecExtensionType(
			TraversalSpecExtensionKind travSpecExtKind) {
		TraversalSpecExtensionType travSpecExtType = new TraversalSpecExtensionType();
		travSpecExtType.setName(travSpecExtKind.getName());
		travSpecExtType.setDescription(travSpecExtKind.getDescription());
		travSpecExtType.setParentAdapterKind(travSpecExtKind.getParentAdapterKind());
		travSpecExtType.setParentAnExtension(travSpecExtKind.isParentAnExtension());
		travSpecExtType.setParentTraversalSpecName(travSpecExtKind.getParentTraversalSpecName());
		
		if (travSpecExtKind.getResourcePathKinds() != null && travSpecExtKind.getResourcePathKinds().size() != 0) {
			travSpecExtType.setResourcePaths(new ArrayList<ResourcePath>());
			for (ResourcePathKind resPathKind : travSpecExtKind.getResourcePathKinds()) {
				travSpecExtType.getResourcePaths().add(convertToResourcePath(resPathKind));
			}
		}

		// however, extension resource paths are also modeled by us as sets of resource paths... so map each of these to the keyed resource in ext spec type
		if (travSpecExtKind.getExtensionResourcePathKinds() != null && travSpecExtKind.getExtensionResourcePathKinds().keySet().size() != 0) {
			travSpecExtType.setExtensionResourcePaths(new HashMap<NodeAttribute, Set<ResourcePath>>());

			for (Map.Entry<String, Set<ResourcePathKind>> entry : travSpecExtKind.getExtensionResourcePathKinds().entrySet()) {
				// need to reverse engineer start resource key
				String startingResKey = entry.getKey();
				// The key has the form "<adapterKind>::<resourceKind>", e.g. "A::B" gives
				// NodeAttribute("A", "B"); parts after the second are ignored.
				String[] attrs = startingResKey.split("::");
				if (attrs.length < 2) {
					throw new IllegalArgumentException("The starting resource key is invalid - " + startingResKey);
				}
				
				NodeAttribute startingNodeAttr = new NodeAttribute(attrs[0],attrs[1]);

				// there will be atleast one resource path associated with it
				if (travSpecExtType.getExtensionResourcePaths().get(startingNodeAttr)==null) {
					// this entry is not present in the hash map
					travSpecExtType.getExtensionResourcePaths().put(startingNodeAttr, new HashSet<ResourcePath>());
				}
				
				for (ResourcePathKind resPathKind : entry.getValue()) {
					travSpecExtType.getExtensionResourcePaths().get(startingNodeAttr).add(convertToResourcePath(resPathKind));
				}
			}
		}
		
		return travSpecExtType;
	}
	
	/**
	 * Converts the persistence model of a resource path to the bean
	 * that is passed to Authorization APIs
	 * @param resPathKind
	 * @return the converted resource path
	 */	
	public static ResourcePath convertToResourcePath(ResourcePathKind resPathKind){
		return convertToResourcePath(
				resPathKind.getResourcePathString(),
				resPathKind.getTargetResources(),
				resPathKind.getMaxPropogationLevelOfWildCard());
	}
	
	public static ResourcePath convertToResourcePath(String resourcePathString, String targetResources, int maxPropagationLevelOfWildCard) {
		ResourcePath resPath = new ResourcePath();
		resPath.setResourcePathAttributeList(parseResourcePathString(resourcePathString));
		resPath.setTargetResourceAttributeSet(parseTargetAttributeString(targetResources));
		resPath.setMaxPropogationLevelAfterWildCard(maxPropagationLevelOfWildCard);
		return resPath;
	}
	
	public static List<NodeAttribute> parseResourcePathString(String resourcePathStr) {
		// StringUtils.split treats "||" as a set of separator characters and drops empty tokens,
		// so "A::B||C::D" and "A::B|C::D" both give ["A::B", "C::D"].
		String[] resKinds = StringUtils.split(resourcePathStr,"||");
		
		List<NodeAttribute> resAttrList = new ArrayList<NodeAttribute>();

		
		for (String resKind : resKinds) {
			boolean isRecursive = false;
			boolean skip = false, preferred = false;
			if (StringUtils.isEmpty(resKind)) {
				continue;
			}
			
			// Suffixes are stripped in the order skip, preferred, recursive, and each cut drops
			// everything after it. "A::B/recursive/skip" sets both flags, but
			// "A::B/skip/recursive" sets only skip.
			if (resKind.indexOf("/skip")>0) {
				skip = true;
				resKind = resKind.substring(0, resKind.indexOf("/skip"));
			}
			
			if (resKind.indexOf("/preferred")>0) {
				preferred = true;
				resKind = resKind.substring(0, resKind.indexOf("/preferred"));
			}			
			
			if (resKind.indexOf("/recursive")>0) {
				isRecursive = true;
				resKind = resKind.substring(0, resKind.indexOf("/recursive"));
			}
			
			// Any ':' splits, so "A::B::PARENT" gives ["A", "B", "PARENT"].
			String[] resDescrs = StringUtils.split(resKind,"::");
			
			// Each entry needs at least two parts; fewer throws ArrayIndexOutOfBoundsException.
			NodeAttribute attr = new NodeAttribute(resDescrs[0], resDescrs[1], null, isRecursive, skip, preferred);
			
			// With three parts the third is a type if it contains "/type", otherwise the relation
			// to the previous node.
			if (resDescrs.length == 3) {
				// third one is either the resource type or the relationship
				if (resDescrs[2].contains("/type")) {
					// looks like you have given resource type
					attr.setResourceKindType(extractResourceKindType(resDescrs[2]));
				} else {
					// looks like relation to preceding node is given
					attr.setRelationToPrecedingNode(resDescrs[2]);
				}
			}
			
			// With four parts the fourth is always the relation; the third is used only when it
			// holds "/type".
			if (resDescrs.length == 4) {
				if (resDescrs[2].contains("/type")) {
					// looks like you have given resource type
					attr.setResourceKindType(extractResourceKindType(resDescrs[2]));
				}
				
				attr.setRelationToPrecedingNode(resDescrs[3]);
			}
			
			resAttrList.add(attr);
		}
		return resAttrList;
	}
	
	private static CommonConstants.ResourceKindType extractResourceKindType(String resKindTypeStr){
		// Only the exact strings "?" and "*" (or null) mean "any type" and give null.
		if (resKindTypeStr == null || resKindTypeStr.equals("?") || resKindTypeStr.equals("*")) {
			return null;
		}
		
		// The text before "/type" is upper-cased and must match a ResourceKindType constant name,
		// or valueOf throws.
		return Enum.valueOf(CommonConstants.ResourceKindType.class, resKindTypeStr.substring(0,resKindTypeStr.indexOf("/type")).toUpperCase());
	}
	
	public static Set<NodeAttribute> parseTargetAttributeString(String targetResPathString) {
		Set<NodeAttribute> targetResAttrSet = new HashSet<NodeAttribute>();

		// Null or empty input gives an empty set. Each entry needs two "::" parts; more are
		// ignored.
		if (!StringUtils.isEmpty(targetResPathString)) {
			String[] targetResKinds = StringUtils.split(targetResPathString,"||");
			for (String targetResKind : targetResKinds) {
				if (StringUtils.isEmpty(targetResKind)) {
					continue;
				}
				
				String[] resDescrs = StringUtils.split(targetResKind,"::");
				
				NodeAttribute attr = new NodeAttribute(resDescrs[0], resDescrs[1]);
				targetResAttrSet.add(attr);
			}
		}
		
		return targetResAttrSet;
	}

	public void setActionAuthorization(ActionAuthorization actionAuthorization) {
		this.actionAuthorization = actionAuthorization;
	}

	public ActionAuthorization getActionAuthorization() {
		return actionAuthorization;
	}

	public ObjectAuthorization getObjectAuthorization() {
		return objectAuthorization;
	}

	public void setObjectAuthorization(ObjectAuthorization objectAuthorization) {
		this.objectAuthorization = objectAuthorization;
	}

	public UserAuthentication getUserAuthentication() {
		return userAuthentication;
	}

	public void setUserAuthentication(UserAuthentication userAuthentication) {
		this.userAuthentication = userAuthentication;
	}
	
	public synchronized Set<String> getAllAvailablePrivilegeKeys() {
		try {
	    	long currentTime = System.currentTimeMillis();
			// Uses the privilege-group interval, also ten minutes.
			long refreshTime = privilegeKeyLastRefresh + PRIVILEGE_GROUPS_REFRESH_INTERVAL;
	    	if (allAvailablePrivilegeKeys == null || currentTime > refreshTime) {
	    		// The new set is assigned before the fetch. If the fetch fails, callers get an
	    		// empty set, and because the timestamp is not updated, the next call tries again.
	    		allAvailablePrivilegeKeys = new HashSet<String>();
	        	
	        	List<Privilege> allAvailablePrivileges = actionAuthorization.getAllAvailablePrivileges();
	        	
	        	privilegeKeyLastRefresh = currentTime;
	        	
	        	for (Privilege privilege : allAvailablePrivileges) {
		        	allAvailablePrivilegeKeys.add(privilege.getPrivilegeKey());
	        	}
	    	}
		} catch (AuthException e) {
			logger.error("Error getting all available privileges: ", e);
		}
    	
    	return allAvailablePrivilegeKeys;
	}
	
	

}
