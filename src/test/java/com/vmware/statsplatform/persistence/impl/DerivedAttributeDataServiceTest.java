/*
 * Describes an adapter kind whose resource group carries four derived attributes, and then checks
 * the derived-attribute service against it: which attributes count, how their metric ids are
 * separated from and expanded into the metrics they read, and how formulas are parsed. The
 * describe service then registers and removes formulas on a resource kind of that adapter. Both
 * services and the metric key service are fetched once in start(), after the platform is up. The
 * metric key service gives the int ids that the expected results are built from.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceAttributeDescribe;
import com.integrien.alive.common.computedmetric.CMException;
import com.integrien.alive.common.util.CommonUtils;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.metadata.ComputedMetric;
import com.vmware.statsplatform.persistence.metadata.ContentDescribeData;
import com.vmware.statsplatform.persistence.metadata.DescribeConversionUtil;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.IDerivedAttributeDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Derived attributes of a described resource kind: their formulas are parsed, the ones that only
 * read the same resource are kept, and their ids are told apart from and expanded into the ids of
 * the metrics they read. Formulas are registered on a kind and removed again.
 */
public class DerivedAttributeDataServiceTest {

    private static IDerivedAttributeDataService derived;
    private static IMetricKeyDataService metricKeys;

    @BeforeClass
    public static void start() {
        StartExample.start();
        derived = SpringService.getBean(SpringService.Beans.DataService.DERIVED_ATTRIBUTE,
                IDerivedAttributeDataService.class);
        // Maps metric keys such as "cpu|twice" to the int ids the derived-attribute service
        // returns.
        metricKeys = SpringService.getBean(SpringService.Beans.DataService.METRIC_KEY, IMetricKeyDataService.class);
    }

    /**
     * A derived float attribute whose value is computed from the given formula.
     */
    private static ResourceAttributeDescribe derivedAttr(String key, String expression) {
        ResourceAttributeDescribe a = new ResourceAttributeDescribe();
        a.setKey(key);
        a.setNameKey(4);
        a.setDataType("float");
        a.setDerived(true);
        a.setExpression(expression);
        return a;
    }

    private static int id(String key) {
        return metricKeys.getMetricIdByKey(MetricKey.parseMetricKey(key));
    }

    @Test
    public void derivedAttributesAreFoundSeparatedAndExpanded() throws Exception {
        // "TestDA" plus the first 10 hex digits of a random UUID, so each run describes a new
        // adapter kind.
        String key = "TestDA" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        AdapterDescribe ad = AdapterKindDescribeDataServiceSqlImplTest.describe(key, 1, 4);
        // The attributes of the first group of the first resource kind; as the id lookups below
        // show, they come out as "cpu|<key>".
        List<ResourceAttributeDescribe> cpu = ad.getResourceKinds().get(0).getResourceGroups().get(0)
                .getChildAttributes();
        // Of the four formulas, ratio and twice read only this resource, broken ends in a dangling
        // "+", and foreign reads another kind.
        cpu.add(derivedAttr("ratio", "this.metric['cpu|usage'] / max(this.attribute['cpu|model'], 1) * 100"));
        cpu.add(derivedAttr("twice", "2 * this.metric['cpu|usage']"));
        cpu.add(derivedAttr("broken", "this.metric['cpu|usage'] +"));
        cpu.add(derivedAttr("foreign", "kind[Other/Host].metric['cpu|usage']"));
        ContentDescribeData content = new ContentDescribeData();
        IAdapterKindDescribeDataService describes = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
                IAdapterKindDescribeDataService.class);
        // Processing the converted describe is what gives the derived attributes their metric ids,
        // so id("cpu|ratio") and the other lookups run after it.
        describes.processDescribe(DescribeConversionUtil.convertAdapterDescribe(ad, content), false, false, null, content);

