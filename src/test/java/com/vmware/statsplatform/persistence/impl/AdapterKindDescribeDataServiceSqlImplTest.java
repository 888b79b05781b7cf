/*
 * Runs the describe data service end to end on the started setup. Helpers build an
 * `AdapterDescribe` in memory: seven English names, a credential kind, HostKind and DiskKind, and
 * one symptom definition. `process` converts it with `DescribeConversionUtil` and passes it to
 * `processDescribe`. Each test then queries the stored adapter kind through the same service, the
 * symptom definition service or the resolver. Every test works under a fresh random adapter kind
 * key from `newKey` and calls `processDescribeRemoval` for it. The describe version decides
 * whether a repeat `processDescribe` takes effect: an equal version only when forced, a higher one
 * always.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.describe.ConfigurationPropertyDescribe;
import com.integrien.alive.common.adapter3.describe.CredentialFieldDescribe;
import com.integrien.alive.common.adapter3.describe.CredentialKindDescribe;
import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.integrien.alive.common.adapter3.describe.NameDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceAttributeDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceGroupDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomConditionDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomDefinitionDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomStateDescribe;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ContentDescribeData;
import com.vmware.statsplatform.persistence.metadata.CredentialKind;
import com.vmware.statsplatform.persistence.metadata.DescribeConversionUtil;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.IDescribeResolverDataService;
import com.vmware.statsplatform.persistence.metadata.describe.QueryResult;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.utility.resourcekind.search.ResourceKindsSearchQueryParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindDefaultsParam.ResourceKindDefault;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The describe job: an adapter kind's describe (two resource kinds with attributes, a credential
 * kind, a symptom definition) is processed by the wired describeDataService, read back, changed
 * and removed; the resolver answers from what it stored.
 */
public class AdapterKindDescribeDataServiceSqlImplTest {

    /**
     * Fetched once after start and shared by all tests; `process` looks the bean up again itself.
     */
    private static IAdapterKindDescribeDataService describes;

