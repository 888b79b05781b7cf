/*
 * Carries global settings as XStream-annotated fields: retention periods, session timeout, the
 * deletion schedule, feature flags and login options. getXStream gives a serializer set up for
 * this class, and getUniqueKey returns one fixed key, so every instance is stored under the same
 * key. equals, hashCode and toString all cover the same sixteen current fields and leave out the
 * two deprecated *Days fields. As a result, two objects that differ only in those fields are
 * equal.
 */
package com.vmware.statsplatform.persistence.globaldata;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamInclude;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Holder for the Global Settings Data.
 */
@Deprecated
@XStreamAlias("GlobalSettingsData")
@XStreamInclude({GlobalSettingsData.class})
public class GlobalSettingsData extends AbstractGlobalData {

  private static final long serialVersionUID = -5233357274653527384L;

  // The namespace and the key are the same string.
  public static final String GLOBAL_SETTINGS_NAMESPACE = "GlobalSettings";

  public static final String GLOBAL_SETTINGS_KEY = "GlobalSettings";

  // Builds the serializer through XStreamUtil with this class.
  public static XStream getXStream() {
    return XStreamUtil.getXStream(GlobalSettingsData.class);
  }

  // Each XStreamAlias sets the XML element name used for that field, in place of the Java field
  // name.
  @XStreamAlias("ActionRetentionDays")
  private Long actionRetentionDays;

  @XStreamAlias("SessionTimeout")
  private Long sessionTimeout;

  /*
   * Replaced by deletedObjectsRetention.
   */
  @XStreamAlias("DeletedObjectsRetentionDays")
  private Long deletedObjectsRetentionDays;

  @XStreamAlias("DeletedObjectsRetention")
  private Long deletedObjectsRetention;

  @XStreamAlias("DeletionSchedulePeriod")
  private Integer deletionSchedulePeriod;

  @XStreamAlias("ObjectHistoryRetentionDays")
  private Long objectHistoryRetentionDays;

  @XStreamAlias("AlertsRetentionDays")
  private Long alertsRetentionDays;

  /*
   * Replaced by timeSeriesDataRetention.
   */
  @XStreamAlias("TimeSeriesDataRetentionDays")
  private Long timeSeriesDataRetentionDays;

  @XStreamAlias("TimeSeriesDataRetention")
  private Long timeSeriesDataRetention;

  @XStreamAlias("Enabled")
  private boolean enabled;

  @XStreamAlias("AutomatedActions")
  private Boolean automatedActions;

  @XStreamAlias("WlpOptionType")
  private Integer wlpOptionType;

  // These six fields have no XStreamAlias, so XStream writes them under their Java field names.
  // Their initializers set the defaults for objects built through the constructors.
  private Boolean vcUserLoginFromVROpsUIAllowed = false;

  private Boolean vcUserLoginFromVcWebUIAllowed = true;

  private Boolean autoSingleSignOnRedirect = Boolean.FALSE;

  private Boolean vcUserLoginToAllVcsFromUIAllowed = true;

  private Boolean dtEnabled = true;

  private Boolean ciqEnabled = true;

  // All wrapper-typed fields except the six initialized flags stay null.
  public GlobalSettingsData() {
  }

  public GlobalSettingsData(Long actionRetentionDays) {
    this.actionRetentionDays = actionRetentionDays;
  }

  // The first argument is the session timeout and the second is the action retention. The
  // constructor delegates to the one-argument form before setting the timeout.
  public GlobalSettingsData(Long sessionTimeOut, Long actionRetentionDays) {
    this(actionRetentionDays);
    this.sessionTimeout = sessionTimeOut;
  }

  public Long getActionRetentionDays() {
    return actionRetentionDays;
  }

  public void setActionRetentionDays(Long actionRetentionDays) {
    this.actionRetentionDays = actionRetentionDays;
  }

  public Long getSessionTimeout() {
    return sessionTimeout;
  }

  public void setSessionTimeout(Long sessionTimeout) {
    this.sessionTimeout = sessionTimeout;
  }

  /**
   * @deprecated use getDeletedObjectsRetention()
   */
  @Deprecated
  public Long getDeletedObjectsRetentionDays() {
    return deletedObjectsRetentionDays;
  }

  /**
   * @deprecated use setDeletedObjectsRetention()
   */
  @Deprecated
  public void setDeletedObjectsRetentionDays(final Long deletedObjectsRetentionDays) {
    this.deletedObjectsRetentionDays = deletedObjectsRetentionDays;
  }

