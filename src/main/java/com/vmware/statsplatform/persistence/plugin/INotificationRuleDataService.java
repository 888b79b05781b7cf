package com.vmware.statsplatform.persistence.plugin;

import java.util.Collection;

/**
 * Data service interface for managing NotificationRuleData.
 *
 */
public interface INotificationRuleDataService {
    /**
     * Persists or updates an existing notification rule instance
     *
     * @param notificationRule
     * @return notificationRule
     */
    public NotificationRuleData saveNotificationRule(NotificationRuleData notificationRule);

    /**
     * Deletes an existing notification rule instance
     *
     * @param id
     * @return boolean successful in finding and deleting the specified notification rule or not
     */
    public boolean deleteNotificationRule(String id);

    /**
     * Retrieves an notification rule instance by id.
     *
     * @param id
     * @return notificationRule or null if it does not exist
     */
    public NotificationRuleData getNotificationRule(String id);

    /**
     * Retrieves all the notification rule instances by the given pluginID.
     *
     * @param pluginID
     * @return
     */
    public Collection<NotificationRuleData> getNotificationRulesForPlugin(String pluginID);

    /**
     * Retrieves all the notification rule instances which were created.
     *
     * @return
     */
    public Collection<NotificationRuleData> getAllNotificationRules();
}
