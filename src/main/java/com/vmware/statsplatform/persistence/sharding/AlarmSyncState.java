/*
 * Indexes one resource's alarms for a sync window so that a remote alarm can be matched to the
 * local alarm describing the same condition. addAlarm stores an identifier per classifiable alarm
 * in the inherited state map, keyed by UUID string. For active alarms only, it also indexes the
 * UUID under a type-specific key: symptom definition plus first attribute id, first attribute id
 * for DT alarms, or message-info hash plus alarm type for events. getAlarm looks up a remote
 * identifier or alarm in those indexes. It returns the matching local UUIDs with a flag that is
 * true only for event matches.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.sharding.AlarmIdentifiers.IdentifierTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * The {@code AlarmSyncState} is used in cluster wide synchronization for
 * comparing remote alarms with the local node alarms.
 *
 */
public class AlarmSyncState extends ShardSyncState {

	private static final long serialVersionUID = 2123957027414344944L;

	public static final Logger logger = Logger.getLogger(ShardSyncState.class);

	/**
	 * Holds one UUID per key, so a later active alarm with the same symptom definition and metric
	 * replaces the earlier one.
	 */
	private Map<SymptomDefAndMetric, UUID> symptomDefAlarms;
	/**
	 * Keeps a list per key, so every active alarm with the same message hash and alarm type is
	 * retained.
	 */
	private Map<EventMsgHashAndType, List<UUID>> eventAlarms;
	private Map<Integer, UUID> dtMetricAlarms;

	/**
	 * Construct an empty AlarmSyncState for the given resource and time window
	 */
	public AlarmSyncState(Integer resourceId, long startWindow, long endWindow) {

		super(resourceId, startWindow, endWindow);

		symptomDefAlarms = new HashMap<SymptomDefAndMetric, UUID>();
		eventAlarms = new HashMap<EventMsgHashAndType, List<UUID>>();
		dtMetricAlarms = new HashMap<Integer, UUID>();

	}

	/**
	 * A null alarm fails Validate.notNull with an IllegalArgumentException. An unclassifiable
	 * alarm is skipped entirely. A cancelled alarm goes into state but into no index, so getAlarm
	 * never matches it.
	 */
	public void addAlarm(final AlarmData alarm) {
		Validate.notNull(alarm, "alarm cannot be null");
		IdentifierTypeEnum type = getIdentifierTypeEnum(alarm);
		if(type == null) {
			logger.warn("IdentifierTypeEnum for alarm:" + alarm + " is null. Skipping alarm..." );
			return;
		}
		boolean isActive = alarm.getCancelTimeUTC() == 0;
		AlarmIdentifiers alarmIndentifier = getAlarmIdentifier(alarm, type);
		
		if (isActive) {
			switch (type) {
			case SYMPTOM_BASED:
				// Only the first attribute key id is used. When it is missing, SymptomDefAndMetric
				// turns the null into -1.
				Integer attrId = (alarm.getAttributeKeyIds() == null  || alarm.getAttributeKeyIds().isEmpty())
						? null : alarm.getAttributeKeyIds().get(0);

				if(attrId == null) {
					logger.debug("addAlarm SYMPTOM_BASED type - Attribute id null in alarm:" + alarm.getId().getUUID());
				}

				SymptomDefAndMetric symptomDefMetric = new SymptomDefAndMetric(
						alarm.getSymptomDefinitionId(), attrId);
				this.symptomDefAlarms.put(symptomDefMetric, UUID.fromString(alarm.getId().getUUID()));
				break;
			case DT:
				Integer metricId = (alarm.getAttributeKeyIds() == null || alarm.getAttributeKeyIds().isEmpty())
						? null : alarm.getAttributeKeyIds().get(0);
				if(metricId == null) {
					logger.warn("addAlarm DT type - Attribute id null in alarm:" +
							alarm.getId().getUUID());
				}
				this.dtMetricAlarms.put(metricId, UUID.fromString(alarm.getId().getUUID()));
				break;
			case EVENT:
				// Keyed by the message info's hash code and the alarm type, not by alarm id, so
				// repeated occurrences of one message collect in a single list.
				int msgHash = alarm.getMessageInfo().hashCode();
				EventMsgHashAndType eventInfo = new EventMsgHashAndType(msgHash, alarm.getAlarmType());
				List<UUID> events = this.eventAlarms.get(eventInfo);
				if(events == null) {
					events = new ArrayList<UUID>();
					this.eventAlarms.put(eventInfo, events);
				}
				events.add(UUID.fromString(alarm.getId().getUUID()));
				break;
			default:
				break;
			}
		}
        // getAlarmIdentifier returns null for a DT alarm without an attribute id, and such an
        // alarm gets no state entry.
        if (alarmIndentifier != null) {
            this.state.put(alarm.getId().getUUID(), alarmIndentifier);
        }
	}

