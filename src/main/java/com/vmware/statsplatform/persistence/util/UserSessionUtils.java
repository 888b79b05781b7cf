/*
 * Answers object-level access questions for the user bound to the current thread, using that
 * user's cached UserData from a UserSessionDataService. Every check first calls
 * getUserSessionIdIfObjAuthEnabled. When the thread's context is not a PlatformUserContext with
 * object permission checks on, boolean checks return true and set lookups return null. Throughout,
 * a null set means no restriction and an empty set means nothing is allowed. The set lookups walk
 * each privilege key over the user's roles, then add the user's directly granted resources, in
 * both integer-id and UUID forms. Other helpers toggle the thread's permission flag, add or remove
 * privilege keys on the context, and map internal ids to UUIDs.
 */
package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.MiscUtils;
import com.vmware.statsplatform.persistence.impl.UserSessionDataServiceImpl;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.auth.bean.Role;
import com.vmware.vcops.auth.bean.UserData;
import com.vmware.vcops.auth.core.UserSessionDataService;
import com.vmware.vcops.auth.util.AuthClientUtil;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.common.PlatformUserContext;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.utils.CollectionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************
 * This class uses UserSessionDataService to access UserData from cache and then checks if the current user has access to
 * a particular resource or not. This class should only be used to check if current user has access to the resource. If
 * another user's UserData is required, callee should get it explicitly using its own UserSessionDataService instance and
 * use the methods provided by UserData (should not rely on methods provided here)	 
 ******************************************************************/
public class UserSessionUtils {

  /**
   * Denials are logged at info level; the full UserData dump from logUserDataInfo appears only at
   * debug level.
   */
  static Logger logger = LoggerFactory.getLogger(UserSessionUtils.class);
  // explicitly set service; when null the Spring instance is used
  private static UserSessionDataService sessionService = null;
  /**
   * The field is static, so this override applies to every caller in the JVM; passing null brings
   * back the Spring fallback in getUserSessionDataService.
   */
  public static void setUserSessionDataService(final UserSessionDataService service) {
    sessionService = service;
  }

  public static UserSessionDataService getUserSessionDataService() {
    if(sessionService==null) {
      return UserSessionDataServiceImpl.getSpringInstance();
    }
    return sessionService;
  }