  public Long getObjectHistoryRetentionDays() {
    return objectHistoryRetentionDays;
  }

  public void setObjectHistoryRetentionDays(Long objectHistoryRetentionDays) {
    this.objectHistoryRetentionDays = objectHistoryRetentionDays;
  }

  public Long getAlertsRetentionDays() {
    return alertsRetentionDays;
  }

  public void setAlertsRetentionDays(Long alertsRetentionDays) {
    this.alertsRetentionDays = alertsRetentionDays;
  }

  /**
   *
   * @deprecated use getTimeSeriesDataRetention
   */
  @Deprecated
  public Long getTimeSeriesDataRetentionDays() {
    return timeSeriesDataRetentionDays;
  }

  /**
   *
   * @deprecated use setTimeSeriesDataRetention
   */
  @Deprecated
  public void setTimeSeriesDataRetentionDays(final Long timeSeriesDataRetentionDays) {
    this.timeSeriesDataRetentionDays = timeSeriesDataRetentionDays;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  // Every instance returns the same constant key, whatever its contents.
  @Override
  public String getUniqueKey() {
    return GlobalSettingsData.GLOBAL_SETTINGS_KEY;
  }

  // HashCodeBuilder needs an odd, non-zero seed and multiplier (here 37 and 11). It uses exactly
  // the fields that equals compares, so equal objects get equal hash codes.
  @Override
  public int hashCode() {
    return new HashCodeBuilder(37, 11).append(actionRetentionDays)
          .append(objectHistoryRetentionDays).append(alertsRetentionDays)
          .append(timeSeriesDataRetention).append(deletedObjectsRetention)
          .append(deletionSchedulePeriod).append(sessionTimeout).append(enabled)
          .append(vcUserLoginFromVROpsUIAllowed).append(vcUserLoginFromVcWebUIAllowed)
          .append(vcUserLoginToAllVcsFromUIAllowed).append(autoSingleSignOnRedirect)
          .append(dtEnabled).append(ciqEnabled)
          .append(automatedActions).append(wlpOptionType).toHashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // The instanceof check also rejects null and accepts subclasses.
    if (!(obj instanceof GlobalSettingsData)) {
      return false;
    }
    final GlobalSettingsData rhs = (GlobalSettingsData) obj;
    // EqualsBuilder treats two nulls as equal, so two fresh instances from the no-argument
    // constructor are equal.
    return new EqualsBuilder().append(actionRetentionDays, rhs.actionRetentionDays)
          .append(sessionTimeout, rhs.sessionTimeout)
          .append(objectHistoryRetentionDays, rhs.objectHistoryRetentionDays)
          .append(alertsRetentionDays, rhs.alertsRetentionDays)
          .append(timeSeriesDataRetention, rhs.timeSeriesDataRetention)
          .append(deletedObjectsRetention, rhs.deletedObjectsRetention)
          .append(deletionSchedulePeriod, rhs.deletionSchedulePeriod)
          .append(enabled, rhs.enabled).append(vcUserLoginFromVROpsUIAllowed, rhs.vcUserLoginFromVROpsUIAllowed)
          .append(vcUserLoginFromVcWebUIAllowed, rhs.vcUserLoginFromVcWebUIAllowed)
          .append(vcUserLoginToAllVcsFromUIAllowed, rhs.vcUserLoginToAllVcsFromUIAllowed)
          .append(autoSingleSignOnRedirect, rhs.autoSingleSignOnRedirect)
          .append(dtEnabled, rhs.dtEnabled).append(ciqEnabled, rhs.ciqEnabled)
          .append(automatedActions, rhs.automatedActions)
          .append(wlpOptionType, rhs.wlpOptionType).isEquals();
  }

  // With SHORT_PREFIX_STYLE the output looks like
  // GlobalSettingsData[actionRetentionDays=7,sessionTimeout=30,...]. Note that the label for
  // vcUserLoginToAllVcsFromUIAllowed is printed as "vcUserLoginToAllVcsAllowed".
  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
          .append("actionRetentionDays", actionRetentionDays)
          .append("sessionTimeout", sessionTimeout)
          .append("objectHistoryRetentionDays", objectHistoryRetentionDays)
          .append("alertsRetentionDays", alertsRetentionDays)
          .append("timeSeriesDataRetention", timeSeriesDataRetention)
          .append("deletedObjectsRetention", deletedObjectsRetention)
          .append("deletionSchedulePeriod", deletionSchedulePeriod)
          .append("enabled", enabled)
          .append("vcUserLoginFromVROpsUIAllowed", vcUserLoginFromVROpsUIAllowed)
          .append("vcUserLoginFromVcWebUIAllowed", vcUserLoginFromVcWebUIAllowed)
          .append("vcUserLoginToAllVcsAllowed", vcUserLoginToAllVcsFromUIAllowed)
          .append("autoSingleSignOnRedirect", autoSingleSignOnRedirect)
          .append("dtEnabled", dtEnabled)
          .append("ciqEnabled", ciqEnabled)
          .append("automatedActions", automatedActions)
          .append("wlpOptionType", wlpOptionType)
          .toString();
  }

