// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.core;

import com.vmware.vcops.auth.bean.UserData;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Set;
import java.util.UUID;

/**
 * Sessions of signed-in users and the user data behind them.
 */
public interface UserSessionDataService {

    /**
     * The user data of a valid session, or null. Read-only callers may get the stored object
     * itself; the others get a copy.
     */
    UserData getUserDataBySessionId(String sessionId, boolean waitForSetupToComplete,
            boolean returnDataForReadOnlyOperation);

    void updateUserData(UUID userId, UserData userData) throws Exception;

    /**
     * Lets the user of the session see the given resources as well.
     */
    void addResourcePermissionsToUserInSession(String sessionId, Set<XDBDocumentID> resourcesToAdd)
            throws Exception;
}
