package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.IUIDGenerator;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ids of the cluster UID generator ("clusterUIDGenerator", also named "uidGenerator"): they follow
 * on from each other per object type, and the next free id is kept in the global store.
 */
public class ClusterUIDGeneratorKVImplTest {

    private static ClusterUIDGeneratorKVImpl generator;

    @BeforeClass
    public static void start() {
        StartExample.start();
        generator = SpringService.getInstance().getBean("clusterUIDGenerator", ClusterUIDGeneratorKVImpl.class);
    }

    @Test
    public void idsFollowOnAndSurviveTheLossOfTheCachedValue() {
        assertSame(generator, SpringService.getInstance().getBean(SpringService.Beans.UID_GENERATOR, IUIDGenerator.class));
        // collector ids come from the generator
        int first = PersistenceService.createXDBDocumentID(ObjectType.COLLECTOR).getInternalId();
        int second = PersistenceService.createXDBDocumentID(ObjectType.COLLECTOR, "c-2").getInternalId();
        assertEquals(first + 1, second);
        int[] batch = generator.generateIds(ObjectType.COLLECTOR, 3);
        assertArrayEquals(new int[] { second + 1, second + 2, second + 3 }, batch);
        assertEquals(second + 4, generator.getFromDBForUpgrade(new ObjectIdMapping(ObjectType.COLLECTOR.name(), 0)));

        // without the cached value the next id is read from the store
        PersistenceService.getGemfireCache().getRegion(ObjectType.COLLECTOR.name()).localDestroyRegion();
        assertEquals(second + 4, generator.getNextUID(ObjectType.COLLECTOR));
        // another type counts on its own
        int other = generator.getNextUID(ObjectType.SUPER_METRIC);
        assertEquals(other + 1, generator.getNextUID(ObjectType.SUPER_METRIC));
    }

    @Test
    public void resourceIdsAndMissingTypesAreRefused() {
        XDBDocumentID alarm = PersistenceService.createXDBDocumentID(ObjectType.ALARM, "a-1");
        assertEquals("a-1", alarm.getUUID());
        assertEquals(null, alarm.getInternalId());
        for (ObjectType type : new ObjectType[] { ObjectType.RESOURCE, null }) {
            try {
                PersistenceService.createXDBDocumentID(type);
                fail("refused: " + type);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
