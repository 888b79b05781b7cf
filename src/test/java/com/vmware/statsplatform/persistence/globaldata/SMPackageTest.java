/*
 * Checks that a super metric package and a stats attribute package come back equal after `toXML`
 * and `initFromXML`. It also checks that their mutators keep the rules the assertions expect:
 * ignoring null and repeated entries, matching keys without regard to case, and refusing empty
 * names or missing values. `StartExample.start` runs once before both tests, so every conversion
 * works on the same started setup.
 */
package com.vmware.statsplatform.persistence.globaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.exception.XDBError;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Super metric packages and stats attribute packages are written to XML and read back through the
 * XStream beans the start wires for them, keeping their content and rules.
 */
public class SMPackageTest {

    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    @Test
    public void superMetricPackagesKeepTheirSuperMetrics() {
        UUID cpu = UUID.randomUUID();
        UUID mem = UUID.randomUUID();
        SMPackage pkg = new SMPackage("capacity");
        pkg.setId(SMPackage.getXDBDocumentId(UUID.randomUUID()));
        pkg.addSuperMetricUuid(cpu);
        pkg.addSuperMetricUuid(mem);
        // A null id is expected to be dropped, not stored: after `mem` is removed, only `cpu` is
        // read back.
        pkg.addSuperMetricUuid(null);
        // The first removal finds `mem` and returns true; the second returns false because the set
        // no longer holds it.
        assertTrue(pkg.removeSuperMetricUuid(mem));
        assertFalse(pkg.removeSuperMetricUuid(mem));

        Element xml = pkg.toXML();
        assertEquals("SMPackage", xml.getNodeName());
        // The reader starts with a different name, so the `getName` check shows that `initFromXML`
        // overwrote it with "capacity" from the XML.
        SMPackage read = new SMPackage("other");
        read.initFromXML(xml);
        assertEquals(pkg, read);
        assertEquals("capacity", read.getName());
        assertEquals(new HashSet<UUID>(Arrays.asList(cpu)), read.getSuperMetricUuids());
        // An empty package name is expected to be refused at construction with `XDBError`, not
        // later on save.
        try {
            new SMPackage("");
            fail("package without a name made");
        } catch (XDBError expected) {
        }
    }

    @Test
    public void statsAttributePackagesKeepKeysAndInstances() {
        StatsAttributePackage pkg = new StatsAttributePackage();
        pkg.setId(PersistenceService.createXDBDocumentID(ObjectType.STATS_ATTRIBUTE_PACKAGE,
                UUID.randomUUID().toString()));
        pkg.setName("cpu stats");
        pkg.setResourceKindKey(new ResourceKindKey("VMWARE", "HostSystem"));
        // "cpu|usage" and "CPU|USAGE" count as one key, so these three keys leave two, as the size
        // check below shows.
        pkg.setAttributeKeys(Arrays.asList("cpu|usage", "CPU|USAGE", "mem|usage"));
        pkg.addInstanceInfo("cpu", new HashSet<String>(Arrays.asList("0", "1")));
        pkg.setMonitoring(2);
        assertEquals(2, pkg.getAttributeKeys().size());

        StatsAttributePackage read = new StatsAttributePackage();
        read.initFromXML(pkg.toXML());
        assertEquals(pkg, read);
        assertEquals(new ResourceKindKey("VMWARE", "HostSystem"), read.getResourceKindKey());
        // Removal also ignores case: "MEM|Usage" matches the stored "mem|usage".
        assertTrue(read.removeAttributeKey("MEM|Usage"));
        assertEquals(new HashSet<String>(Arrays.asList("0", "1")), read.getInstanceInfos().get("cpu")
                .getInstanceNames());
        assertEquals(2, read.getMonitoring());
        // A null resource kind key is expected to be refused with some `RuntimeException`, and an
        // empty group path with `IllegalArgumentException`.
        try {
            read.setResourceKindKey(null);
            fail("package without a resource kind");
        } catch (RuntimeException expected) {
        }
        try {
            read.addInstanceInfo("", new HashSet<String>(Arrays.asList("0")));
            fail("instances without a group path");
        } catch (IllegalArgumentException expected) {
        }
    }
}