	/**
	 * A null map or key returns null, which getAlarm treats as no local match.
	 */
	private UUID getAlarmForSymptomDef(
			SymptomDefAndMetric symptomDefMetric) {

		if(symptomDefAlarms == null || symptomDefMetric == null )  {
			return null;
		}
		return symptomDefAlarms.get(symptomDefMetric);
	}

	private List<UUID> getAlarmForEventType(EventMsgHashAndType eventInfo) {
		if(eventAlarms == null || eventInfo == null) {
			return null;
		}
		return eventAlarms.get(eventInfo);
	}

	private UUID getAlarmForDTtype(Integer metricId) {
		if(dtMetricAlarms == null || metricId == null) {
			return null;
		}
		return dtMetricAlarms.get(metricId);
	}

	/**
	 * Packs the start, update and cancel times with the type-specific key that getAlarm later uses
	 * to search the indexes. Returns null for a DT alarm whose first attribute id is missing.
	 */
	private AlarmIdentifiers getAlarmIdentifier(AlarmData alarm, IdentifierTypeEnum type) {

		AlarmIdentifiers alarmIndentifier = null;
		switch (type) {
		case SYMPTOM_BASED:
			Integer attrId = (alarm.getAttributeKeyIds() == null || alarm.getAttributeKeyIds().isEmpty())
					? null : alarm.getAttributeKeyIds().get(0);
			if(attrId == null) {
				logger.debug("getAlarmIdentifier SYMPTOM_BASED type - Attribute id null in alarm:" +
						alarm.getId().getUUID());
			}
			alarmIndentifier = new AlarmIdentifiers(alarm.getStartTimeUTC(),
					alarm.getUpdateTimeUTC(), alarm.getCancelTimeUTC(),
					alarm.getSymptomDefinitionId(), attrId
					);
			break;
		case DT:
			Integer metricId = (alarm.getAttributeKeyIds() == null || alarm.getAttributeKeyIds().isEmpty())
					? null : alarm.getAttributeKeyIds().get(0);
			if(metricId == null) {
				logger.warn("getAlarmIdentifier DT type - Attribute id null in alarm:" +
						alarm.getId().getUUID());
				break;
			}
			alarmIndentifier = new AlarmIdentifiers(alarm.getStartTimeUTC(),
					alarm.getUpdateTimeUTC(), alarm.getCancelTimeUTC(),
					metricId.intValue()
					);
			break;
		case EVENT:
			int msgHash = alarm.getMessageInfo().hashCode();
			EventMsgHashAndType eventInfo = new EventMsgHashAndType(msgHash, alarm.getAlarmType());
			alarmIndentifier = new AlarmIdentifiers(alarm.getStartTimeUTC(),
					alarm.getUpdateTimeUTC(), alarm.getCancelTimeUTC(),
					eventInfo
					);
			break;
		default:
			break;
		}
		return alarmIndentifier;
	}

	/**
	 * Check order decides the type: fault, license and message event types come first, then a
	 * present symptom definition, then alarm type 1. For example, a FAULT alarm that also has a
	 * symptom definition id is classified as EVENT. Anything else returns null.
	 */
	private IdentifierTypeEnum getIdentifierTypeEnum(AlarmData alarm) {
		if ((alarm.getType() == CommonConstants.EventTypes.FAULT)
				|| (alarm.getType() == CommonConstants.EventTypes.LICENSE)
				|| (alarm.getType() == CommonConstants.EventTypes.MESSAGE)) {
			return IdentifierTypeEnum.EVENT;
		} else if (alarm.getSymptomDefinitionId() != null) {
			return IdentifierTypeEnum.SYMPTOM_BASED;
		} else if (alarm.getAlarmType() == 1) {
			// alarm type 1 denotes a DT alarm
			return IdentifierTypeEnum.DT;
		}
		return null;
	}

	/**
	 * Symptom and DT lookups yield a singleton list or null. An event lookup yields the whole
	 * stored list and sets the flag, because those alarms cannot be told apart by key.
	 */
	public Pair<List<UUID>, Boolean> getAlarm(
			AlarmIdentifiers remoteIdentifier) {
		List<UUID> localAlarmUuids = null;
		UUID localUuid = null;

		boolean isDoubtful = false;

		IdentifierTypeEnum remoteType = remoteIdentifier.getType();
		switch (remoteType) {
		case SYMPTOM_BASED:
			localUuid = getAlarmForSymptomDef(new SymptomDefAndMetric(
					remoteIdentifier.getSymptomDefId(), remoteIdentifier
							.getMetricId()));
			if (localUuid != null) {
				localAlarmUuids = Collections.singletonList(localUuid);
			}

			break;
		case DT:
			localUuid=getAlarmForDTtype(remoteIdentifier.getMetricId());
			if (localUuid != null) {
				localAlarmUuids = Collections.singletonList(localUuid);
			}
			break;
		case EVENT:
			localAlarmUuids=getAlarmForEventType(remoteIdentifier
					.getEventType());
			if ((localAlarmUuids != null) && (!localAlarmUuids.isEmpty())) {
				logger.debug("found local alarms :" + localAlarmUuids
						+ " same as remote alarm identifier :"
						+ remoteIdentifier);
				isDoubtful = true;
			}
			break;
		default:
			break;
		}

		Pair<List<UUID>, Boolean> result = new Pair<List<UUID>, Boolean>();
		result.setfirst(localAlarmUuids);
		result.setsecond(Boolean.valueOf(isDoubtful));
		return result;
	}

