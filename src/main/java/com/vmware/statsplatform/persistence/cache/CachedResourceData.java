/*
 * Keeps a compact, serializable cache record of one resource: its ids, a string-reduced resource
 * key, its relation and inverse-relation lists, and per-adapter-instance states packed into a long
 * array. The constructor taking ResourceData converts a full record into this form, and the copy
 * constructor duplicates a cached one. Accessors and the package-private mutators then read and
 * change the packed adapter states and the relation lists in place. Most mutators return whether
 * anything changed. readObject reapplies the same string reduction after deserialization.
 */
package com.vmware.statsplatform.persistence.cache;

import com.google.common.collect.Lists;
import com.integrien.alive.common.util.CommonConstants.ResourceKindSubtype;
import com.integrien.alive.common.util.CommonConstants.ResourceKindType;
import com.integrien.alive.common.util.CommonConstants.ResourceStateEnum;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.geode.CopyHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedResourceData implements Serializable {
  private static final long                   serialVersionUID          = -1869004703323814858L;
  private static final Logger                   logger                    =
                                                                              LoggerFactory.getLogger(CachedResourceData.class);
  /**
   * Sentinel ordinal meaning "no state" in either 16-bit half of a packed state word; 32767 fits
   * the half-word, so it stays apart from real enum ordinals.
   */
  private static final int                     NULL_RESOURCESTATE_VAL    = Short.MAX_VALUE;

  private final UUID                          uuid;
  /**
   * Internal numeric id, or -1 when the source record had no id or no internal id.
   */
  private final int                           intId;
  private final ResourceKey                   resourceKey;

  /**
   * Relation entries; null until something sets them, and readers treat null and empty the same
   * way.
   */
  private List<CachedRelationResourceId>       relationIds;
  private List<CachedRelationResourceId>       inverseRelationIds;
  /**
   * One long per adapter instance: the adapter instance id in the high 32 bits, the transient
   * state ordinal in bits 16-31 and the user state ordinal in bits 0-15; null until the first
   * adapter is added.
   */
  long[]                                      aiStates;
  UUID                                       credentialId;
  private final long                          creationTime;
  /**
   * Resource kind type in the high nibble and subtype in the low nibble, written by toByte and
   * read by getResourceKindType and getResourceKindSubType.
   */
  private final byte                          resourceTypeAndSubtypes;
  private int                                 monitoringInterval;

  /**
   * Packs two states into one int: the transient ordinal shifted into the upper 16 bits and the
   * user ordinal in the lower 16, each null replaced by the sentinel. For example, ordinals 2 and
   * 3 give 0x00020003.
   */
  private static long toCachedResourceStates(final ResourceStateEnum transientState,
      final ResourceStateEnum userState) {
    int left;
    if (transientState == null) {
      left = NULL_RESOURCESTATE_VAL;
    } else {
      left = transientState.ordinal();
    }
    left <<= 16;
    int right;
    if (userState == null) {
      right = NULL_RESOURCESTATE_VAL;
    } else {
      right = userState.ordinal();
    }
    // The mask keeps only the low half so the user ordinal cannot spill into the transient half.
    right = right & 0xFFFF;
    final long resourceState = left | right;
    return resourceState;
  }

  /**
   * Arithmetic shift right by 32 recovers the id stored by toCachedAIState, negative ids included.
   */
  public static int getAIId(final long num) {
    final int ai = (int) (num >> 32);
    return ai;
  }

  /**
   * Reverses toCachedResourceStates on the low 32 bits of a packed word. A half equal to the
   * sentinel yields null. Otherwise the half is used as an index into the enum values. The result
   * is always a new pair, never null.
   */
  public static Pair<ResourceStateEnum, ResourceStateEnum> getResourceStateEnum(final long num) {
    // Shifting left then right by 32 discards the adapter id, leaving only the packed state int.
    final int val = (int) ((num << 32) >> 32);
    final int ord = val >> 16;
    ResourceStateEnum transientState = null;
    ResourceStateEnum userState = null;
    if (ord != NULL_RESOURCESTATE_VAL) {
      transientState = ResourceStateEnum.values()[ord];
    }
    final int ord2 = val & 0xFFFF;
    if (ord2 != NULL_RESOURCESTATE_VAL) {
      userState = ResourceStateEnum.values()[ord2];
    }
    return new Pair<>(transientState, userState);
  }

  /**
   * Builds one aiStates entry. Example: id 5 with ordinals 2 and 3 gives 0x0000000500020003. The
   * 0xFFFFFFFFL mask stops a sign-extended state int from overwriting the id bits. A null aiId
   * fails on unboxing.
   */
  public static long toCachedAIState(final Integer aiId,
      final Pair<ResourceStateEnum, ResourceStateEnum> states) {
    final long resultLong = (aiId.longValue() << 32) | (toCachedResourceStates(states.getfirst(), states.getsecond()) & 0xFFFFFFFFL);
    return resultLong;
  }

  /**
   * Converts a full record; inverse relations are not taken from the input and stay null.
   */
  public CachedResourceData(final ResourceData in) {
    this.uuid = toUUID(in.getId());
    if (in.getId() != null && in.getId().getInternalId() != null) {
      this.intId = in.getId().getInternalId();
    } else {
      this.intId = -1;
    }
    // The key is copied before reduceStrings runs, because that method rewrites the key's strings
    // in place and must not touch the caller's ResourceKey.
    this.resourceKey = CopyHelper.copy(in.getResourceKey());
    reduceStrings(this.resourceKey);

    this.resourceTypeAndSubtypes = toByte(in.getType(), in.getSubType());
    if (in.getRelationResourceIds() != null && in.getRelationResourceIds().size() > 0) {
      // Going through a set drops duplicate relations, so the stored list order follows hash
      // iteration order, not input order.
      final Set<CachedRelationResourceId> relationIdsTemp =
          new HashSet<>(in.getRelationResourceIds().size());
      for (final RelationResourceId id : in.getRelationResourceIds()) {
        relationIdsTemp.add(new CachedRelationResourceId(id));
      }
      this.relationIds = new ArrayList<>(relationIdsTemp);
    }

    if (in.getAdaptersFromDB() != null && in.getAdaptersFromDB().size() > 0) {
      final int size = in.getAdaptersFromDB().size();
      this.aiStates = new long[size];
      int pos = 0;
      // Each adapter entry from the database produces one packed slot. The stored database state
      // is written as both the transient and the user state.
      for (final Entry<XDBDocumentID, AdapterInfo> ai : in.getAdaptersFromDB().entrySet()) {
        final int aiId = ai.getKey().getInternalId();
        final ResourceStateEnum state = ai.getValue().getStateFromDB();
        final long aiStateVal = toCachedAIState(aiId, new Pair<>(state, state));
        this.aiStates[pos] = aiStateVal;
        pos = pos + 1;
      }
    }

    // toUUID parses the stored text with UUID.fromString, which throws IllegalArgumentException on
    // a malformed string.
    this.credentialId = toUUID(in.getCredentialId());

    this.creationTime = in.getCreationTime();
    // A missing interval is stored as 0.
    this.monitoringInterval =
        in.getMonitoringInterval() == null ? 0 : in.getMonitoringInterval().intValue();
  }

  /**
   * Returns a read-only view, not a copy, so later mutations of the field list show through it.
   */
  public Collection<CachedRelationResourceId> getRelationIds() {
    if (this.relationIds == null || this.relationIds.isEmpty()) {
      return Collections.emptyList();
    } else {
      return Collections.unmodifiableList(this.relationIds);
    }
  }

  public Collection<CachedRelationResourceId> getInverseRelationIds() {
    if (this.inverseRelationIds == null || this.inverseRelationIds.isEmpty()) {
      return Collections.emptyList();
    } else {
      return Collections.unmodifiableList(this.inverseRelationIds);
    }
  }

  private UUID toUUID(final XDBDocumentID doc) {
    if (doc == null) {
      return null;
    }
    return UUID.fromString(doc.getUUID());
  }

  /**
   * Makes a deep copy: the key, every relation entry and the state array are duplicated, while
   * null lists or a null array stay null. The new object can then be mutated without affecting the
   * source.
   */
  public CachedResourceData(final CachedResourceData targetInstance) {
    if (targetInstance == null) {
      throw new RuntimeException("attempt to copy null object CachedResourceData");
    }
    this.uuid = targetInstance.uuid;
    this.intId = targetInstance.intId;
    this.resourceKey = new ResourceKey(targetInstance.resourceKey);
    this.resourceTypeAndSubtypes = targetInstance.resourceTypeAndSubtypes;

    this.relationIds = copyCachedRelationResIdList(targetInstance.relationIds);

    this.inverseRelationIds =
        copyCachedRelationResIdList(targetInstance.inverseRelationIds);

    if (targetInstance.aiStates != null) {
      this.aiStates =
          Arrays.copyOf(targetInstance.aiStates, targetInstance.aiStates.length);
    }

    this.credentialId = targetInstance.credentialId;

    this.creationTime = targetInstance.creationTime;
    this.monitoringInterval = targetInstance.monitoringInterval;
  }

  /**
   * Copies each element through the CachedRelationResourceId copy constructor, so the result
   * shares no entries with the source list; null in gives null out.
   */
  private static List<CachedRelationResourceId> copyCachedRelationResIdList(
      final List<CachedRelationResourceId> targetRelationIds) {
    if (targetRelationIds == null) {
      return null;
    }
    final List<CachedRelationResourceId> relationIds =
        new ArrayList<>(targetRelationIds.size());
    for (final CachedRelationResourceId targetRelationId : targetRelationIds) {
      final CachedRelationResourceId cachedRelationIdCopy =
          new CachedRelationResourceId(targetRelationId);
      relationIds.add(cachedRelationIdCopy);
    }
    return relationIds;
  }

  /**
   * Linear scan for the first slot whose packed id equals adapterId; returns -1 when there is no
   * array or no match. Every state lookup and update below depends on this method.
   */
  public int findAdapter(final int adapterId) {
    int pos = -1;
    if (this.aiStates == null) {
      return pos;
    }
    for (int i = 0; i < this.aiStates.length; i++) {
      if (getAIId(aiStates[i]) == adapterId) {
        pos = i;
        break;
      }
    }
    return pos;
  }

  /**
   * Returns null, not an empty set, when no adapters are stored, unlike getMonitoredByAdapterIds.
   */
  public Set<Integer> getAiIds() {
    if (this.aiStates == null || this.aiStates.length == 0) {
      return null;
    }
    final Set<Integer> result = new HashSet<>(this.aiStates.length);
    for (final long aiState : this.aiStates) {
      result.add(getAIId(aiState));
    }
    return result;
  }

  /**
   * Overwrites the slot of an existing adapter. An unknown adapter gets one new slot appended at
   * the end. For example, with ids [4, 7], inserting 9 grows the array to three slots and writes
   * index 2.
   */
  public void insertOrUpdate(final int adapterId,
      final Pair<ResourceStateEnum, ResourceStateEnum> states) {
    int pos = findAdapter(adapterId);
    if (pos == -1) {
      if (this.aiStates != null) {
        final int newLen = this.aiStates.length + 1;
        this.aiStates = Arrays.copyOf(this.aiStates, newLen);
        pos = newLen - 1;
      } else {
        this.aiStates = new long[1];
        pos = 0;
      }
    }
    aiStates[pos] = toCachedAIState(adapterId, states);
  }

  /**
   * Returns null both when the adapter is unknown (after a warning log) and when its transient
   * half holds the sentinel.
   */
  public ResourceStateEnum getTransientState(final int adapterId) {
    final int pos = findAdapter(adapterId);
    if (pos < 0) {
      logger.warn("cannot find ai id:" + adapterId);
      return null;
    }
    final Pair<ResourceStateEnum, ResourceStateEnum> states =
        getResourceStateEnum(this.aiStates[pos]);
    if (states == null) {
      return null;
    }
    return states.getfirst();
  }

  /**
   * True when any stored adapter's transient state is in the given collection. Empty input or no
   * adapters gives false.
   */
  public boolean hasTransientState(final Collection<ResourceStateEnum> states) {
    if (states == null || states.isEmpty()) {
      return false;
    }
    final Set<Integer> aiIds = getAiIds();
    if (aiIds == null || aiIds.isEmpty()) {
      return false;
    }
    for (final Integer aiId : aiIds) {
      final ResourceStateEnum transientState = getTransientState(aiId);
      if (states.contains(transientState)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns both decoded states for one adapter, or null after a warning when the adapter is not
   * stored.
   */
  public Pair<ResourceStateEnum, ResourceStateEnum> getCachedStates(final int adapterId) {
    final int pos = findAdapter(adapterId);
    if (pos < 0) {
      logger.warn("cannot find ai id:" + adapterId);
      return null;
    }
    return getResourceStateEnum(this.aiStates[pos]);
  }

  @Override
  public String toString() {
    final StringBuilder out = new StringBuilder("CachedResourceData");
    out.append("\nuuid:").append(uuid).append("\nintId:").append(intId)
        .append("\nresourceKey:").append(resourceKey).append("\nresourceKindType:")
        .append(getResourceKindType()).append("\ncredentialId:").append(credentialId);

    if (this.relationIds != null && this.relationIds.size() > 0) {
      out.append("\nrelationIds\n").append(printCachedRelationResourceId(relationIds));
    }
    if (this.inverseRelationIds != null && this.inverseRelationIds.size() > 0) {
      out.append("\ninverseRelationIds\n");
      out.append(printCachedRelationResourceId(inverseRelationIds));
    }
    // The adapterIds heading is written once per adapter entry, not once for the whole list.
    if (this.aiStates != null) {
      for (int i = 0; i < this.aiStates.length; i++) {
        out.append("\nadapterIds\n");
        final long aiState = this.aiStates[i];
        out.append("ai:").append(getAIId(aiState));
        final Pair<ResourceStateEnum, ResourceStateEnum> statesEnum =
            getResourceStateEnum(aiState);
        out.append(", transient state:").append(statesEnum.getfirst())
            .append(", user state:").append(statesEnum.getsecond());
      }
    }
    if (this.credentialId != null) {
      out.append("\n credentialId:").append(credentialId);
    }
    out.append("\n creationTime:").append(creationTime);
    final ResourceKindType type = getResourceKindType();
    if (type != null) {
      out.append("\n ResourceKindType:").append(type);
    }
    out.append("\n monitoring interval:").append(monitoringInterval);
    return out.toString();
  }

  /**
   * Each element goes on its own line and is followed by a comma, including the last.
   */
  static String printCachedRelationResourceId(
      final Collection<CachedRelationResourceId> relations) {
    final StringBuilder builder = new StringBuilder();
    for (final CachedRelationResourceId oneRelation : relations) {
      builder.append("\n").append(oneRelation).append(",");
    }
    return builder.toString();
  }

  /**
   * Uses the same one-per-line, trailing-comma layout as printCachedRelationResourceId.
   */
  static String printTrustedCertificates(final List<String> certificateIds) {
    final StringBuilder builder = new StringBuilder();
    for (final String oneCert : certificateIds) {
      builder.append("\n").append(oneCert).append(",");
    }
    return builder.toString();
  }

  public long getCreationTime() {
    return creationTime;
  }

  public UUID getUuid() {
    return uuid;
  }

  public int getIntId() {
    return intId;
  }

  /**
   * Builds a new RESOURCE document id on each call; needs a non-null uuid, which is missing when
   * the source record had no id.
   */
  public XDBDocumentID getDocId() {
    XDBDocumentID retVal = new XDBDocumentID();
    retVal.setType(ObjectType.RESOURCE);
    retVal.setUUID(uuid.toString());
    retVal.setInternalId(intId);
    return retVal;
  }

  public UUID getCredentialId() {
    return credentialId;
  }

  public ResourceKey getResourceKey() {
    return resourceKey;
  }

  public String getAdapterKind() {
    return resourceKey.getAdapterKind();
  }

  public String getResourceKind() {
    return resourceKey.getResourceKind();
  }

  /**
   * Union of the transient states of all adapters; adapters whose transient half is null add
   * nothing, so no adapters gives an empty set.
   */
  public EnumSet<ResourceStateEnum> getStates() {
    final EnumSet<ResourceStateEnum> enumSet = EnumSet.noneOf(ResourceStateEnum.class);
    if (this.aiStates != null) {
      for (int i = 0; i < this.aiStates.length; i++) {
        final int aiId = this.getAIId(this.aiStates[i]);
        final ResourceStateEnum state = this.getTransientState(aiId);
        if (state != null) {
          enumSet.add(state);
        }
      }
    }
    return enumSet;
  }

  /**
   * True when at least one adapter has a known transient state other than NOTEXISTING or REMOVING.
   * No adapters, or only null states, gives false.
   */
  public boolean isActiveState() {
    if (this.aiStates != null) {
      for (int i = 0; i < this.aiStates.length; i++) {
        final int aiId = this.getAIId(this.aiStates[i]);
        final ResourceStateEnum state = this.getTransientState(aiId);
        if (state != null 
            && state != ResourceStateEnum.RESOURCE_STATE_NOTEXISTING 
            && state != ResourceStateEnum.RESOURCE_STATE_REMOVING) {
          return true;
        }
      }
    }
    return false;
  }

  // one bit per state, at the state's ordinal
  public long getStatesAsLong() {
    // Example: states with ordinals 0 and 3 set bits 0 and 3, giving 9.
    final EnumSet<ResourceStateEnum> states = getStates();
    long value = 0;
    for (final ResourceStateEnum e : states) {
      value |= (1L << e.ordinal());
    }
    return value;
  }

  /**
   * resource kind type and resource kind sub type are stored in a single byte
   */
  private byte toByte(final ResourceKindType rk, final ResourceKindSubtype subtype) {
    // Zero is the encoding for an absent type or subtype, and the getters turn zero back into
    // null.
    int rkType = 0;
    int st = 0;
    if (rk != null) {
      rkType = rk.type << 4;
    }
    if (subtype != null) {
      st = subtype.subtype & 0x0F;
    }
    // Example: type 2 and subtype 3 give 0x23.
    return (byte) (rkType | st);
  }

  public ResourceKindType getResourceKindType() {
    // The 0x0F mask removes the sign extension that happens when the byte is widened to int.
    final int rkType = resourceTypeAndSubtypes >> 4 & 0x0F;
    if (rkType == 0) {
      return null;
    }
    return ResourceKindType.fromInt(rkType);
  }

  public ResourceKindSubtype getResourceKindSubType() {
    final int subType = resourceTypeAndSubtypes & 0x0F;
    if (subType == 0) {
      return null;
    }
    return ResourceKindSubtype.fromInt(subType);
  }

  /**
   * Same ids as getAiIds, but returns an empty set instead of null when nothing is stored.
   */
  public Set<Integer> getMonitoredByAdapterIds() {
    if (this.aiStates == null || this.aiStates.length == 0) {
      return Collections.emptySet();
    }
    final Set<Integer> retVal = new HashSet<>(this.aiStates.length);
    for (int i = 0; i < this.aiStates.length; i++) {
      retVal.add(getAIId(this.aiStates[i]));
    }
    return retVal;
  }

  public boolean isMonitoredByAdapterInstance(final int id) {
    return findAdapter(id) != -1;
  }

  public int getMonitoringInterval() {
    return this.monitoringInterval;
  }

  /**
   * Rebuilds the array without the first matching slot and keeps the order of the others. Removing
   * the last adapter leaves an empty array, not null. An unknown id changes nothing.
   */
  public void removeAdapter(final int aiId) {
    final int pos = findAdapter(aiId);
    if (pos < 0) {
      return;
    }
    final long[] newAIStates = new long[this.aiStates.length - 1];
    int j = 0;
    for (int i = 0; i < this.aiStates.length; i++) {
      if (i == pos) {
        continue;
      }
      newAIStates[j] = this.aiStates[i];
      j++;
    }
    aiStates = newAIStates;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final CachedResourceData that = (CachedResourceData) o;

    if (creationTime != that.creationTime) {
      return false;
    }
    if (intId != that.intId) {
      return false;
    }
    if (resourceTypeAndSubtypes != that.resourceTypeAndSubtypes) {
      return false;
    }
    if (aiStates != null ? !Arrays.equals(aiStates, that.aiStates)
        : that.aiStates != null) {
      return false;
    }
    if (credentialId != null ? !credentialId.equals(that.credentialId)
        : that.credentialId != null) {
      return false;
    }
    if (inverseRelationIds != null ? !inverseRelationIds.equals(that.inverseRelationIds)
        : that.inverseRelationIds != null) {
      return false;
    }
    if (relationIds != null ? !relationIds.equals(that.relationIds)
        : that.relationIds != null) {
      return false;
    }
    if (resourceKey != null ? !resourceKey.equals(that.resourceKey)
        : that.resourceKey != null) {
      return false;
    }
    if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) {
      return false;
    }
    if (monitoringInterval != that.monitoringInterval) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same fields as equals with the usual 31 multiplier, so equal records hash
    // alike.
    int result = uuid != null ? uuid.hashCode() : 0;
    result = 31 * result + intId;
    result = 31 * result + (resourceKey != null ? resourceKey.hashCode() : 0);
    result = 31 * result + (relationIds != null ? relationIds.hashCode() : 0);
    result =
        31 * result + (inverseRelationIds != null ? inverseRelationIds.hashCode() : 0);
    result = 31 * result + (aiStates != null ? Arrays.hashCode(aiStates) : 0);
    result = 31 * result + (credentialId != null ? credentialId.hashCode() : 0);
    result = 31 * result + (int) (creationTime ^ (creationTime >>> 32));
    result = 31 * result + (int) resourceTypeAndSubtypes;
    result = 31 * result + monitoringInterval;
    return result;
  }

  /**
   * Matches on exact equality of the relation name; entries with a null name never match.
   */
  public boolean hasRelation(final String relation) {
    if (this.relationIds == null || relation == null) {
      return false;
    }
    for (final CachedRelationResourceId relationId : this.relationIds) {
      if (relationId.relation != null && relationId.relation.equals(relation)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null when there is no relation list or no name, and an empty set when nothing matches.
   */
  public Set<CachedRelationResourceId> getRelations(final String relation) {
    if (this.relationIds == null || relation == null) {
      return null;
    }

    final Set<CachedRelationResourceId> relations = new HashSet<>(this.relationIds.size());
    for (final CachedRelationResourceId relationId : this.relationIds) {
      if (relationId.relation != null && relationId.relation.equals(relation)) {
        relations.add(relationId);
      }
    }
    return relations;
  }

  /**
   * True when any adapter's transient state is one of the enum's started states.
   */
  public boolean isStarted() {
    final EnumSet<ResourceStateEnum> states = this.getStates();
    if (states != null) {
      for (final ResourceStateEnum startedState : ResourceStateEnum.getStartedStates()) {
        if (states.contains(startedState)) {
          return true;
        }
      }
    }
    return false;
  }

  // reduce string memory, including resource identifier names, resource kind, and adapter kind
  private void readObject(final ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    in.defaultReadObject();
    reduceStrings(this.resourceKey);
  }

  /**
   * Mutates the key in place, replacing its adapter kind, resource kind and every identifier name
   * with the value StringReferences.get returns for it.
   */
  private static void reduceStrings(final ResourceKey resourceKey) {
    if (resourceKey != null) {
      // reduce adapterKindKey
      final String adapterKindInstance =
          StringReferences.get(resourceKey.getAdapterKind());
      resourceKey.setAdapterKind(adapterKindInstance);
      // reduce resourceKind
      final String resourceKindInstance =
          StringReferences.get(resourceKey.getResourceKind());
      resourceKey.setResourceKind(resourceKindInstance);
      final List<ResourceIdentifier> resourceIdents = resourceKey.getResourceIds();
      if (resourceIdents != null && !resourceIdents.isEmpty()) {
        // reduce resourceIdentifierKey
        for (final ResourceIdentifier resourceIdent : resourceIdents) {
          final String identNameInstance =
              StringReferences.get(resourceIdent.getName());
          resourceIdent.setName(identNameInstance);
        }
      }
    }

  }

  /**
   * Writes every entry, storing each state as both transient and user state. Returns true if any
   * adapter is new or its transient state differs from the one stored. Once true, the remaining
   * entries are not compared. A null map throws IllegalArgumentException.
   */
  boolean setAIStates(final Map<Integer, ResourceStateEnum> aiStateMap) {
    boolean retVal = false;
    if (aiStateMap == null) {
      logger.error("NULL aiStateMap");
      throw new IllegalArgumentException("NULL aiStateMap:"
          + ExceptionUtils.getStackTrace(new Throwable()));
    }

    for (final Entry<Integer, ResourceStateEnum> aiStateEntry : aiStateMap.entrySet()) {
      final Integer aiId = aiStateEntry.getKey();
      final ResourceStateEnum state = aiStateEntry.getValue();
      if (!retVal) {
        // if set already to true, no need to compute
        final Pair<ResourceStateEnum, ResourceStateEnum> existingState =
            getCachedStates(aiId);
        if (existingState == null || existingState.getfirst() != state) {
          retVal = true;
        }
      }
      insertOrUpdate(aiId, new Pair<ResourceStateEnum, ResourceStateEnum>(state, state));
    }
    return retVal;
  }

  /**
   * When no relations are stored, the input list is taken as given, duplicates included, and true
   * is returned even if the input is empty. Otherwise the lists are merged through a set. Merging
   * can also report a change just by collapsing duplicates already stored: stored [a, a] plus
   * nothing becomes [a] and returns true.
   */
  boolean addRelations(final List<CachedRelationResourceId> newRelations) {
    if (newRelations == null) {
      throw new IllegalArgumentException("NULL newRelations:"
          + ExceptionUtils.getStackTrace(new Throwable()));
    }
    boolean retVal = false;
    if (this.relationIds == null || this.relationIds.isEmpty()) {
      this.relationIds = new ArrayList<>(newRelations);
      retVal = true;
    } else {
      final Set<CachedRelationResourceId> relationSet = new HashSet<>(this.relationIds);
      final boolean changed = relationSet.addAll(newRelations);
      retVal = (changed || relationSet.size() != this.relationIds.size());
      if (retVal) {
        this.relationIds = Lists.newArrayList(relationSet);
      }
    }
    return retVal;
  }

  /**
   * @return if any changes are made
   */
  boolean removeRelations(final List<CachedRelationResourceId> removeRelations) {
    if (removeRelations == null) {
      throw new IllegalArgumentException("NULL removeRelations:"
          + ExceptionUtils.getStackTrace(new Throwable()));
    }
    boolean retVal = false;
    if (this.relationIds == null || this.relationIds.isEmpty()) {
      // no need to delete based on empty set
    } else {
      final Set<CachedRelationResourceId> relationSet = new HashSet<>(this.relationIds);
      final boolean changed = relationSet.removeAll(removeRelations);
      retVal = (changed || relationSet.size() != relationIds.size());
      if (retVal) {
        this.relationIds = Lists.newArrayList(relationSet);
      }
    }
    return retVal;
  }

  /**
   * Compares as sets, so order and duplicates do not count as a change. An equal set leaves the
   * stored list untouched, and so does setting an empty collection when the list is null. Null
   * input throws.
   */
  boolean setRelations(final Collection<CachedRelationResourceId> relationList) {
    if (relationList == null) {
      throw new IllegalArgumentException("NULL relationList:"
          + ExceptionUtils.getStackTrace(new Throwable()));
    }
    final Set<CachedRelationResourceId> currentSet = new HashSet<>();
    if (this.relationIds != null) {
      currentSet.addAll(this.relationIds);
    }
    final Set<CachedRelationResourceId> newSet = new HashSet<>(relationList);
    final boolean retVal = !currentSet.equals(newSet);
    if (retVal) {
      this.relationIds = new ArrayList<>(newSet);
    }
    return retVal;
  }

  /**
   * Works the same way as addRelations, applied to the inverse list.
   */
  boolean addInverseRelations(final List<CachedRelationResourceId> newInverseRelations) {
    if (newInverseRelations == null) {
      throw new IllegalArgumentException("NULL newInverseRelations:"
          + ExceptionUtils.getStackTrace(new Throwable()));
    }

    boolean retVal = false;
    if (this.inverseRelationIds == null || this.inverseRelationIds.isEmpty()) {
      this.inverseRelationIds = new ArrayList<>(newInverseRelations);
      retVal = true;
    } else {
      final Set<CachedRelationResourceId> relationSet =
          new HashSet<>(this.inverseRelationIds);
      final boolean changed = relationSet.addAll(newInverseRelations);
      retVal = (changed || relationSet.size() != this.inverseRelationIds.size());
      if (retVal) {
        this.inverseRelationIds = Lists.newArrayList(relationSet);
      }
    }
    return retVal;
  }

  /**
   * @return if any changes are made
   */
  boolean removeInverseRelations(
      final List<CachedRelationResourceId> removeInverseRelations) {
    if (removeInverseRelations == null) {
      throw new IllegalArgumentException("NULL removeInverseRelations:"
          + ExceptionUtils.getStackTrace(new Throwable()));
    }
    boolean retVal = false;
    if (this.inverseRelationIds == null || this.inverseRelationIds.isEmpty()) {
      // no need to delete based on empty set
    } else {
      final Set<CachedRelationResourceId> relationSet =
          new HashSet<>(this.inverseRelationIds);
      final boolean changed = relationSet.removeAll(removeInverseRelations);
      retVal = (changed || relationSet.size() != this.inverseRelationIds.size());
      if (retVal) {
        this.inverseRelationIds = Lists.newArrayList(relationSet);
      }
    }
    return retVal;
  }

  /**
   * Unlike setRelations, null input is accepted and clears the list to null, returning true only
   * if a list was there before.
   */
  boolean setInverseRelations(
      final Collection<CachedRelationResourceId> setInverseRelations) {
    if (setInverseRelations == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("inverseRelationIds is being set to null. before:"
            + this.inverseRelationIds + " after:" + setInverseRelations);
      }
      if (this.inverseRelationIds == null) {
        return false;
      } else {
        this.inverseRelationIds = null;
        return true;
      }
    }
    boolean retVal = false;
    final Set<CachedRelationResourceId> currentSet = new HashSet<>();
    if (this.inverseRelationIds != null) {
      currentSet.addAll(this.inverseRelationIds);
    }
    final Set<CachedRelationResourceId> newSet = new HashSet<>(setInverseRelations);
    retVal = !currentSet.equals(newSet);
    if (retVal) {
      this.inverseRelationIds = Lists.newArrayList(newSet);
    }
    return retVal;
  }

  /**
   * Tests an element's resourceId against the id set. When match is false the result is inverted,
   * so the filter keeps entries whose id is not in the set. Null elements always evaluate false.
   */
  private static class RelationFilter implements Predicate {
    private Set<Integer> idsToSearch;
    private boolean      match;

    public RelationFilter(final Set<Integer> idsToSearch, final boolean match) {
      this.idsToSearch = idsToSearch;
      this.match = match;
    }

    @Override
    public boolean evaluate(final Object o) {
      if (o == null) {
        return false;
      }

      final CachedRelationResourceId relation = (CachedRelationResourceId) o;
      final boolean retVal = idsToSearch.contains(relation.resourceId);
      if (this.match) {
        return retVal;
      } else {
        return !retVal;
      }
    }
  }

  /**
   * CollectionUtils.filter removes, in place, every element the predicate rejects. Entries whose
   * resourceId is in idsToSearch are removed, along with any null elements. Returns true when the
   * list shrank; a null list or null id set gives false.
   */
  private static boolean removeRelationFilterInternal(
      final List<CachedRelationResourceId> relations, final Set<Integer> idsToSearch) {
    if (idsToSearch == null || relations == null) {
      return false;
    }
    final int sizeBefore = relations.size();
    final RelationFilter filter = new RelationFilter(idsToSearch, false);
    CollectionUtils.filter(relations, filter);
    return sizeBefore != relations.size();
  }

  boolean removeRelationIds(final Set<Integer> idsToSearch) {
    return removeRelationFilterInternal(relationIds, idsToSearch);
  }

  boolean removeInverseRelationIds(final Set<Integer> idsToSearch) {
    return removeRelationFilterInternal(inverseRelationIds, idsToSearch);
  }

  /**
   * True when any inverse relation points at one of the given ids; CollectionUtils.exists returns
   * false for a null list.
   */
  boolean matchInverseRelationIds(final Set<Integer> idsToSearch) {
    if (idsToSearch == null) {
      return false;
    }
    final RelationFilter filter = new RelationFilter(idsToSearch, true);
    return CollectionUtils.exists(inverseRelationIds, filter);
  }

  boolean matchRelationIds(final Set<Integer> idsToSearch) {
    if (idsToSearch == null) {
      return false;
    }
    final RelationFilter filter = new RelationFilter(idsToSearch, true);
    return CollectionUtils.exists(relationIds, filter);
  }

}
