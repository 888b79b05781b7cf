/*
 * Forwards notification rule saves, deletes and lookups to an IUserDataService, after creating the
 * NotificationPlugin namespace on it during construction. Each lookup or delete first rejects a
 * null or empty id, logs a message and returns a null, false or empty result. Any exception from
 * the delegate is logged and rethrown wrapped in a RuntimeException.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.plugin.INotificationRuleDataService;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class for Notification rules service
 *
 */
public class NotificationRuleDataService implements
		INotificationRuleDataService {
	static Logger logger = LoggerFactory.getLogger(NotificationRuleDataService.class);
	private IUserDataService userDataService;
	
	public NotificationRuleDataService(IUserDataService userDataService) {
		super();
		this.userDataService = userDataService;
		// Called in the constructor, so it runs once per service instance before any rule method
		// can be called.
		this.userDataService.createNamespace("NotificationPlugin");
	}


	@Override
	public NotificationRuleData saveNotificationRule(
			NotificationRuleData notificationRuleData) {
		
		if (notificationRuleData == null) {
			logger.info("null notification rule requested");
			return null;
		}
		
		// get id if the notification rule has not been assigned an id
		if (notificationRuleData.getId() == null) {
		    // The id is set on the caller's own object, so the returned rule and the argument are
		    // the same instance, now carrying the id.
		    notificationRuleData.setId(PersistenceService.createXDBDocumentID(ObjectType.NOTIFICATION_RULE, null));
		}
		
		try {
			userDataService.saveNotificationRule(notificationRuleData);
		} catch (Exception e) {
			logger.error("UserDataService request failed, unable to create or update notification rule " 
						    + notificationRuleData.getUniqueKey(), e);
			// Callers see a RuntimeException whose cause is the delegate's exception, and the
			// rule's unique key has already been logged.
			throw new RuntimeException(e);
		}

		return notificationRuleData;
	}

	@Override
	public boolean deleteNotificationRule(String id) {
		
		// Returns false without calling the delegate; otherwise the delegate's own boolean result
		// is passed back.
		if (id == null || id.isEmpty()) {
			logger.info("null or empty rule id requested");
			return false;
		}
		
		try {
			return userDataService.deleteNotificationRule(id);
		} catch (Exception e) {
			logger.error("UserDataService request failed, unable to delete notification rule " + id, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public NotificationRuleData getNotificationRule(String id) {	
		
		if (id == null || id.isEmpty()) {
            logger.info("null or empty rule id requested");
            return null;
        }
		
		try {
			return userDataService.getNotificationRule(id);
		} catch (Exception e) {
			logger.error("UserDataService request failed, unable to get notification rule " + id, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Collection<NotificationRuleData> getNotificationRulesForPlugin(String pluginID) {
		
		if (pluginID == null || pluginID.isEmpty()) {
            logger.info("null or empty plugin id requested");
            // Returns an immutable empty set, so callers must not add to the result.
            return Collections.emptySet();
        }
		
		try {
			return userDataService.getNotificationRulesForPlugin(pluginID);
		} catch (Exception e) {
			logger.error("UserDataService request failed, unable to get notification rules for plugin " + pluginID, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Collection<NotificationRuleData> getAllNotificationRules() {
		
		// There is no argument to check here, so every call goes straight to the delegate.
		try {
			return userDataService.getAllNotificationRules();
		} catch (Exception e) {
			logger.error("UserDataService request failed, unable to get notification rules", e);
			throw new RuntimeException(e);
		}		
	}	
}
