/*
 * Checks resourceIdGenerator, which maps resource keys to ids: an id is made for each unknown key,
 * and the same key keeps getting that id both before and after a resource is stored with it.
 * getOrCreateIds returns one id per input key in input order, repeats included. The generated id
 * is set on a resource before insertOrUpdate, and the stored row keeps that internal id.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * resourceIdGenerator hands out ids for resource keys: the stored id for a known key, one new id
 * per unknown key with its integer part from the database sequence.
 */
public class ResourceIdGeneratorTest {

    private static ResourceIdGenerator generator;

    @BeforeClass
    public static void start() {
        StartExample.start();
        generator = SpringService.getInstance().getBean("resourceIdGenerator", ResourceIdGenerator.class);
    }

    @Test
    public void newKeysGetIdsAndStoredKeysKeepTheirs() {
        String ak = "ak-" + UUID.randomUUID();
        ResourceKey a = new ResourceKey(ak, "VM", "a");
        ResourceKey b = new ResourceKey(ak, "VM", "b");
        // a appears twice, so three ids come back, with the first and third equal.
        List<XDBDocumentID> ids = generator.getOrCreateIds(Arrays.asList(a, b, a));
        assertEquals(3, ids.size());
        assertNotNull(ids.get(0).getInternalId());
        assertNotEquals(ids.get(0).getInternalId(), ids.get(1).getInternalId());
        assertEquals(ids.get(0), ids.get(2));
        // asked again before it is stored, the key keeps its id
        assertEquals(ids.get(1), generator.getOrCreateId(b));

        ResourceData r = new ResourceData();
        r.setResourceKey(a);
        r.setFlag(ResourceFlagEnum.RESOURCE_STATE_NORMAL);
        // The generated id is set before insert, and the stored row keeps its internal id.
        r.setId(ids.get(0));
        SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class).insertOrUpdate(r);
        assertEquals(ids.get(0).getInternalId(), r.getId().getInternalId());
        assertEquals(ids.get(0), generator.getOrCreateId(a));

        // An empty key list yields an empty id list.
        assertTrue(generator.getOrCreateIds(Collections.<ResourceKey>emptyList()).isEmpty());
    }
}