    @BeforeClass
    public static void start() {
        StartExample.start();
        describes = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class);
    }

    /**
     * A localized name entry; the other describe objects point at it through their `nameKey`, e.g.
     * `nameKey` 2 resolves to "Host Kind".
     */
    private static NameDescribe name(int key, String text) {
        NameDescribe n = new NameDescribe();
        n.setKey(key);
        n.setShortDescription(text);
        return n;
    }

    /**
     * Property attributes get data type "string", metrics "float"; the attribute key is the last
     * part of its metric key.
     */
    private static ResourceAttributeDescribe attr(String key, int nameKey, boolean property) {
        ResourceAttributeDescribe a = new ResourceAttributeDescribe();
        a.setKey(key);
        a.setNameKey(nameKey);
        a.setDataType(property ? "string" : "float");
        a.setProperty(property);
        return a;
    }

    /**
     * Every kind built here has type 1, uses credential kind "cred", and keeps all its attributes
     * in one resource group. That group is keyed `groupKey` and reuses the kind's name key, so the
     * tests address HostKind's usage attribute as the metric key {"cpu", "usage"}.
     */
    private static ResourceKindDescribe kind(String key, int nameKey, String groupKey, ResourceAttributeDescribe... attrs) {
        ResourceKindDescribe rk = new ResourceKindDescribe();
        rk.setType(1);
        rk.setKey(key);
        rk.setNameKey(nameKey);
        rk.setCredentialKinds(Collections.singletonList("cred"));
        ResourceGroupDescribe group = new ResourceGroupDescribe();
        group.setKey(groupKey);
        group.setNameKey(nameKey);
        group.setChildAttributes(new ArrayList<>(Arrays.asList(attrs)));
        rk.setResourceGroups(new ArrayList<>(Collections.singletonList(group)));
        return rk;
    }

    /** The describe of adapter kind {@code key} in the given version, with attribute cpu|usage on HostKind. */
    public static AdapterDescribe describe(String key, int version, int usageNameKey) {
        // The `version` argument sets both the describe version and the English name set's
        // version, so reprocessing compares like with like.
        AdapterDescribe ad = new AdapterDescribe();
        ad.setKey(key);
        ad.setNameKey(1);
        ad.setVersion(version);
        MultiLanguageDescriptionsDescribe en = new MultiLanguageDescriptionsDescribe();
        en.setLang("en");
        en.setVersion(version);
        // Name keys 1 to 7 cover, in order, the adapter, HostKind, DiskKind, the usage attribute's
        // default name, the credential kind, both credential fields and the symptom definition.
        en.setNames(new ArrayList<>(Arrays.asList(name(1, "Test Adapter " + key), name(2, "Host Kind"), name(3, "Disk Kind"),
                name(4, "CPU Usage"), name(5, "Credentials"), name(6, "User"), name(7, "CPU too busy"))));
        ad.setNamesMap(new ArrayList<>(Collections.singletonList(en)));

        CredentialKindDescribe cred = new CredentialKindDescribe();
        cred.setKey("cred");
        cred.setNameKey(5);
        CredentialFieldDescribe user = new CredentialFieldDescribe();
        user.setKey("user");
        user.setNameKey(6);
        user.setType("string");
        user.setEnumLocalizedValueMap(new HashMap<>());
        CredentialFieldDescribe pass = new CredentialFieldDescribe();
        pass.setKey("password");
        pass.setNameKey(6);
        // Unlike the user field, the password field is marked passworded and is given no type.
        pass.setPassworded(true);
        pass.setEnumLocalizedValueMap(new HashMap<>());
        cred.setCredentialFields(new ArrayList<>(Arrays.asList(user, pass)));
        ad.setCredentialKinds(new ArrayList<>(Collections.singletonList(cred)));

        // `usageNameKey` becomes the name key of HostKind's cpu|usage attribute; the version test
        // passes 4, 6 or 7 to see which describe was applied.
        ResourceKindDescribe host = kind("HostKind", 2, "cpu", attr("usage", usageNameKey, false), attr("model", 4, true));
        ResourceKindDescribe disk = kind("DiskKind", 3, "io", attr("reads", 4, false));
        ConfigurationPropertyDescribe size = new ConfigurationPropertyDescribe();
        size.setKey("size");
        size.setDatatype("int");
        // Only DiskKind has a configuration property, "size", which the resolver test finds
        // through the single-part metric key {"size"}.
        disk.setConfigurationPropertyCollection(new ArrayList<>(Collections.singletonList(size)));
        ad.setResourceKinds(new ArrayList<>(Arrays.asList(host, disk)));

        // The symptom is critical when HostKind's cpu|usage is above 90, with wait and cancel
        // cycles of 1.
        SymptomConditionDescribe cond = new SymptomConditionDescribe();
        cond.setType("metric");
        cond.setKey("cpu|usage");
        cond.setOperator(">");
        cond.setValue("90");
        cond.setValueType("numeric");
        SymptomStateDescribe state = new SymptomStateDescribe();
        state.setSeverity("critical");
        state.setCondition(cond);
        SymptomDefinitionDescribe sd = new SymptomDefinitionDescribe();
        sd.setSymptomId("CpuBusy");
        sd.setAdapterKind(key);
        sd.setResourceKind("HostKind");
        sd.setNameKey(7);
        sd.setWaitCycle(1);
        sd.setCancelCycle(1);
        sd.setStates(new ArrayList<>(Collections.singletonList(state)));
        ad.setSymptomDefinitions(new ArrayList<>(Collections.singletonList(sd)));
        return ad;
    }

    /**
     * Fills a fresh `ContentDescribeData` during conversion and hands both to `processDescribe`,
     * with false as the third argument and null as the fourth; the version test passes true there
     * to get the content update.
     */
    public static AdapterKind process(AdapterDescribe ad, boolean force) throws Exception {
        ContentDescribeData content = new ContentDescribeData();
        AdapterKind converted = DescribeConversionUtil.convertAdapterDescribe(ad, content);
        return SpringService.getBean(SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class)
                .processDescribe(converted, force, false, null, content);
    }

    /**
     * "TestAK" plus the first ten hex digits of a dash-free random UUID gives a 16-character key,
     * so each test's data stays apart in the shared store.
     */
    public static String newKey() {
        return "TestAK" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    @Test
    public void describeIsStoredReadBackChangedAndRemoved() throws Exception {
        String key = newKey();
        // Version 1 with usage name key 4, not forced; the returned adapter kind must be non-null.
        assertNotNull(process(describe(key, 1, 4), false));

        // Read back, keys ignore case.
        AdapterKind stored = describes.fetch(key.toUpperCase());
        // The kind was fetched by the upper-case key, yet its stored key keeps the original case.
        assertEquals(key, stored.getKey());
        assertEquals(Integer.valueOf(1), stored.getVersion());
        // Kind keys are given in mixed case plus an unknown "nokind"; the unknown one is dropped,
        // so only HostKind and DiskKind come back.
        Map<String, Set<ResourceKind>> kinds = describes.getResourceKinds(
                Collections.singletonMap(key, (Set<String>) new java.util.HashSet<>(Arrays.asList("hostkind", "DISKKIND", "nokind"))));
        assertEquals(2, kinds.get(key).size());
        // Lower-case adapter kind and upper-case "CRED" still find the credential kind with both
        // its fields, user and password.
        CredentialKind cred = describes.getCredentialKind(key.toLowerCase(), "CRED");
        assertEquals(2, cred.getCredentialFields().size());
        // {"cpu", "usage"} names group cpu and attribute usage on HostKind.
        ResourceKindAttribute usage = describes.queryResourceAttributeForMetricKey(key, "HostKind",
                new MetricKey(new String[] { "cpu", "usage" }));
        assertEquals("usage", usage.getKey());
        // {"io", "usage"} finds nothing on HostKind, because io is DiskKind's group and HostKind's
        // io group does not exist.
        assertNull(describes.queryResourceAttributeForMetricKey(key, "HostKind", new MetricKey(new String[] { "io", "usage" })));
        // With a null language the English adapter name is expected back, keyed by the adapter
        // kind.
        assertEquals("Test Adapter " + key, describes.getAdapterKindNames(key, (String) null).get(key));

        // Search by localized name: only "Host Kind" contains "host".
        ResourceKindsSearchQueryParam q = new ResourceKindsSearchQueryParam();
        q.adapterKinds = Collections.singleton(key);
        // The upper-case "HOST" still matches "Host Kind", so the search ignores case, while "Disk
        // Kind" does not match.
        q.searchString = "HOST";
        q.maxCount = -1;
        ResourceKindSearchResult found = describes.searchResourceKinds(q);
        // `allResourceKindsCount` counts the matching kinds, here HostKind alone.
        assertEquals(1, found.allResourceKindsCount);
        assertEquals("HostKind", found.resourceKinds.get(key).iterator().next().getKey());

        // The symptom definition of the describe is stored for the adapter kind.
        ISymptomDefinitionDataService symptoms = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_DEFINITION,
                ISymptomDefinitionDataService.class);
        // The one stored definition is CpuBusy from the describe.
        Set<SymptomDefinitionData> defs = symptoms.getSymptomDefinitionsForAdapter(key);
        assertEquals(1, defs.size());
        // The names map is keyed by the definition's unique key and holds "CPU too busy", name key
        // 7.
        assertTrue(describes.getSymptomDefinitionNames(stored).get(defs.iterator().next().getUniqueKey()).containsValue("CPU too busy"));

        // Kind defaults are written to the stored adapter kind.
        describes.updateResourceKindDefaults(Collections.singletonMap(new ResourceKindKey(key, "HostKind"),
                new ResourceKindDefault(true, false)));
        // The kind is fetched again from the store, so the check shows the defaults were written
        // and not only kept in memory; (true, false) become `dtEnabled` and
        // `earlyWarningAlertEnabled` respectively.
        ResourceKind host = describes.fetch(key).getResourceKindWithKey("HostKind");
        assertEquals(Boolean.TRUE, host.isDtEnabled());
        assertEquals(Boolean.FALSE, host.isEarlyWarningAlertEnabled());

        // Removal returns the removed adapter kind; afterwards `fetch` gives null, and a
        // credential kind lookup for the key with a null kind collection finds nothing.
        assertEquals(key, describes.processDescribeRemoval(key).getKey());
        assertNull(describes.fetch(key));
        assertTrue(describes.getCredentialKinds(Collections.singletonMap(key, (java.util.Collection<String>) null)).isEmpty());
    }

    @Test
    public void unknownResourceKindInDefaultsIsRefusedAndNothingWritten() throws Exception {
        String key = newKey();
        process(describe(key, 1, 4), false);
        Map<ResourceKindKey, ResourceKindDefault> defaults = new HashMap<>();
        // One known and one unknown kind are put in the same update.
        defaults.put(new ResourceKindKey(key, "HostKind"), new ResourceKindDefault(true, true));
        defaults.put(new ResourceKindKey(key, "NoSuchKind"), new ResourceKindDefault(true, true));
        try {
            describes.updateResourceKindDefaults(defaults);
            fail("unknown resource kind accepted");
        } catch (RuntimeException expected) {
            // The error message names the unknown kind so the caller can see which entry was
            // refused.
            assertTrue(expected.getMessage().contains("NoSuchKind"));
        }
        // HostKind's flag is still null, so even the valid entry was not written: the update is
        // all or nothing.
        assertNull(describes.fetch(key).getResourceKindWithKey("HostKind").isDtEnabled());
        describes.processDescribeRemoval(key);
    }

    @Test
    public void sameVersionIsSkippedUnlessForcedAndNewerVersionApplies() throws Exception {
        String key = newKey();
        MetricKey usageKey = new MetricKey(new String[] { "cpu", "usage" });
        // Version 2 with usage name key 4 is stored first.
        process(describe(key, 2, 4), false);
        // The same version again with name key 6, not forced, is skipped, so the name key stays 4.
        process(describe(key, 2, 6), false);
        assertEquals(Integer.valueOf(4), describes.queryResourceAttributeForMetricKey(key, "HostKind", usageKey).getNameKey());
        // Forcing the same version applies it, so the name key becomes 6.
        process(describe(key, 2, 6), true);
        assertEquals(Integer.valueOf(6), describes.queryResourceAttributeForMetricKey(key, "HostKind", usageKey).getNameKey());
        // A newer version without DiskKind and the symptom definition removes the kind; the
        // definition goes only with a forced content update.
        ISymptomDefinitionDataService symptoms = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_DEFINITION,
                ISymptomDefinitionDataService.class);
        AdapterDescribe v3 = describe(key, 3, 7);
        // Index 1 of the kind list [HostKind, DiskKind] is DiskKind.
        v3.getResourceKinds().remove(1);
        v3.setSymptomDefinitions(null);
        // Version 3 is newer, so it applies without force: usage now has name key 7 and DiskKind
        // is gone, but the symptom definition is still there.
        process(v3, false);
        assertEquals(Integer.valueOf(7), describes.queryResourceAttributeForMetricKey(key, "HostKind", usageKey).getNameKey());
        assertNull(describes.fetch(key).getResourceKindWithKey("DiskKind"));
        assertEquals(1, symptoms.getSymptomDefinitionsForAdapter(key).size());
        // Bumped to 4 so the describe is newer again; this time the third argument is true.
        v3.setVersion(4);
        ContentDescribeData content = new ContentDescribeData();
        describes.processDescribe(DescribeConversionUtil.convertAdapterDescribe(v3, content), false, true, null, content);
        // The definition is kept in the adapter's set but marked `STATUS_DELETED`, not taken out.
        assertEquals(Constants.DefinitionStatusEnum.STATUS_DELETED,
                symptoms.getSymptomDefinitionsForAdapter(key).iterator().next().getStatus());
        describes.processDescribeRemoval(key);
    }

    @Test
    public void discoveredPropertiesAreReportedOnlyWhenNew() throws Exception {
        // cpu|model is already stored on HostKind; only sys|hostname is added.
        String key = newKey();
        process(describe(key, 1, 4), false);
        // `parseMetricKey` splits on "|": group sys, attribute hostname.
        MetricKey hostname = MetricKey.parseMetricKey("sys|hostname");
        Map<MetricKey, Boolean> props = new HashMap<>();
        // cpu|model already exists as HostKind's "model" property, in group cpu, from the
        // describe.
        props.put(MetricKey.parseMetricKey("cpu|model"), true);
        props.put(hostname, true);
        // No new kinds and no names are given, only HostKind's discovered keys, with the value
        // true for each; only hostname is reported as added.
        IAdapterKindDescribeDataService.MetadataDiscoveryResult result = describes.processDiscoveryMetadata(key,
                new ArrayList<ResourceKindDescribe>(), null, Collections.singletonMap("HostKind", props));
        assertEquals(Collections.singleton(hostname), result.addedResKindProperties.get("HostKind"));
        // The new property is stored as well, under attribute key "hostname", and found through
        // the same metric key.
        assertEquals("hostname", describes.queryResourceAttributeForMetricKey(key, "HostKind", hostname).getKey());
        describes.processDescribeRemoval(key);
    }

    @Test
    public void discoveredKindWithNamesInANewLanguageGetsItsName() throws Exception {
        // The adapter kind has only "en" names; the discovered kind's name comes in "de".
        String key = newKey();
        process(describe(key, 1, 4), false);
        MultiLanguageDescriptionsDescribe de = new MultiLanguageDescriptionsDescribe();
        de.setLang("de");
        de.setVersion(1);
        // The "de" name uses key 1, the key the adapter's English name already has.
        de.setNames(new ArrayList<>(Collections.singletonList(name(1, "VM Art"))));
        // VmKind refers to name key 1, holds group vm with metric attribute load, and comes with
        // the "de" names.
        describes.processDiscoveryMetadata(key, Collections.singletonList(kind("VmKind", 1, "vm", attr("load", 1, false))),
                Collections.singletonList(de), null);
        // The name got a new key; the kind must point at it.
        AdapterKind stored = describes.fetch(key);
        // The first "de" name is expected to be the discovered kind's name.
        LocalizedName vmName = stored.getLanguageNames("de").getNames().get(0);
        assertEquals("VM Art", vmName.getShortDescription());
        // Whatever key the "de" name was given in the store, the stored VmKind must refer to that
        // same key.
        assertEquals(vmName.getKey(), stored.getResourceKindWithKey("VmKind").getNameKey());
        describes.processDescribeRemoval(key);
    }

    @Test
    public void resolverAnswersFromTheStoredDescribe() throws Exception {
        String key = newKey();
        process(describe(key, 1, 4), false);
        IDescribeResolverDataService resolver = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE_RESOLVER,
                IDescribeResolverDataService.class);
        // The resolver finds DiskKind from the stored describe of this adapter kind.
        assertEquals("DiskKind", resolver.findResourceKind(key, "DiskKind").getKey());
        // The single-part key {"size"} resolves to DiskKind's configuration property rather than
        // to an attribute.
        QueryResult result = resolver.resolve(key, "DiskKind", new MetricKey(new String[] { "size" }));
        assertEquals("size", result.getConfigurationPropertyBase().getKey());
        // An unknown kind is reported with `NotFoundException` rather than by returning null.
        try {
            resolver.findResourceKind(key, "NoSuchKind");
            fail("unknown resource kind resolved");
        } catch (IDescribeResolverDataService.NotFoundException expected) {
        }
        describes.processDescribeRemoval(key);
    }
}