  /**
   * Returns true without reading UserData when object permission checks are off for this thread.
   * Otherwise UserData decides, and a denial is logged at info with the user name.
   */
  public static boolean checkIfCurrentUserHasAccessToResource(final Integer resourceIntID, final Set<String> privilegeSet) {
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId == null) {
      return true;
    }
    // Precondition: the context carries a user id or a session id, because the UserData returned
    // here is dereferenced on the next line.
    final UserData userData = getUserDataForCurrentUser();
    if (!userData.checkIfCurrentUserHasAccessToResource(resourceIntID, privilegeSet)) {
      if (logger.isInfoEnabled()) {
        logUserDataInfo("checkIfCurrentUserHasAccessToResource", userData);
        logger.info("Access to resource {} is denied for user {}", resourceIntID, userData.getCurrentUser()
            .getUserName());
      }
      return false;
    }
    return true;
  }

  /**
   * Returns null when object permission checks are off for the thread; otherwise the list comes
   * straight from UserData for the given internal id.
   */
  public static List<String> getRoleListCurrentUserAccessToResource(final Integer resourceIntID) {
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId == null) {
      return null;
    }
    final UserData userData = getUserDataForCurrentUser();
    return userData.getRoleListCurrentUserAccessToResource(resourceIntID);
  }

  /**
   * Same flow as the set overload, but with a single privilege key.
   */
  public static boolean checkIfCurrentUserHasAccessToResource(final Integer resourceIntID, final String privilegeKey) {
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId == null) {
      return true;
    }
    final UserData userData = getUserDataForCurrentUser();
    if (!userData.checkIfCurrentUserHasAccessToResource(resourceIntID, privilegeKey)) {
      if (logger.isInfoEnabled()) {
        logUserDataInfo("checkIfCurrentUserHasAccessToResource", userData);
        logger.info("Access to resource {} is denied for user {}", resourceIntID, userData.getCurrentUser()
            .getUserName());
      }
      return false;
    }
    return true;
  }

  /**
   * UUID-keyed counterpart of the integer check; the debug dump is still labelled with the integer
   * method's name.
   */
  public static boolean checkIfCurrentUserHasAccessToResourceByUUID(final String resourceUUID, final Set<String> privilegeSet) {
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId == null) {
      return true;
    }
    final UserData userData = getUserDataForCurrentUser();
    if (!userData.checkIfCurrentUserHasAccessToResourceByUUID(resourceUUID, privilegeSet)) {
      if (logger.isInfoEnabled()) {
        logUserDataInfo("checkIfCurrentUserHasAccessToResource", userData);
        logger.info("Access to resource {} is denied for user {}", resourceUUID, userData.getCurrentUser()
            .getUserName());
      }
      return false;
    }
    return true;
  }

  /**
   * Single-key UUID check with the same allow-when-off and log-on-deny behaviour.
   */
  public static boolean checkIfCurrentUserHasAccessToResourceByUUID(final String resourceUUID, final String privilegeKey) {
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId == null) {
      return true;
    }
    final UserData userData = getUserDataForCurrentUser();
    if (!userData.checkIfCurrentUserHasAccessToResourceByUUID(resourceUUID, privilegeKey)) {
      if (logger.isInfoEnabled()) {
        logUserDataInfo("checkIfCurrentUserHasAccessToResource", userData);
        logger.info("Access to resource {} is denied for user {}", resourceUUID, userData.getCurrentUser()
            .getUserName());
      }
      return false;
    }
    return true;
  }

  /**
   * Uses the privilege keys held by the thread's PlatformUserContext; with any other context type
   * the set is null, and UserData decides without a privilege set.
   */
  public static boolean checkIfCurrentUserHasAccessToResource(final Integer resourceIntID) {
    return checkIfCurrentUserHasAccessToResource(resourceIntID, getPrivilegeSetFromUserContext());
  }

  public static boolean checkIfCurrentUserHasAccessToResourceByUUID(final String resourceUUID) {
    return checkIfCurrentUserHasAccessToResourceByUUID(resourceUUID, getPrivilegeSetFromUserContext());
  }

  /**
   * Filters the caller's collection in place with retainAll and returns that same object, so the
   * collection must be mutable. A null allowed set (checks off, or allow-all) leaves it untouched.
   * Example: [a, b, c] with allowed {b, c, d} becomes [b, c].
   */
  public static Collection<String> checkIfCurrentUserHasAccessToResourcesByUUIDStrings(Collection<String> resourceUuids) {
    if (resourceUuids == null) {
      return null;
    }
    final Set<String> allowedUuids = getAllAllowedResourceUUIDs();
    if (allowedUuids == null) {
      return resourceUuids;
    }
    resourceUuids.retainAll(allowedUuids);
    return resourceUuids;
  }

  public static Collection<UUID> checkIfCurrentUserHasAccessToResourcesByUUIDs(Collection<UUID> resourceUuids) {
    if (resourceUuids == null) {
      return null;
    }
    final Set<String> allowedUuids = getAllAllowedResourceUUIDs();
    if (allowedUuids == null) {
      return resourceUuids;
    }
    // The allowed ids arrive as strings, so they are converted to UUIDs before the intersection.
    resourceUuids.retainAll(MiscUtils.convertStringsToUuids(allowedUuids));
    return resourceUuids;
  }

  /**
   * Like the UUID filters, this mutates and returns the given collection rather than building a
   * new one.
   */
  public static Collection<Integer> checkIfCurrentUserHasAccessToResourcesByInternalIds(final Collection<Integer> resourceInternalIds) {
    if (resourceInternalIds == null) {
      return null;
    }
    final Set<Integer> allowedInternalIds = getAllAllowedResources();
    if (allowedInternalIds == null) {
      return resourceInternalIds;
    }
    resourceInternalIds.retainAll(allowedInternalIds);
    return resourceInternalIds;
  }

  /**
   * Loads UserData by session id directly instead of through getUserDataForCurrentUser, and
   * answers false whenever object permission checks are off.
   */
  public static boolean isAuthFilterEnabledForCurrentUser() {
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId != null) {
      final UserData userData = getUserSessionDataService().getUserDataBySessionId(sessionId, true, true);
      if (isAuthFilterEnabledForUser(userData)) {
        return true;
      }
    }
    return false;
  }

  public static Set<Integer> getAllAllowedResources() {
    return getAllAllowedResources(getPrivilegeSetFromUserContext());
  }

  /**
   * Null or empty input is returned as is without reading UserData; otherwise the result is
   * whatever CollectionUtil.retainAll yields for the input and the allowed ids.
   */
  public static Set<Integer> retainAllowedResources(Set<Integer> resourceIdSet) {
    if ((resourceIdSet == null) || (resourceIdSet.size() == 0)) {
      // no input or empty input, output the same as input, no more data to
      // filter
      return resourceIdSet;
    }

    final Set<Integer> allAllow = getAllAllowedResources();

    if (allAllow == null) {
      // allow all, return the original
      return resourceIdSet;
    }
    return CollectionUtil.retainAll(resourceIdSet, allAllow);
  }

  /**
   * UUID counterpart of retainAllowedResources with the same pass-through rules for empty input
   * and allow-all.
   */
  public static Set<String> retainAllowedResourceUUIDs(Set<String> resourceIdSet) {
    if ((resourceIdSet == null) || (resourceIdSet.size() == 0)) {
      // no input or empty input, output the same as input, no more data to
      // filter
      return resourceIdSet;
    }
    final Set<String> allAllow = getAllAllowedResourceUUIDs();
    if (allAllow == null) {
      // allow all, return the original
      return resourceIdSet;
    }
    return CollectionUtil.retainAll(resourceIdSet, allAllow);
  }

  /**
   * Returns null when the thread context is not a PlatformUserContext; the set lookups treat that
   * like an empty privilege set.
   */
  private static Set<String> getPrivilegeSetFromUserContext() {
    Set<String> privilegeKeys = null;
    UserContext context = UserContextHolder.get();
    if (context instanceof PlatformUserContext) {
      privilegeKeys = ((PlatformUserContext) UserContextHolder.get()).getObjectPrivilegeKeys();
    }
    return privilegeKeys;
  }

  /**
   * The message is built only when debug is enabled, so the info-level callers do no string
   * building unless debug is also on.
   */
  public static void logUserDataInfo(final String method, final UserData userData) {
    if (logger.isDebugEnabled()) {
      String message = ": userData.username:" + userData.getCurrentUser().getUserName();
      message += ": userData.roles:" + userData.getUserRoles();
      message += ": userData.isAllowAllResources:" + userData.isAllowAllResources();
      message += ": userData.resourceMap:" + userData.getAllowedResourcesMap();
      message += ": userData.assignedGroups:" + userData.getCurrentUser().getAssignedGroups();
      message +=
          ": userData.getAssignedPermissionControls:" + userData.getCurrentUser().getAssignedPermissionControls();

      logger.debug(method + " -" + message);
    }
  }

  /**
   * A one-key set takes the String overload. Otherwise: checks off gives null; no keys gives
   * UserData's resources with access right; UserData's own allow-all for the set gives null. If
   * none of these applies, each key is walked over the roles, and null is returned only when every
   * key's walk reported allow-all.
   */
  public static Set<Integer> getAllAllowedResources(final Set<String> privilegeSet) {
    if (privilegeSet != null && privilegeSet.size() == 1) {
      String privilegeKey = (String) privilegeSet.toArray()[0];
      return getAllAllowedResources(privilegeKey);
    }
    Set<Integer> resultSet = new HashSet<Integer>();
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId == null) {
      return null;
    }

    final UserData userData = getUserDataForCurrentUser();
    logUserDataInfo("getAllAllowedResources", userData);

    if (privilegeSet == null || (privilegeSet.isEmpty())) {
      return userData.getAllowedResourcesWithAccessRight();
    }
    if (userData.isAllowAllResources(privilegeSet)) {
      return null;
    }
    else {
      boolean allowAll = true;
      boolean isFirstPrivilege = true;
      // The first key seeds resultSet and each later key intersects with it. Every key is
      // evaluated, so a key that returns false still clears or narrows resultSet.
      for (String privilegeKey : privilegeSet) {
        // allowAll stays true only if every key's helper returned true, that is, each key had some
        // matching role with no entry in the allowed-resources map.
        allowAll = getAllAllowedResources(userData.getUserRoles(), privilegeKey, userData, resultSet, isFirstPrivilege) && allowAll;
        isFirstPrivilege = false;
      }

      if (allowAll) {
        return null;
      }
      // Directly granted resources are added on top of the role result; a VC user gets them only
      // when UserData confirms the privilege set.
      if (userData.isVcUser()) {
        if (userData.checkIfUserHasPrivileges(privilegeSet)) {
          resultSet.addAll(userData.getAllowedResources());
        }
      }
      else if (userData.getAllowedResources() != null) {
        resultSet.addAll(userData.getAllowedResources());
      }
    }
    return resultSet;
  }

  /**
   * Walks one privilege key over the user's roles, updating resultSet in place. Returns true when
   * a role holding the key has no entry in the allowed-resources map. On the first key, the sets
   * of matching roles are unioned; on later keys, resultSet is intersected with each one. Example:
   * role A {1,2,3} on the first key, then role B {2,3,4} on the second, leaves {2,3}.
   */
  private static boolean getAllAllowedResources(Set<Role> userRoles, String privilegeKey, UserData userData, Set<Integer> resultSet, boolean isFirstPrivilege) {
    boolean allowAll = false;
    boolean hasUserPrivileges = false;
    if (userData.getUserPrivilegesMap() != null &&
        AuthClientUtil.validateUserHasPrivileges(userData.getUserPrivileges(), privilegeKey)) {
      hasUserPrivileges = true;
    }
    // A user without the key clears resultSet, which wipes out whatever earlier keys added. A user
    // with the key but no roles leaves resultSet unchanged and gets false.
    if (!hasUserPrivileges) {
      resultSet.clear();
    }
    else if (userRoles != null && userRoles.size() > 0) {
      {
        for (Role role : userRoles) {
          if (AuthClientUtil.validateUserHasPrivileges(role.getPrivilegeKeys(), privilegeKey)) {
            Set<Integer> idSet = userData.getAllowedResourcesMap().get(role.getRoleName());
            if (idSet != null) {
              if (isFirstPrivilege) {
                resultSet.addAll(idSet);
              }
              else {
                resultSet.retainAll(idSet);
              }
            }
            else {
              // A matching role missing from the map counts as unrestricted; the loop still
              // applies the other roles' sets to resultSet.
              allowAll = true;
            }
          }
        }
      }
    }
    return allowAll;
  }

  /**
   * Single-key form of the set lookup with the same null, allow-all and direct-grant rules; a null
   * key returns UserData's resources with access right.
   */
  public static Set<Integer> getAllAllowedResources(final String privilegeKey) {
    Set<Integer> resultSet = new HashSet<Integer>();
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId == null) {
      return null;
    }
    final UserData userData = getUserDataForCurrentUser();
    logUserDataInfo("getAllAllowedResources", userData);
    if (privilegeKey == null) {
      return userData.getAllowedResourcesWithAccessRight();
    }
    if (userData.isAllowAllResources(privilegeKey)) {
      return null;
    }
    else {
      boolean allowAll = getAllAllowedResources(userData.getUserRoles(), privilegeKey, userData, resultSet, true);
      if (allowAll) {
        return null;
      }
      if (userData.isVcUser()) {
        if (userData.checkIfUserHasPrivileges(privilegeKey)) {
          resultSet.addAll(userData.getAllowedResources());
        }
      }
      else if (userData.getAllowedResources() != null) {
        resultSet.addAll(userData.getAllowedResources());
      }
    }
    return resultSet;
  }

  /**
   * UUID form of the set lookup. It has no one-key shortcut and logs no UserData dump. When the
   * user has no roles, the key walk is skipped, so allow-all cannot come from roles and only the
   * directly granted UUIDs are added.
   */
  public static Set<String> getAllAllowedResourceUUIDs(final Set<String> privilegeSet) {
    Set<String> resultSet = new HashSet<String>();
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId == null) {
      return null;
    }
    final UserData userData = getUserDataForCurrentUser();
    if (privilegeSet == null || (privilegeSet.isEmpty())) {
      return userData.getAllowedResourceUUIDsWithAccessRight();
    }
    if (userData.isAllowAllResources(privilegeSet)) {
      return null;
    }
    else {
      Set<Role> roleSet = userData.getUserRoles();
      boolean allowAll = true;
      if (roleSet != null && roleSet.size() > 0) {
        boolean isFirstPrivilege = true;
        for (String privilegeKey : privilegeSet) {
          allowAll = getAllAllowedResourceUUIDs(roleSet, privilegeKey, userData, resultSet, isFirstPrivilege) && allowAll;
          isFirstPrivilege = false;
        }
        if (allowAll) {
          return null;
        }
      }
      if (userData.isVcUser()) {
        if (userData.checkIfUserHasPrivileges(privilegeSet)) {
          resultSet.addAll(userData.getAllowedResourceUUIDs());
        }
      }
      else if (userData.getAllowedResources() != null) {
        resultSet.addAll(userData.getAllowedResourceUUIDs());
      }
      return resultSet;
    }
  }

  /**
   * UUID twin of the integer helper, reading the allowed-UUIDs map keyed by role name, with the
   * same clear, union-then-intersect and allow-all rules.
   */
  private static boolean getAllAllowedResourceUUIDs(final Set<Role> userRoles, String privilegeKey, final UserData userData, Set<String> resultSet, boolean isFirstPrivilege) {
    boolean allowAll = false;
    boolean hasUserPrivileges = false;
    if (userData.getUserPrivilegesMap() != null &&
        AuthClientUtil.validateUserHasPrivileges(userData.getUserPrivileges(), privilegeKey)) {
      hasUserPrivileges = true;
    }
    if (!hasUserPrivileges) {
      resultSet.clear();
    }
    else if (userRoles != null && userRoles.size() > 0) {
      {
        for (Role role : userRoles) {
          if (!AuthClientUtil.validateUserHasPrivileges(role.getPrivilegeKeys(), privilegeKey)) {
            continue;
          }
          Set<String> idSet = userData.getAllowedResourceUUIDsMap().get(role.getRoleName());
          if (idSet != null) {
            if (isFirstPrivilege) {
              resultSet.addAll(idSet);
            }
            else {
              resultSet.retainAll(idSet);
            }
          }
          else {
            allowAll = true;
          }
        }
      }
    }
    return allowAll;
  }

  /**
   * Single-key UUID lookup that follows getAllAllowedResources(String) step for step, except that
   * no UserData dump is logged.
   */
  public static Set<String> getAllAllowedResourceUUIDs(final String privilegeKey) {
    Set<String> resultSet = new HashSet<String>();
    final String sessionId = getUserSessionIdIfObjAuthEnabled();
    if (sessionId == null) {
      return null;
    }
    final UserData userData = getUserDataForCurrentUser();
    if (privilegeKey == null) {
      return userData.getAllowedResourceUUIDsWithAccessRight();
    }
    if (userData.isAllowAllResources(privilegeKey)) {
      return null;
    }
    else {
      boolean allowAll = getAllAllowedResourceUUIDs(userData.getUserRoles(), privilegeKey, userData, resultSet, true);
      if (allowAll) {
        return null;
      }
      if (userData.isVcUser()) {
        if (userData.checkIfUserHasPrivileges(privilegeKey)) {
          resultSet.addAll(userData.getAllowedResourceUUIDs());
        }
      }
      else if (userData.getAllowedResources() != null) {
        resultSet.addAll(userData.getAllowedResourceUUIDs());
      }
    }
    return resultSet;
  }

  /**
   * Default set used by the UUID filters above; the privilege keys come from the thread context.
   */
  public static Set<String> getAllAllowedResourceUUIDs() {
    return getAllAllowedResourceUUIDs(getPrivilegeSetFromUserContext());
  }

  /**
   * Prefers the cached UserData region keyed by the context's user id. With only a session id, it
   * loads through the service and writes the user id back into the context, so later calls on this
   * thread take the region path. Returns null when neither id is set; the context itself must be
   * non-null, since getUserId is called on it directly.
   */
  public static UserData getUserDataForCurrentUser() {
    final UserContext context = UserContextHolder.get();
    if (context.getUserId() != null) {
      return UserSessionDataServiceImpl.getUserDataRegion().get(context.getUserId().toString());
    }
    else if (context.getSessionId() != null) {
      UserData userData = getUserSessionDataService()
          .getUserDataBySessionId(context.getSessionId(),
              true, true);
      context.setUserId(userData.getCurrentUser().getUserId().toString());
      UserContextHolder.set(context);
      return userData;
    }
    return null;
  }

  /**
   * Writes the given UserData back through the service under its own user id; any exception from
   * the service propagates to the caller.
   */
  public static void updateUserDataForCurrentUser(UserData userData) throws Exception {
    getUserSessionDataService().updateUserData(userData.getCurrentUser().getUserId(), userData);
  }

  /**
   * Converts each map value from internal ids to UUIDs through the caching service. A null value
   * stays null under its key, and ids without a document id are dropped. Example: {r=[1,2]} where
   * only 1 resolves becomes {r=[uuid of 1]}. The map itself must be non-null.
   */
  public static Map<String, Set<String>> convertResourceIntIdToUUIDs(final Map<String, Set<Integer>> resourcesMap,
                                                                     final IResourceDataCachingService resourceDataCachingService) {
    Map<String, Set<String>> resultMap = new HashMap<String, Set<String>>();
    for (Map.Entry<String, Set<Integer>> entry : resourcesMap.entrySet()) {
      Set<String> resourceUUIDs = null;
      Set<Integer> resourceIntIds = entry.getValue();
      if (resourceIntIds != null) {
        resourceUUIDs = new HashSet<String>();
        for (Integer resId : resourceIntIds) {
          final XDBDocumentID docId = resourceDataCachingService.getDocIdFromResourceIntId(resId, false);
          if (docId != null) {
            resourceUUIDs.add(docId.getUUID());
          }
        }
      }
      resultMap.put(entry.getKey(), resourceUUIDs);
    }
    return resultMap;
  }

  /**
   * Returns null for null input; otherwise a new set that leaves out ids the caching service
   * cannot resolve.
   */
  public static Set<String> convertResourceIntIdToUUIDs(final Set<Integer> resourceIntIds,
                                                        final IResourceDataCachingService resourceDataCachingService) {
    Set<String> resourceUUIDs = new HashSet<String>();
    if (resourceIntIds != null) {
      for (Integer resId : resourceIntIds) {
        final XDBDocumentID docId = resourceDataCachingService.getDocIdFromResourceIntId(resId, false);
        if (docId != null) {
          resourceUUIDs.add(docId.getUUID());
        }
      }
      return resourceUUIDs;
    }
    return null;
  }

  /**
   * Turns off the flag that getUserSessionIdIfObjAuthEnabled reads, so on this thread checks pass
   * and lookups report no restriction until enableObjectAuthorizationInCurrentThread runs. Other
   * context types are left untouched.
   */
  public static void disableObjectAuthorizationInCurrentThread() {
    UserContext context = UserContextHolder.get();
    if (context instanceof PlatformUserContext) {
      ((PlatformUserContext) context).setObjectPermissionCheckEnabled(false);
    }
  }

  /**
   * Turns the flag back on; has no effect unless the context is a PlatformUserContext.
   */
  public static void enableObjectAuthorizationInCurrentThread() {
    UserContext context = UserContextHolder.get();
    if (context instanceof PlatformUserContext) {
      ((PlatformUserContext) context).setObjectPermissionCheckEnabled(true);
    }
  }

  /**
   * gets user session id in case the obj auth is enabled for this thread
   */
  private static String getUserSessionIdIfObjAuthEnabled() {
    // A null context fails the instanceof test, so it counts as checks off, just like a context of
    // another type.
    final UserContext context = UserContextHolder.get();
    if (context instanceof PlatformUserContext) {
      PlatformUserContext platformUserContext = (PlatformUserContext) context;
      if (platformUserContext.isObjectPermissionCheckEnabled()) {
        return platformUserContext.getSessionId();
      }
    }
    return null;
  }

  /**
   * is the resource filter enabled for this user: the user data asks for filtering and the user
   * is not a super admin
   */
  public static boolean isAuthFilterEnabledForUser(UserData userData) {
    if ((userData != null) && (userData.isFilterResources()) && !(userData.isCurrentUserSuperAdmin())) {
      return true;
    }
    return false;
  }

  /**
   * Check if current user is admin.
   */
  public static boolean isCurrentUserAdmin() {
    // Ignores the object permission flag, so it answers from the session's UserData even while
    // checks are off; a null context, session id or UserData gives false.
    final UserContext context = UserContextHolder.get();
    if (context != null) {
      final String sessionId = context.getSessionId();
      if (sessionId != null) {
        final UserData userData = getUserSessionDataService().getUserDataBySessionId(sessionId, true, true);
        if (userData != null) {
          return userData.isCurrentUserAdmin();
        }
      }
    }
    return false;
  }

  /**
   * Returns the string from addPrivilege, or null when checks are off for the thread.
   */
  public static String applyResourcePrivilege(String[] privilegeKeys) {
    final PlatformUserContext context = getPlatformUserContext();
    return (context == null) ? null : context.addPrivilege(privilegeKeys);
  }

  public static String applyResourcePrivilege(String privilegeKey) {
    final PlatformUserContext context = getPlatformUserContext();
    return (context == null) ? null : context.addPrivilege(privilegeKey);
  }

  /**
   * Does nothing when checks are off, matching the null that the apply methods return in that
   * case.
   */
  public static void removeResourcePrivilege(String id) {
    final PlatformUserContext context = getPlatformUserContext();
    if (context != null) {
      context.removePrivileges(id);
    }
  }

  /**
   * Returns null unless object permission checks are on for a PlatformUserContext. Without it the
   * apply methods return null and the remove methods do nothing.
   */
  private static PlatformUserContext getPlatformUserContext() {
    final UserContext context = UserContextHolder.get();
    if ((context instanceof PlatformUserContext) && ((PlatformUserContext) context).isObjectPermissionCheckEnabled()) {
      return (PlatformUserContext) context;
    }
    return null;
  }

  public static String applyResourceAccessOnlyCheck() {
    final PlatformUserContext context = getPlatformUserContext();
    // Same path as applyResourcePrivilege, but adds an empty privilege key array.
    return (context == null) ? null : context.addPrivilege(new String[]{});
  }

  public static void removeResourceAccessOnlyCheck(String statusId) {
    final PlatformUserContext context = getPlatformUserContext();
    if (context != null) {
      context.removePrivileges(statusId);
    }
  }
}