        // only the two valid formulas that read this resource count
        Set<Integer> ids = derived.retrieveDerivedAttributes(key, "HostKind");
        assertEquals(new HashSet<Integer>(Arrays.asList(id("cpu|ratio"), id("cpu|twice"))), ids);
        assertTrue(derived.retrieveDerivedAttributes(key, "DiskKind").isEmpty());
        Map<MetricKey, Boolean> missing = derived.retrieveMissingDerivedAttributes(new ResourceKey(key, "HostKind",
                "h1"), Collections.singleton(id("cpu|ratio")));
        assertEquals(Collections.singletonMap(MetricKey.parseMetricKey("cpu|twice"), Boolean.FALSE), missing);

        int usage = metricKeys.createMetricKey(MetricKey.parseMetricKey("cpu|usage"));
        // Combines resource id 7 with a metric id into one long; usage and twice on resource 7 are
        // the two inputs below.
        long twiceOn7 = CommonUtils.convertToMetricId(7, id("cpu|twice"));
        long usageOn7 = CommonUtils.convertToMetricId(7, usage);
        // The first array keeps the plain metric ids and the second the derived ones, each in
        // input order.
        Pair<long[], long[]> separated = derived.separateDerivedAttributes(new long[] { usageOn7, twiceOn7 });
        assertArrayEquals(new long[] { usageOn7 }, separated.getfirst());
        assertArrayEquals(new long[] { twiceOn7 }, separated.getsecond());
        // twiceOn7 is replaced by the metric it reads, usage on 7, and the plain usageOn7 stays,
        // so the result holds usageOn7 twice.
        assertArrayEquals(new long[] { usageOn7, usageOn7 }, derived.expandDerivedAttributes(new long[] { twiceOn7,
                usageOn7 }));

        // The referenced keys come out in the order the formula names them, the metric first and
        // then the attribute.
        assertEquals(Arrays.asList(MetricKey.parseMetricKey("cpu|usage"), MetricKey.parseMetricKey("cpu|model")),
                derived.calculateReferencedAttributeKeys(derived.parseExpression(
                        "this.metric['cpu|usage'] + this.attribute['cpu|model']")));
        try {
            // The unclosed parenthesis makes parsing throw a CMException.
            derived.parseExpression("max(this.metric['cpu|usage']");
            fail("broken formula parsed");
        } catch (CMException expected) {
        }

        // formulas registered on and removed from the kinds by the describe service's statements
        ResourceKindKey host = new ResourceKindKey(key, "HostKind");
        MetricKey busy = MetricKey.parseMetricKey("sm|busy");
        MetricKey idle = MetricKey.parseMetricKey("sm|idle");
        Map<MetricKey, String> formulas = new HashMap<MetricKey, String>();
        formulas.put(busy, "this.metric['cpu|usage'] * 2");
        formulas.put(idle, "100 - this.metric['cpu|usage']");
        // registerFormulas returns, per resource kind, the metric keys it stored; here both busy
        // and idle are stored under namespace "sm".
        assertEquals(formulas.keySet(), describes.registerFormulas("sm", Collections.singletonMap(host, formulas))
                .get(host));
        assertEquals(Collections.singleton(busy), describes.unregisterFormulas("sm",
                Collections.singletonMap(host, Collections.singleton(busy))).get(host));
        // After busy is removed, only idle is left in namespace "sm", with its formula unchanged.
        Map<MetricKey, ComputedMetric> left = describes.fetch(key).getResourceKindWithKey("HostKind")
                .getComputedMetrics().getNamespaceMetrics("sm");
        assertEquals("100 - this.metric['cpu|usage']", left.get(idle).getExpression());
        assertEquals(Collections.singleton(idle), left.keySet());
        // a kind the adapter does not have changes nothing; a broken formula is refused
        assertTrue(describes.registerFormulas("sm", Collections.singletonMap(new ResourceKindKey(key, "NoKind"),
                Collections.singletonMap(busy, "1"))).isEmpty());
        try {
            describes.registerFormulas("sm", Collections.singletonMap(host, Collections.singletonMap(busy, "1 *")));
            fail("broken formula registered");
        } catch (IllegalArgumentException expected) {
        }
    }
}
