/*
 * Drives UserSessionDataServiceImpl, fetched as a bean after the shared start, through session
 * life cycles and through the per-thread permission checks in UserSessionUtils. Sessions are
 * created per user. A user's UserData is read by user id, changed and written back with
 * updateUserData, and the checks then read that state by session id or user id. The last three
 * tests put a PlatformUserContext holding the session on the thread through UserContextHolder, and
 * reset it to null in a finally block so later tests on the same thread start clean.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.auth.bean.Role;
import com.vmware.vcops.auth.bean.User;
import com.vmware.vcops.auth.bean.UserData;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformUserContext;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions of signed-in users, kept in the Geode regions that the start binds.
 */
public class UserSessionDataServiceImplTest {

    private static UserSessionDataServiceImpl sessions;

    @BeforeClass
    public static void start() {
        StartExample.start();
        sessions = SpringService.getBean(SpringService.Beans.DataService.USER_SESSION_DATA_SERVICE,
                UserSessionDataServiceImpl.class);
    }

    /**
     * A random user id per call keeps each test's users apart from those of other tests and runs.
     * The User is only built here and is passed straight to session creation.
     */
    private static User user(String name) {
        User user = new User();
        user.setUserId(UUID.randomUUID());
        user.setUserName(name);
        return user;
    }

    @Test
    public void sessionsAreCreatedPerUserReadAndDestroyed() throws Exception {
        User alice = user("alice");
        User bob = user("bob");
        String a1 = sessions.createVcopsSessionForUser(alice, false);
        // A second session for the same user gets a different id.
        String a2 = sessions.createVcopsSessionForUser(alice, false);
        String b1 = sessions.createVcopsSessionForUser(bob, false);
        assertNotEquals(a1, a2);
        // The session id is also the key of an entry in the cache region named
        // "VCOPS_SESSION_REGION".
        assertNotNull(PersistenceService.getGemfireCache().getRegion("VCOPS_SESSION_REGION").get(b1));

        assertTrue(sessions.isVcopsSessionValid(a1));
        assertEquals("bob", sessions.getUserDataBySessionId(b1, false, true).getCurrentUser().getUserName());
        // Alice's set holds both of her session ids.
        assertEquals(2, sessions.getVcopsSessionSetByUserId(alice.getUserId()).size());

        // setup is not complete until the user data says so
        assertFalse(sessions.checkIfUserDataSetupIsComplete(alice.getUserId()));
        // The flag only reaches the stored data once updateUserData writes the changed copy back,
        // which happens before the check runs.
        UserData data = sessions.getUserDataByUserId(alice.getUserId(), false, false);
        data.setUserDataSetupCompleted(true);
        sessions.updateUserData(alice.getUserId(), data);
        assertTrue(sessions.checkIfUserDataSetupIsComplete(alice.getUserId()));

        // The permission is added through a1 but is seen when reading through a2, so allowed ids
        // live in the user's data shared by both of her sessions. One id added gives a size of 1.
        sessions.addResourcePermissionsToUserInSession(a1, Collections.singleton(
                PersistenceService.createXDBDocumentID(ObjectType.ALERT_PLUGIN_INSTANCE_CONFIG, null)));
        assertEquals(1, sessions.getUserDataBySessionId(a2, true, true).getAllowedResourceUUIDs().size());

        // Destroying a1 leaves a2 valid, and reading a1's data then gives null.
        sessions.destroySession(a1);
        assertFalse(sessions.isVcopsSessionValid(a1));
        assertTrue(sessions.isVcopsSessionValid(a2));
        assertNull(sessions.getUserDataBySessionId(a1, false, true));

        // Removing Alice's user data invalidates her remaining session a2, while Bob's b1 stays
        // valid.
        sessions.removeUserData(alice.getUserId());
        assertFalse(sessions.isVcopsSessionValid(a2));
        assertTrue(sessions.isVcopsSessionValid(b1));
    }

    @Test
    public void sessionsOfLockedUsersAndUnknownSessionsAreInvalid() throws Exception {
        User carol = user("carol");
        String session = sessions.createVcopsSessionForUser(carol, false);
        // The lock is set on the User object and stored as the current user in the user data,
        // which is where the validity check sees it.
        carol.setIsLocked(true);
        UserData data = sessions.getUserDataByUserId(carol.getUserId(), false, false);
        data.setCurrentUser(carol);
        sessions.updateUserData(carol.getUserId(), data);
        assertFalse(sessions.isVcopsSessionValid(session));
        // the check removed the session
        assertTrue(sessions.getVcopsSessionSetByUserId(carol.getUserId()).isEmpty());

        // A made-up id of two random UUIDs joined by "::" and a null id are both reported invalid.
        assertFalse(sessions.isVcopsSessionValid(UUID.randomUUID() + "::" + UUID.randomUUID()));
        assertFalse(sessions.isVcopsSessionValid(null));
        try {
            // A null user must make session creation throw; any exception is accepted.
            sessions.createVcopsSessionForUser(null, false);
            fail("session created without a user");
        } catch (Exception expected) {
        }
    }

