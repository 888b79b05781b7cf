/*
 * Exercises the single resource-violation record kept in the global store: it is saved, read back
 * whole, replaced by a second save and deleted. Each record holds three arrays of values and an
 * update timestamp. values builds the arrays from resource ids, so expected values follow from the
 * ids. The second test checks how a null record is treated, both here and when it is passed
 * directly to the user data service.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.ResourceViolationInfo;
import com.vmware.statsplatform.persistence.ResourceViolationValue;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.resource.IResourceViolationInfoDataService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The one resource violation record of resourceViolationInfoDataService: saved, read back,
 * replaced and deleted in the global store.
 */
public class ResourceViolationInfoDataServiceTest {

    private static IResourceViolationInfoDataService service;

    @BeforeClass
    public static void start() {
        StartExample.start();
        service = SpringService.getBean(SpringService.Beans.DataService.RESOURCE_VIOLATION_INFO,
                IResourceViolationInfoDataService.class);
    }

    /**
     * Each entry pairs an id with id * 1.5, so id 2 gives 3.0 and id 3 gives 4.5, as the asserts
     * below expect.
     */
    private static ResourceViolationValue[] values(int... ids) {
        ResourceViolationValue[] values = new ResourceViolationValue[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ResourceViolationValue(ids[i], ids[i] * 1.5);
        }
        return values;
    }

    @Test
    public void theRecordIsSavedReplacedAndDeleted() {
        // The third interval is null and must read back as null; the update timestamp is 1000.
        ResourceViolationInfo first = new ResourceViolationInfo(values(1, 2), values(3), null, 1000L);
        // The save is expected to return a record equal to the one passed in.
        assertEquals(first, service.createOrUpdateResourceViolationInfo(first));
        ResourceViolationInfo read = service.getResourceViolationInfo();
        assertEquals(2, read.getInterval30Res().length);
        assertEquals(2, read.getInterval30Res()[1].getResourceId());
        assertEquals(3.0, read.getInterval30Res()[1].getValue(), 0.0);
        assertEquals(4.5, read.getInterval60Res()[0].getValue(), 0.0);
        assertNull(read.getInterval90Res());
        assertEquals(1000L, read.getUpdateTimestamp());

        // the record has one key: a second save replaces the first
        service.createOrUpdateResourceViolationInfo(new ResourceViolationInfo(values(7), values(8), values(9), 2000L));
        read = service.getResourceViolationInfo();
        assertEquals(7, read.getInterval30Res()[0].getResourceId());
        assertEquals(2000L, read.getUpdateTimestamp());

        service.deleteResourceViolationInfo();
        // Once deleted, reading returns null.
        assertNull(service.getResourceViolationInfo());
    }

    @Test
    public void aMissingRecordIsNotSaved() {
        // A null record makes the service return null, while the user data service below throws
        // IllegalArgumentException for the same input.
        assertNull(service.createOrUpdateResourceViolationInfo(null));
        IUserDataService userData = SpringService.getBean(SpringService.Beans.DataService.USER_DATA,
                IUserDataService.class);
        try {
            userData.saveResourceViolationInfo(null);
            fail("a null record is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