	/**
	 * Classifies and builds an identifier from a full alarm first. When that fails, it returns a
	 * null list with a false flag instead of searching.
	 */
	public Pair<List<UUID>, Boolean> getAlarm(
			AlarmData remoteAlarm) {
		IdentifierTypeEnum type = getIdentifierTypeEnum(remoteAlarm);
		AlarmIdentifiers alarmIndentifier = (type == null) ? null : getAlarmIdentifier(
				remoteAlarm, type);
		if (alarmIndentifier == null) {
			Pair<List<UUID>, Boolean> result = new Pair<List<UUID>, Boolean>();
			result.setfirst(null);
			result.setsecond(Boolean.FALSE);
			return result;
		}
		return getAlarm(alarmIndentifier);
	}

	/**
	 * Construct and add {@link com.vmware.statsplatform.persistence.sharding.AlarmIdentifiers} from supplied
	 * {@link com.vmware.statsplatform.persistence.alarm.AlarmData}.
	 *
	 * @param alarms
	 *            The alarms used to construct the identifiers
	 */
	public void addAlarms(Collection<AlarmData> alarms) {
		if(alarms == null || alarms.isEmpty()) {
			return;
		}
		for (AlarmData alarm : alarms) {
			if(alarm != null) {
				addAlarm(alarm);
			}
		}
	}
	/**
	 * Value key for event alarms. equals and hashCode cover both fields so it works as a HashMap
	 * key. compareTo orders by type, then by hash.
	 */
	public class EventMsgHashAndType implements Serializable, Comparable<EventMsgHashAndType> {

		private static final long serialVersionUID = 1L;
		private final int msgHash;
		private final int type;

		public EventMsgHashAndType(int msgHash, int type) {
			this.msgHash = msgHash;
			this.type= type;
		}

        public int getType() {
            return type;
        }

        public int getMsgHash() {
            return msgHash;
        }
		@Override
		public int compareTo(EventMsgHashAndType o) {
			if(type == o.type) {
				return Integer.compare(msgHash, o.msgHash);
			}
			return type - o.type;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(37, 11)
			.append(msgHash)
			.append(type)
			.toHashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof EventMsgHashAndType)) {
				return false;
			}

			EventMsgHashAndType castOther = (EventMsgHashAndType) other;
			return new EqualsBuilder()
			.append(msgHash, castOther.msgHash)
			.append(type, castOther.type)
			.isEquals();
		}

	}
	/**
	 * Value key for symptom-based alarms. equals and hashCode cover the definition and the metric.
	 * compareTo orders by metric id, then by symptom definition.
	 */
	public class SymptomDefAndMetric implements Serializable, Comparable<SymptomDefAndMetric> {
		private static final long serialVersionUID = 1L;
		private final String symptomDef;
		private final int metricId;

		public SymptomDefAndMetric(final String symptomDef, final Integer metricId) {
			this.symptomDef = symptomDef;
			// A missing metric is stored as -1, so alarms of one symptom definition that have no
			// attribute id share a key and match each other.
			this.metricId = (metricId == null) ? -1 : metricId;
		}

        public String getSymptomDef() {
            return symptomDef;
        }

        public int getMetricId() {
            return metricId;
        }

		@Override
		public String toString() {
			return "SymptomDefAndMetric [symptomDef=" + symptomDef
					+ ", metricId=" + metricId + "]";
		}

		@Override
		public int compareTo(SymptomDefAndMetric o) {
			if(metricId == o.metricId) {
				return symptomDef.compareTo(o.symptomDef);
			}
			return metricId - o.metricId;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(37, 11)
			.append(metricId)
			.append(symptomDef)
			.toHashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof SymptomDefAndMetric)) {
				return false;
			}

			SymptomDefAndMetric castOther = (SymptomDefAndMetric) other;
			return new EqualsBuilder()
			.append(symptomDef, castOther.symptomDef)
			.append(metricId, castOther.metricId)
			.isEquals();
		}

	}
}