    @Test
    public void objectChecksFilterByTheSessionOnTheThreadsContext() throws Exception {
        User erin = user("erin");
        String session = sessions.createVcopsSessionForUser(erin, false);
        UserData data = sessions.getUserDataByUserId(erin.getUserId(), false, false);
        // Filtering and setup-complete are stored before the permission is added to the session.
        data.setFilterResources(true);
        data.setUserDataSetupCompleted(true);
        sessions.updateUserData(erin.getUserId(), data);
        // nextInt(1, Integer.MAX_VALUE) gives 1..MAX_VALUE-1, so a - 1 below is at least 0 and
        // cannot wrap around.
        int a = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        // The int inside the resource document id is what the access checks compare against.
        sessions.addResourcePermissionsToUserInSession(session, Collections.singleton(
                new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), a)));

        PlatformUserContext context = new PlatformUserContext();
        context.setSessionId(session);
        // With object checks enabled, the allowed set is returned. The last test shows that
        // without them getAllAllowedResources gives null.
        context.setObjectPermissionCheckEnabled(true);
        UserContextHolder.set(context);
        try {
            // Only a is allowed: a - 1 is refused, and the allowed set is exactly {a}.
            assertTrue(UserSessionUtils.checkIfCurrentUserHasAccessToResource(a));
            assertFalse(UserSessionUtils.checkIfCurrentUserHasAccessToResource(a - 1));
            assertEquals(Collections.singleton(a), UserSessionUtils.getAllAllowedResources());
        } finally {
            UserContextHolder.set(null);
        }
    }

    @Test
    public void allowedResourcesNeedEveryAppliedPrivilege() throws Exception {
        User frank = user("frank");
        String session = sessions.createVcopsSessionForUser(frank, false);
        UserData data = sessions.getUserDataByUserId(frank.getUserId(), false, false);
        data.setFilterResources(true);
        data.setUserDataSetupCompleted(true);
        // frank's only role lets him view resource a, and not edit anything
        Role viewer = new Role();
        viewer.setRoleName("viewer");
        // The role holds only the VIEW key, and its resources are registered under the role name
        // "viewer" in the allowed map.
        viewer.getPrivilegeKeys().add("VIEW");
        data.getUserRoles().add(viewer);
        int a = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
        data.getAllowedResourcesMap().put("viewer", new HashSet<Integer>(Collections.singleton(a)));
        sessions.updateUserData(frank.getUserId(), data);

        PlatformUserContext context = new PlatformUserContext();
        context.setSessionId(session);
        context.setObjectPermissionCheckEnabled(true);
        UserContextHolder.set(context);
        try {
            // applyResourcePrivilege returns a handle that must be given back to
            // removeResourcePrivilege before the next privilege is applied. With VIEW applied, the
            // viewer role qualifies and a is allowed.
            String view = UserSessionUtils.applyResourcePrivilege("VIEW");
            assertEquals(Collections.singleton(a), UserSessionUtils.getAllAllowedResources());
            UserSessionUtils.removeResourcePrivilege(view);
            // All listed privileges must be held: the role lacks EDIT, so no resource is allowed.
            String viewAndEdit = UserSessionUtils.applyResourcePrivilege(new String[] { "VIEW", "EDIT" });
            assertTrue(UserSessionUtils.getAllAllowedResources().isEmpty());
            UserSessionUtils.removeResourcePrivilege(viewAndEdit);
        } finally {
            UserContextHolder.set(null);
        }
    }

    @Test
    public void privilegesAreNotAppliedWhenObjectChecksAreOff() throws Exception {
        // The context never enables object checks, so applying VIEW has no effect and the allowed
        // set comes back null rather than empty.
        String session = sessions.createVcopsSessionForUser(user("grace"), false);
        PlatformUserContext context = new PlatformUserContext();
        context.setSessionId(session);
        UserContextHolder.set(context);
        try {
            String view = UserSessionUtils.applyResourcePrivilege("VIEW");
            assertNull(UserSessionUtils.getAllAllowedResources());
            UserSessionUtils.removeResourcePrivilege(view);
        } finally {
            UserContextHolder.set(null);
        }
    }
}
