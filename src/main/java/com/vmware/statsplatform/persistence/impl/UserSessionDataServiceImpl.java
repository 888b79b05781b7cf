/*
 * Keeps user login data, sessions, per-user setup-task markers and per-adapter domain lists in
 * four string-keyed maps. These are Geode replicated regions after init or plain HashMaps after
 * initLocalCache, and one of the two must run before the other methods. Creating a session stores
 * user data plus a session entry whose id is the user id, "::" and a random UUID. Validation
 * checks expiry and the user's enabled and locked state, removes failing sessions and pushes the
 * expiry forward only now and then. Changes build a new UserData or session object from the cached
 * one and put it back, not changing the stored value.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.AuditLogUtil;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.auth.bean.User;
import com.vmware.vcops.auth.bean.UserData;
import com.vmware.vcops.auth.bean.VcUserStruct;
import com.vmware.vcops.auth.bean.VcopsSessionInformation;
import com.vmware.vcops.auth.core.UserSessionDataService;
import com.vmware.vcops.auth.util.UserAction;
import com.vmware.vcops.auth.util.UserActionState;
import com.vmware.vcops.platform.common.AuthProperties;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.apache.log4j.Logger;

public class UserSessionDataServiceImpl implements UserSessionDataService {

	/**
	 * Static, so every instance and getUserDataRegion see the same map, and each init or
	 * initLocalCache call replaces it for all of them.
	 */
	private static Map<String, UserData> userDataRegion;
	/**
	 * Key and value are both the user id string; an entry is added when a user's first session is
	 * created and dropped in removeUserData.
	 */
	private Map<String, String> userDataTasksRegion;
	/**
	 * Keyed by session id; each stored entry carries the owning user id as a string.
	 */
	private Map<String, VcopsSessionInformation> vcopsSessionRegion;
	// Holds Data for Domains. VcAdapterId(Key) - DomainNames(Value)
	private Map<String, List<String>> vcDomainDataRegion;

	/**
	 * Read once, at class load.
	 */
	private static final long VCOPS_SESSION_TIMEOUT = AuthProperties
			.getUserSessionExpiryPeriodInMillis();
	private static final long USER_DATA_RETRY_TIME = 5 * 1000;
	private static final long USER_DATA_NUM_RETRIES = 20;

	// Update LastActiveTime only if the session's expiry was last extended more than 5mins ago.
	private static final long LAST_ACTIVE_TIME_UPDATE_THRESHOLD_MILLIS = 300000;

	private static final Logger logger = Logger
			.getLogger(UserSessionDataServiceImpl.class);

	/**
	 * Region names are shared cluster-wide, so any member calling this with the same cache binds
	 * to the same replicated data.
	 */
	public void init(Cache gemfireCache) {
		userDataRegion = getOrCreateRegion(gemfireCache, "USER_DATA_REGION");
		userDataTasksRegion = getOrCreateRegion(gemfireCache, "USER_DATA_TASKS_REGION");
		vcopsSessionRegion = getOrCreateRegion(gemfireCache, "VCOPS_SESSION_REGION");
		vcDomainDataRegion = getOrCreateRegion(gemfireCache, "VC_DOMAIN_DATA_REGION");
	}

	/**
	 * Binds the named region, creating it replicated when no member has created it yet.
	 */
	private static <K, V> Region<K, V> getOrCreateRegion(Cache gemfireCache, String name) {
		Region<K, V> region = gemfireCache.getRegion(name);
		if (region == null) {
			region = gemfireCache.<K, V>createRegionFactory(RegionShortcut.REPLICATE).create(name);
		}
		return region;
	}

	/**
	 * With HashMaps the data lives only in this JVM, and access is not synchronized.
	 */
	public void initLocalCache() {
		userDataRegion = new HashMap<>();
		userDataTasksRegion = new HashMap<>();
		vcopsSessionRegion = new HashMap<>();
		vcDomainDataRegion = new HashMap<>();
	}

	/**
	 * Has side effects: a session that fails any check is removed through destroySessionInternal
	 * with no audit entry, and a passing session may get its expiry extended.
	 */
	public boolean isVcopsSessionValid(String vcopsSessionId) {
		if (vcopsSessionId == null) {
			return false;
		}

		if (!vcopsSessionRegion.containsKey(vcopsSessionId)) {
			return false;
		}

		VcopsSessionInformation vcopsSessionInformation = vcopsSessionRegion
				.get(vcopsSessionId);

		// An expiry equal to the current time already counts as expired.
		if (vcopsSessionInformation.getExpiryTime() <= System
				.currentTimeMillis()) {
			// Session expired. Remove vcops session info from region.
			destroySessionInternal(vcopsSessionId, null, null);
			return false;
		}

		VcopsSessionInformation vcopsSessionInfoCopy = new VcopsSessionInformation(
				vcopsSessionInformation);
		// The new modified time is stored only if the refresh branch below runs.
		vcopsSessionInfoCopy.setModifiedTime(System.currentTimeMillis());

		UserData userData = userDataRegion.get(vcopsSessionInformation
				.getUserId());
		// Invalidate session if user locked/disabled
		if (userData == null) {
			logger.warn("User data is null for the sessionId: "
					+ vcopsSessionId + ", so invalidating...");
			destroySessionInternal(vcopsSessionId, null, null);
			return false;
		}

		User currentUser = userData.getCurrentUser();
		if (currentUser == null) {
			logger.warn("User is null for the sessionId: " + vcopsSessionId
					+ ", so invalidating...");
			destroySessionInternal(vcopsSessionId, null, null);
			return false;
		}
		
		// Only users with a null sourceId are checked for disabled or locked; users with a source
		// id skip this check.
		if(currentUser.getSourceId() == null && (!currentUser.getIsEnabled() || currentUser.getIsLocked())) {
			logger.warn("User is locked/disabled. Invalidating sessionId: "
					+ vcopsSessionId );
			destroySessionInternal(vcopsSessionId, null, null);
			return false;
		}

		// Update the lastuse time in userdata and expiry time in session
		// info only if this session's expiry was last extended more than 5mins ago.
		// They can be inconsistent for up to 5mins.
		if ((vcopsSessionInformation.getExpiryTime() - System.currentTimeMillis()) < (VCOPS_SESSION_TIMEOUT - LAST_ACTIVE_TIME_UPDATE_THRESHOLD_MILLIS)) {
			// Refresh happens once less than timeout minus 5 minutes remains. With a 30-minute
			// timeout, a session with 26 minutes left is not touched, while one with 24 minutes
			// left gets expiry now plus 30 minutes and its user gets a new last-active time.
			UserData userDataCopy = new UserData(userData);
			long time = System.currentTimeMillis() + VCOPS_SESSION_TIMEOUT;
			userDataCopy.setLastActiveTime(System.currentTimeMillis());
			vcopsSessionInfoCopy.setExpiryTime(time);
			vcopsSessionRegion.put(vcopsSessionId, vcopsSessionInfoCopy);
			userDataRegion.put(vcopsSessionInformation.getUserId(), userDataCopy);
		}

		return true;
	}

	public boolean checkIfUserDataSetupIsComplete(UUID userId) {
		if (userId == null) {
			return false;
		}
		UserData ud = userDataRegion.get(userId.toString());
		return (ud != null) ? (ud.isUserDataSetupCompleted()) : false;
	}

	/**
	 * Each call makes a new session id, so one user can hold several live sessions at once.
	 */
	public String createVcopsSessionForUser(User user, boolean isVcUser)
			throws Exception {
		// Create a vcops session for the user. Return the sessionId
		// If the user data does not exist then create new user data
		// with userDataSetupCompleted set to false
		if (user == null) {
			throw new Exception("User can not be null");
		}
		String userId = getUserId(user.getUserId());
		String vcopsSessionId = generateVcopsSessionId(user.getUserId());

		// check if user data exists already in the cache
		UserData userDataInCache = userDataRegion.get(userId);

		UserData userData = null;
		// First login for this user: the setup flag starts false, so callers that wait for setup
		// block until something else stores data with the flag set.
		if (userDataInCache == null) {
			userData = new UserData();
			userData.setFilterResources(false);
			userData.setUserDataSetupCompleted(false);
			userData.setAllowedResources(null);
			userData.setUserAccessRights(null);
			userData.setVcUser(isVcUser);

			// The instance name is recorded only here, on first creation;
			// getVcopsInstanceForVcSession later reads it.
			userData.setInstanceId(PlatformEnvironment.getKVStoreInstanceName());

			userDataTasksRegion.put(userId, userId);
		} else {
			userData = new UserData(userDataInCache);
		}

		userData.setCurrentUser(user);
		userData.setHasActiveSessions(true);
		userData.setLastActiveTime(System.currentTimeMillis());
		userDataRegion.put(userId, userData);

		vcopsSessionRegion.put(vcopsSessionId, getVcopsSession(userId));

		return vcopsSessionId;

	}

	/**
	 * Linear scan over every user's data; the first vc user with a non-blank instance id holding a
	 * matching VC session id, compared case-insensitively, decides the result.
	 */
	public String getVcopsInstanceForVcSession(String vcSessionId) {

		if (vcSessionId == null) {
			return null;
		}

		if (userDataRegion == null || userDataRegion.isEmpty()) {
			return null;
		}

		for (UserData data : userDataRegion.values()) {
			// Find the UserData that has the given vcSessionId
			if (!data.isVcUser()) {
				continue;
			}
			if (StringUtils.isBlank(data.getInstanceId())) {
				continue;
			}

			Map<UUID, VcUserStruct> vcStructMap = data.getVcUserStructMap();

			if (vcStructMap == null || vcStructMap.isEmpty()) {
				continue;
			}

			for (VcUserStruct struct : vcStructMap.values()) {
				String[] sessionIds = struct.getVcServerSessionIds();

				if (sessionIds == null || sessionIds.length == 0) {
					continue;
				}

				for (String sessionId : sessionIds) {
					if (sessionId.equalsIgnoreCase(vcSessionId)) {
						return data.getInstanceId();
					}
				}
			}
		}

		// Owner instance not found now.
		return null;
	}

	private VcopsSessionInformation getVcopsSession(String userId) {
		VcopsSessionInformation vcopsSessionInformation = new VcopsSessionInformation();
		vcopsSessionInformation.setUserId(userId);
		vcopsSessionInformation.setCreatedTime(System.currentTimeMillis());
		vcopsSessionInformation.setModifiedTime(System.currentTimeMillis());
		vcopsSessionInformation.setExpiryTime(System.currentTimeMillis()
				+ VCOPS_SESSION_TIMEOUT);
		return vcopsSessionInformation;
	}

	/**
	 * For example a user id U gives "U::" followed by a fresh random UUID.
	 */
	private String generateVcopsSessionId(UUID userId) {
		// vcops sessionId is the userId plus a UUID
		return userId.toString() + "::" + UUID.randomUUID().toString();
	}

	/**
	 * The validity check runs first and may refresh or remove the session. With
	 * returnDataForReadOnlyOperation true the cached object is returned as is, and in HashMap mode
	 * that is the stored object itself.
	 */
	@Override
	public UserData getUserDataBySessionId(String vcopsSessionId,
			boolean waitForSetupToComplete, boolean returnDataForReadOnlyOperation) {

		UserData retVal = null;
		if (vcopsSessionId == null || !isVcopsSessionValid(vcopsSessionId)) {
			return retVal;
		}
		VcopsSessionInformation vcopsSessionValue = vcopsSessionRegion
				.get(vcopsSessionId);
		// The session is read again after validation, so it can be gone if another caller removed
		// it in between.
		if (vcopsSessionValue != null) {
			boolean isSetupComplete = true;
			if (waitForSetupToComplete) {
				isSetupComplete = waitForUserDataSetupToComplete(vcopsSessionValue
						.getUserId());
			}
			// If waiting ran out, null is returned even when the user data exists.
			if (isSetupComplete) {
				UserData dataInCache = userDataRegion.get(vcopsSessionValue
						.getUserId());
				if (dataInCache != null) {
					if(!returnDataForReadOnlyOperation){
						retVal = new UserData(dataInCache);
					} else {
						retVal = dataInCache;
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Same wait and copy-or-shared rules as getUserDataBySessionId, but with no session check.
	 */
	public UserData getUserDataByUserId(UUID userId,
			boolean waitForSetupToComplete, boolean returnDataForReadOnlyOperation) {

		if (userId == null) {
			return null;
		}
		UserData retVal = null;
		boolean isSetupComplete = true;
		if (waitForSetupToComplete) {
			isSetupComplete = waitForUserDataSetupToComplete(userId.toString());
		}
		if (isSetupComplete) {
			UserData dataInCache = userDataRegion.get(userId.toString());
			if (dataInCache != null) {
				if(!returnDataForReadOnlyOperation){
					retVal = new UserData(dataInCache);
				} else {
					retVal = dataInCache;
				}
			}
		}
		return retVal;
	}

	/**
	 * The worst-case block is 20 retries of 5 s, about 100 s. An interrupted sleep is logged, the
	 * interrupt status is restored and false is returned.
	 */
	private boolean waitForUserDataSetupToComplete(String userId) {
		int count = 0;
		// Each pass checks before sleeping, so data that is already complete returns at once. The
		// 20th failed check still sleeps once more before false is returned.
		while (count < USER_DATA_NUM_RETRIES) {
			UserData usrData = userDataRegion.get(userId);
			// Return value from this function only when usrData is initialized
			// and userData setup is completed
			if (usrData != null && usrData.isUserDataSetupCompleted()) {
				return true;
			}
			count++;
			try {
				Thread.sleep(USER_DATA_RETRY_TIME);
			} catch (Exception e) {
				logger.error(
						"Thread sleep interrupted when waiting to get user data from gemfire region for userId - "
								+ userId, e);
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/**
	 * Never returns null; an invalid session, non-vc user or unknown source id all give an empty
	 * set.
	 */
	public Set<String> getVcResourcesForThisSourceId(String vcopsSessionId,
			UUID sourceId) throws Exception {

		Set<String> vcResources = new HashSet<>();

		if (vcopsSessionId != null && isVcopsSessionValid(vcopsSessionId)) {
			VcopsSessionInformation vcopsSessionInformation = vcopsSessionRegion
					.get(vcopsSessionId);
			if (vcopsSessionInformation != null) {
				UserData userData = userDataRegion
						.get(vcopsSessionInformation.getUserId());
				if (userData != null && userData.isVcUser()) {
					VcUserStruct vcUserStruct = userData.getVcUserStructMap()
							.get(sourceId);
					Map<String, Set<String>> vcResourceMap = userData
							.getVcResourceUUIDMap();
					if (vcUserStruct != null && vcResourceMap != null) {
						// Joins the resource id sets of every VC id in this source's struct into
						// one set, so duplicates collapse.
						for (String vcId : vcUserStruct.getVcIds()) {
							vcResources.addAll(vcResourceMap.get(vcId));
						}
					}

				}
			}
		}
		return vcResources;
	}

	public void destroySession(String vcopsSessionId) {
		// Only this public path passes an action and state, so only explicit logout writes an
		// audit entry.
		destroySessionInternal(vcopsSessionId, UserAction.LOGOUT,
				UserActionState.LOGOUT);
	}

	private void destroySessionInternal(String vcopsSessionId,
			UserAction action, UserActionState actionState) {
		if (vcopsSessionId == null) {
			return;
		}
		VcopsSessionInformation vcopsSessionInformation = vcopsSessionRegion
				.get(vcopsSessionId);
		if (vcopsSessionInformation == null) {
			return;
		}

		UserData userDataInCache = userDataRegion
				.get(vcopsSessionInformation.getUserId());
		UserData userData;
		// The user data is kept, with a new last-logout time; only the session entry is removed.
		if (userDataInCache != null) {
			userData = new UserData(userDataInCache);
			userData.setLastLogoutTime(System.currentTimeMillis());
			userDataRegion.put(vcopsSessionInformation.getUserId(), userData);
		}
		vcopsSessionRegion.remove(vcopsSessionId);

		// The audit entry reads the user name and auth source from the data as it was before the
		// logout time was set.
		if (action != null && actionState != null && userDataInCache != null) {
			AuditLogUtil.log(vcopsSessionInformation.getUserId(),
					userDataInCache.getCurrentUser().getUserName(),
					userDataInCache.getAuthSourceName(), vcopsSessionId,
					action.toString(), null, actionState.getMessage());
		}

	}

	public VcopsSessionInformation getVcopsSessionInformation(
			String vcopsSessionId) {
		// Returns a new object built from the cached entry, or null for a null id, an
		// uninitialized map or an unknown session.
		if ((vcopsSessionId != null) && (vcopsSessionRegion != null)) {
			VcopsSessionInformation info = vcopsSessionRegion.get(vcopsSessionId);
			if (info != null) {
				return new VcopsSessionInformation(info);
			}
		}
		return null;
	}

	public Set<String> getAllCachedUserIds() {
		// Return all the cached userIds
		Set<String> ret = null;
		// A new HashSet, so callers can change it without touching the map's keys.
		ret = new HashSet<>(userDataRegion.keySet());

		return ret;
	}

	public Map<String, UserData> getAllExistingUsersDataMap() {

		// Get cache data for all users
		Set<String> allUserIds = null;
		Map<String, UserData> allUsersMap = new HashMap<>();
		allUserIds = userDataRegion.keySet();

		if (allUserIds != null) {
			// Entries whose value is null are skipped; the values placed in the result are the
			// cached objects.
			for (String key : allUserIds) {
				// only if object in non-null
				if (userDataRegion.get(key) != null) {
					allUsersMap.put(key, userDataRegion.get(key));
				}
			}
		}
		return allUsersMap;
	}

	/**
	 * Removes the user data, the task entry and every session of the user. If no user data exists
	 * it returns early and leaves any sessions in place.
	 */
	public void removeUserData(UUID userId) {
		if (userId == null) {
			return;
		}
		UserData userData = userDataRegion.get(userId.toString());
		if (userData == null) {
			return;
		}

		// Delete UserData from data cache
		userDataRegion.remove(userId.toString());

		// Delete User from Tasks cache
		userDataTasksRegion.remove(userId.toString());

		// Delete vcops session for the user
		Set<String> userSessions = getVcopsSessionSetByUserId(userId);
		if (userSessions != null) {
			for (String sessionId : userSessions) {
				vcopsSessionRegion.remove(sessionId);
			}
		}
	}

	public Set<String> getVcopsSessionSetByUserId(UUID userId) {
		if ((userId == null) || (userDataRegion == null)
				|| (vcopsSessionRegion == null)) {
			return null;
		}
		// Scans a snapshot of the keys, so entries removed during the loop do not disturb the
		// iteration.
		Set<String> allSessions = new HashSet<>(vcopsSessionRegion.keySet());
		Set<String> userSessions = new HashSet<>();
		for (String sessionId : allSessions) {
			VcopsSessionInformation info = vcopsSessionRegion.get(sessionId);
			if (info != null && userId.toString().equals(info.getUserId())) {
				userSessions.add(sessionId);
			}
		}
		// Empty when the user has no sessions; null only for a null id or an uninitialized map.
		return userSessions;
	}

	private static String getUserId(UUID userId) {
		return userId.toString();
	}

	public static UserSessionDataService getSpringInstance() {
		return (UserSessionDataService) SpringService.getInstance().getBean(
				SpringService.Beans.DataService.USER_SESSION_DATA_SERVICE
						.getName());
	}

	public static IResourceDataCachingService getResourceCachingService() {
		return (IResourceDataCachingService) SpringService
				.getInstance()
				.getBean(
						SpringService.Beans.DataService.LOCAL_CACHING.getName());
	}

	public static Map<String, UserData> getUserDataRegion() {
		return userDataRegion;
	}

	@Override
	public void updateUserData(UUID userId, UserData userData) throws Exception {
		// A null user id is silently ignored; any existing entry for the id is replaced.
		if (userId == null) {
			return;
		}
		userDataRegion.put(userId.toString(), userData);
	}

	/**
	 * Replaces any data already stored for the user with a bare object whose resource filtering is
	 * on.
	 */
	public void createUserDataForLoginFail(UUID userId) throws Exception {

		if (userId == null) {
			throw new Exception("UserId can not be null");
		}
		// Create a dummy userData for this user.
		UserData userData = new UserData();
		userData.setFilterResources(true);
		userDataRegion.put(userId.toString(), userData);
	}

	/**
	 * Can block for about 100 s waiting for setup, and does nothing if the session is invalid or
	 * setup never finishes.
	 */
	@Override
	public void addResourcePermissionsToUserInSession(String sessionId,
			Set<XDBDocumentID> resourcesToAdd) throws Exception {
		if (StringUtils.isEmpty(sessionId) || (resourcesToAdd == null)
				|| (resourcesToAdd.size() == 0)) {
			// Nothing to do
			return;
		}
		// Asks for a new object rather than the cached one, since the sets below are changed and
		// the result is written back.
		UserData userData = getUserDataBySessionId(sessionId, true, false);

		if (userData != null) {
			Set<Integer> allowedResources = userData.getAllowedResources();
			if (allowedResources == null) {
				allowedResources = new HashSet<>();
			}
			Set<String> allowedResourcesUUIDs = userData
					.getAllowedResourceUUIDs();
			if (allowedResourcesUUIDs == null) {
				allowedResourcesUUIDs = new HashSet<>();
			}
			// add the internal ids and UUIDs of the input documentIds to the
			// user data objects

			for (XDBDocumentID docId : resourcesToAdd) {
				allowedResources.add(docId.getInternalId());
				allowedResourcesUUIDs.add((docId.getUUID()).toString());
			}
			userData.setAllowedResources(allowedResources);
			userData.setAllowedResourceUUIDs(allowedResourcesUUIDs);

			// Written back under the current user's id, not under the session key.
			updateUserData(userData.getCurrentUser().getUserId(), userData);
		}
	}

	public List<String> getVcDomains(String adapterId) {
		// Null for an adapter id that has no entry.
		return vcDomainDataRegion.get(adapterId);
	}
	public Set<String> getVcAdapterIdsInCache() {
	    Set<String> result = new HashSet<>();
	    // In HashMap mode the key set is never null; when that holds, the guard only returns an
	    // empty set.
	    if (vcDomainDataRegion.keySet() == null) {
	        return result;
	    }
	    result.addAll(vcDomainDataRegion.keySet());
	    return result;
	}
	public void removeEntryFromDomains(String adapterId) {
        vcDomainDataRegion.remove(adapterId);
	}
	public void putEntryInDomains(String adapterId, List<String> domains) {
	    vcDomainDataRegion.put(adapterId, domains);
	}

	/**
	 * The timestamp is kept in the domain map under its own key, so when that entry exists
	 * getVcAdapterIdsInCache lists that key too.
	 */
	public long getLastUpdatedTimeForDomains() {
		List<String> lastUpTime = vcDomainDataRegion.get(AuthProperties.LAST_UPDATED_TIME_DOMAINS);
		if (lastUpTime == null) {
			return -1;
		}
		// Parses the first list element as a long; a non-numeric value throws
		// NumberFormatException, while a missing entry gives -1 above.
		return Long.parseLong(lastUpTime.get(0));
	}
}
