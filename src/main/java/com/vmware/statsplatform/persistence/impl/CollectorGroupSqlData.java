/*
 * Converts collector groups between the CollectorGroup resource form and a flat form used with SQL
 * rows. The create overloads build it from a CollectorGroup, flattening its collectors and their
 * adapters into a map of Member keys to Member sets, or from a CollectorGroupRow, which leaves the
 * members null for setMembers to fill. toCollectorGroup rebuilds the resource, turning each Member
 * back into an XDBDocumentID typed COLLECTOR or RESOURCE. The nested row classes hold single query
 * results; their constructors convert raw id objects to strings.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.resource.CollectorGroup;
import com.vmware.statsplatform.persistence.resource.CollectorIdGroupAdapters;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class CollectorGroupSqlData {
    private static final Logger logger = Logger.getLogger(CollectorGroupSqlData.class);

    /**
     * Group UUID string; null when the source CollectorGroup had no id.
     */
    private String id;// uuid
    private String name;
    private boolean isDefault;
    private String description;
    /**
     * Each collector mapped to its adapters; null means no members are known, and a collector
     * without adapters maps to an empty set.
     */
    private Map<Member, Set<Member>> members;

    /**
     * Same as create(CollectorGroup) but replaces the id with the given one, including when the
     * group's own id was null.
     */
    public static CollectorGroupSqlData create(CollectorGroup collectorGroup, String id) {

        CollectorGroupSqlData data = create(collectorGroup);
        data.id = id;
        return data;
    }
    
    public static CollectorGroupSqlData create(CollectorGroup collectorGroup) {

        CollectorGroupSqlData data = new CollectorGroupSqlData();

        XDBDocumentID xid = collectorGroup.getId();
        if (xid == null) {
            data.id = null;
        } else {
            data.id = xid.getUUID();
        }
        data.name = collectorGroup.getName();
        // A null default flag is stored as false.
        data.isDefault = collectorGroup.isDefault() == null ? false : collectorGroup.isDefault().booleanValue();
        data.description = collectorGroup.getDescription();

        Set<CollectorIdGroupAdapters> collectors = collectorGroup.getCollIdGroupAis();
        // Without collectors the members field stays null, and toCollectorGroup then passes a null
        // member set.
        if (collectors != null && !collectors.isEmpty()) {
            data.members = membersToSql(data.id, collectors);
        }

        return data;
    }
    
    /**
     * Returns null for a null row; members are left null because a group row carries no
     * membership, so callers add it via setMembers.
     */
    public static CollectorGroupSqlData create(CollectorGroupRow row) {

        if (row == null) {
            return null;
        }
        CollectorGroupSqlData sqlData =  new CollectorGroupSqlData();
        sqlData.id = row.groupId;
        sqlData.name = row.name;
        sqlData.isDefault = row.isDefault;
        sqlData.description = row.description;
        sqlData.members = null;
        return sqlData;
    }

    /**
     * The id is wrapped as a COLLECTOR_GROUP document id with a null internal id; null members
     * give the new group a null collector set.
     */
    public CollectorGroup toCollectorGroup(IResourceDataCachingService resourceDataCachingService) {

        CollectorGroup collectorGroup = new CollectorGroup(name, membersFromSql(id, resourceDataCachingService));
        XDBDocumentID xid = new XDBDocumentID(ObjectType.COLLECTOR_GROUP, id, null);
        collectorGroup.setId(xid);
        collectorGroup.setIsDefault(isDefault);
        collectorGroup.setDescription(description);

        return collectorGroup;
    }

    /**
     * A null or empty input gives an empty list, never null; otherwise groups come back in input
     * order.
     */
    public static List<CollectorGroup> toCollectorGroup(List<CollectorGroupSqlData> sqlData, IResourceDataCachingService resourceDataCachingService) {
        if (sqlData == null || sqlData.isEmpty()) {
            return new ArrayList<>(0);
        } else {
            List<CollectorGroup> data = new ArrayList<>(sqlData.size());
            for (CollectorGroupSqlData cg : sqlData) {
                data.add(cg.toCollectorGroup(resourceDataCachingService));
            }
            return data;
        }
    } 

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<Member, Set<Member>> getMembers() {
        return members;
    }

    public void setMembers(Map<Member, Set<Member>> members) {
        this.members = members;
    }
    
    /**
     * Returns null when members is null; otherwise a read-only view of the collector keys that
     * follows later changes to the map.
     */
    public Collection<Member> getAllCollectors() {
        if (members == null) {
            return null;
        }
        return Collections.unmodifiableSet(members.keySet());
    }

    /**
     * Builds the member map from the resource form, keying each collector by its UUID and internal
     * id; null or empty input gives null.
     */
    private static Map<Member, Set<Member>> membersToSql(String groupId, Set<CollectorIdGroupAdapters> collectors) {

        if (collectors == null || collectors.isEmpty()) {
            return null;
        }

        Map<Member, Set<Member>> members = new HashMap<>();
        for (CollectorIdGroupAdapters collector : collectors) {
            XDBDocumentID collectorXid = collector.getCollectorId();
            Member collectorMember = new Member(collectorXid.getUUID(), collectorXid.getInternalId());

            Set<XDBDocumentID> adapterXids = collector.getAdapters();
            if (adapterXids == null || adapterXids.isEmpty()) {
                // A collector with null or no adapters gets an empty immutable set, which
                // membersFromSql turns back into a null adapter set.
                members.put(collectorMember, Collections.<Member> emptySet());
            } else {
                Set<Member> adapters = new HashSet<>(adapterXids.size());
                for (XDBDocumentID adapterXid : adapterXids) {
                    adapters.add(new Member(adapterXid.getUUID(), adapterXid.getInternalId()));
                }
                members.put(collectorMember, adapters);
            }
        }

        if (members.isEmpty()) {
            return null;
        }
        return members;
    }

    /**
     * Rebuilds the resource membership from the member map; returns null when members is null or
     * yields no entries.
     */
    private Set<CollectorIdGroupAdapters> membersFromSql(String groupId, IResourceDataCachingService resourceDCS) {

        if (members == null) {
            return null;
        }

        Set<CollectorIdGroupAdapters> results = new HashSet<>(members.size());
        for (Map.Entry<Member, Set<Member>> member : members.entrySet()) {
            Member collector = member.getKey();
            // Collector members become COLLECTOR document ids with their internal ids.
            XDBDocumentID collectorId = new XDBDocumentID(ObjectType.COLLECTOR, collector.id,
                    collector.internalId);

            Set<Member> adapters = member.getValue();
            // Null or empty adapter sets become a CollectorIdGroupAdapters with null adapters.
            if (adapters == null || adapters.isEmpty()) {
                results.add(new CollectorIdGroupAdapters(collectorId, null));
            } else {
                Set<XDBDocumentID> adapterIds = new HashSet<>(adapters.size());
                for (Member adapter : adapters) {
                    // Each adapter is rebuilt as a RESOURCE document id from its UUID and internal
                    // id.
                    XDBDocumentID adapterId = null;

                    if (adapterId == null) {
                        adapterId = new XDBDocumentID(ObjectType.RESOURCE, adapter.id,
                                adapter.internalId);
                    }

                    adapterIds.add(adapterId);
                }
                results.add(new CollectorIdGroupAdapters(collectorId, adapterIds));
            }
        }

        if (results.isEmpty()) {
            return null;
        }

        return results;
    }
    
    /**
     * Common view of the four row types, exposing only the group id they belong to.
     */
    interface CollectorGroupInfo {
        String getGroupId();
    }
    
    /**
     * Identifies a collector or adapter by UUID and internal id; equality and hash use both, so
     * one UUID with two internal ids gives two distinct keys.
     */
    static class Member {
        
        final String id;
        final int internalId;
        
        Member(String id, int internalId) {
            // Checked only when assertions are enabled: the UUID must be non-null and the internal
            // id positive.
            assert id != null
                    && internalId > 0;
            this.id = id;
            this.internalId = internalId;
        }
        
        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                .append(id)
                .append(internalId)
                .build();
        }
        
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            
            if (!(other instanceof Member)) {
                return false;
            }
            
            Member o = (Member) other;
            return new EqualsBuilder()
                .append(id, o.id)
                .append(internalId, o.internalId)
                .isEquals();
        }
    }

    /**
     * Identifies an adapter within a collector; equality and hash use all three fields.
     */
    static class AdapterMember {
        
        final String collectorId; // uuid
        final String adapterId; // uuid
        final int adapterInternalId;
        
        AdapterMember(String collectorId, String adapterId,  int adapterInternalId) {
            // Checked only when assertions are enabled: both UUIDs non-null, internal id positive.
            assert collectorId != null
                    && adapterId != null
                    && adapterInternalId > 0;
            this.collectorId = collectorId;
            this.adapterId = adapterId;
            this.adapterInternalId = adapterInternalId;
        }
        
        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                .append(collectorId)
                .append(adapterId)
                .append(adapterInternalId)
                .build();
        }
        
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            
            if (!(other instanceof AdapterMember)) {
                return false;
            }
            
            AdapterMember o = (AdapterMember) other;
            return new EqualsBuilder()
                .append(collectorId, o.collectorId)
                .append(adapterId, o.adapterId)
                .append(adapterInternalId, o.adapterInternalId)
                .isEquals();
        }
    }
    
    /**
     * Row carrying only a group id, stored as the toString of the object the driver returned.
     */
    static class CollectorGroupIdRow implements CollectorGroupInfo {
        
        final String groupId;// uuid
        
        CollectorGroupIdRow(Object groupId) {
            assert groupId != null;
            this.groupId = groupId.toString();
        }

        @Override
        public String getGroupId() {
            return this.groupId;
        }
    }
    
    /**
     * Group row with name, description and default flag; the group id must be non-null when
     * assertions are enabled.
     */
    static class CollectorGroupRow implements CollectorGroupInfo {
        
        final String groupId;// uuid
        final String name;
        final String description;
        final boolean isDefault;
        
        CollectorGroupRow(Object groupId, String name, String description, boolean isDefault) {
            assert groupId != null;
            this.groupId = groupId.toString();
            this.name = name;
            this.description = description;
            this.isDefault = isDefault;
        }

        @Override
        public String getGroupId() {
            return this.groupId;
        }
    }
    
    /**
     * Links a group to one collector by UUID and internal id; both ids are converted with
     * toString.
     */
    static class CollectorGroupCollectorRow implements CollectorGroupInfo {
        final String groupId;// uuid
        final String collectorId;// uuid
        final int collectorInternalId;
        
        CollectorGroupCollectorRow(Object groupId, Object collectorId, int collectorInternalId) {
            assert groupId != null && collectorId != null;
            this.groupId = groupId.toString();
            this.collectorId = collectorId.toString();
            this.collectorInternalId = collectorInternalId;
        }
        
        @Override
        public String getGroupId() {
            return groupId;
        }
    }

    /**
     * Links a group and collector to one adapter; the adapter fields may be absent.
     */
    static class CollectorGroupAdapterRow implements CollectorGroupInfo {
        
        final String groupId;
        final String collectorId;
        final String adapterId;
        final int adapterInternalId;
        
        CollectorGroupAdapterRow(Object groupId, Object collectorId, Object adapterId, int adapterInternalId) {
            assert groupId != null && collectorId != null;
            this.groupId = groupId.toString();
            this.collectorId = collectorId.toString();
            // A null adapter id means the row names no adapter; its internal id is then 0
            // regardless of the value passed.
            if (adapterId != null) {
                this.adapterId = adapterId.toString();
                this.adapterInternalId = adapterInternalId;
            } else {
                this.adapterId = null;
                this.adapterInternalId = 0;
            }
        }
        
        @Override
        public String getGroupId() {
            return groupId;
        }
    }

}