  // Takes the place of getDeletedObjectsRetentionDays. The two fields are stored separately and
  // neither is derived from the other.
  public Long getDeletedObjectsRetention() {
    return deletedObjectsRetention;
  }

  public void setDeletedObjectsRetention(final Long deletedObjectsRetention) {
    this.deletedObjectsRetention = deletedObjectsRetention;
  }

  // Takes the place of getTimeSeriesDataRetentionDays. The two values are stored independently.
  public Long getTimeSeriesDataRetention() {
    return timeSeriesDataRetention;
  }

  public void setTimeSeriesDataRetention(final Long timeSeriesDataRetention) {
    this.timeSeriesDataRetention = timeSeriesDataRetention;
  }

  // Unlike the retention values, this is an Integer and has no default, so it is null until it is
  // set or deserialized.
  public Integer getDeletionSchedulePeriod() {
    return deletionSchedulePeriod;
  }

  public void setDeletionSchedulePeriod(final Integer deletionSchedulePeriod) {
    this.deletionSchedulePeriod = deletionSchedulePeriod;
  }

  public Boolean getVcUserLoginFromVROpsUIAllowed() {
    return vcUserLoginFromVROpsUIAllowed;
  }

  public void setVcUserLoginFromVROpsUIAllowed(Boolean vcUserLoginFromVROpsUIAllowed) {
    this.vcUserLoginFromVROpsUIAllowed = vcUserLoginFromVROpsUIAllowed;
  }

  public Boolean getVcUserLoginFromVcWebUIAllowed() {
    return vcUserLoginFromVcWebUIAllowed;
  }

  public void setVcUserLoginFromVcWebUIAllowed(Boolean vcUserLoginFromVcWebUIAllowed) {
    this.vcUserLoginFromVcWebUIAllowed = vcUserLoginFromVcWebUIAllowed;
  }

  public Boolean getVcUserLoginToAllVcsFromUIAllowed() {
    return vcUserLoginToAllVcsFromUIAllowed;
  }

  public void setVcUserLoginToAllVcsFromUIAllowed(Boolean vcUserLoginToAllVcsFromUIAllowed) {
    this.vcUserLoginToAllVcsFromUIAllowed = vcUserLoginToAllVcsFromUIAllowed;
  }

  /**
   * Gets auto single sign on redirect.
   *
   * @return the auto single sign on redirect
   */
  public Boolean getAutoSingleSignOnRedirect() {
    return autoSingleSignOnRedirect;
  }

  /**
   * Sets auto single sign on redirect.
   *
   * @param autoSingleSignOnRedirect the auto single sign on redirect
   */
  public void setAutoSingleSignOnRedirect(final Boolean autoSingleSignOnRedirect) {
    this.autoSingleSignOnRedirect = autoSingleSignOnRedirect;
  }

  // dtEnabled and ciqEnabled both default to true.
  public Boolean getDtEnabled() {
    return dtEnabled;
  }

  public Boolean getCiqEnabled() {
    return ciqEnabled;
  }

  public void setDtEnabled(Boolean dtEnabled) {
    this.dtEnabled = dtEnabled;
  }

  public void setCiqEnabled(Boolean ciqEnabled) {
    this.ciqEnabled = ciqEnabled;
  }

  public Boolean getAutomatedActions() {
    return automatedActions;
  }

  public void setAutomatedActions(final Boolean automatedActions) {
    this.automatedActions = automatedActions;
  }

  /**
   * Gets the wlp option type.
   *
   * @return the wlp option type
   */
  public Integer getWlpOptionType() {
    return wlpOptionType;
  }

  /**
   * Sets the wlp option type.
   *
   * @param wlpOptionType the wlp option type
   */
  public void setWlpOptionType(final Integer wlpOptionType) {
    this.wlpOptionType = wlpOptionType;
  }
}
