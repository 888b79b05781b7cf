/*
 * Tests DescribeConversionUtil in both directions, using the describe builder and key helper of
 * AdapterKindDescribeDataServiceSqlImplTest. One direction turns an AdapterDescribe into an
 * AdapterKind while filling a ContentDescribeData with the adapter key and symptom definitions.
 * The other stores a describe through that test's process helper, loads its symptom definitions
 * and renders them as XML elements. The last test checks how condition operators and value types
 * are turned into stored conditions or refused.
 */
package com.vmware.statsplatform.persistence.metadata;

import static com.vmware.statsplatform.persistence.impl.AdapterKindDescribeDataServiceSqlImplTest.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomConditionDescribe;
import com.integrien.alive.common.adapter3.describe.SymptomDefinitionDescribe;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.impl.AdapterKindDescribeDataServiceSqlImplTest;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * DescribeConversionUtil both ways: a describe becomes the stored adapter kind and content data,
 * and stored symptom definitions become describe XML again.
 */
public class DescribeConversionUtilTest {

    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    @Test
    public void describeBecomesAdapterKindAndContentData() {
        // Each test takes a fresh adapter key, so stored data from other tests or runs does not
        // mix in.
        String key = AdapterKindDescribeDataServiceSqlImplTest.newKey();
        ContentDescribeData content = new ContentDescribeData();
        // content is filled as a side effect, while the returned AdapterKind carries the resource
        // and credential kinds.
        AdapterKind ak = DescribeConversionUtil.convertAdapterDescribe(describe(key, 1, 4), content);
        assertEquals(key, content.getAkKey());
        ResourceKind host = ak.getResourceKindWithKey("HostKind");
        assertEquals(CommonConstants.ResourceKindType.GENERAL, host.getType());
        // HostKind's first resource group holds the attributes. The first is FLOAT and the second
        // STRING, in the order the describe builder lists them.
        List<ResourceKindAttribute> cpu = host.getResourceGroups().get(0).getChildAttributes();
        assertEquals(CommonConstants.DataType.FLOAT, cpu.get(0).getDataType());
        assertEquals(CommonConstants.DataType.STRING, cpu.get(1).getDataType());
        // A credential field without a type is a string.
        assertEquals(CommonConstants.DataType.STRING, ak.getCredentialKinds().get(0).getCredentialFields().get(1).getType());

        SymptomDefinitionData sd = content.getSymptomDefinitionData().iterator().next();
        // The id is "SymptomDefinition-", the adapter key, "-" and the describe's CpuBusy key. For
        // a key K this gives "SymptomDefinition-K-CpuBusy".
        assertEquals("SymptomDefinition-" + key + "-CpuBusy", sd.getId());
        assertEquals(key, sd.getAdapterSource());
        // The first state's condition is an HTCondition with operator 1, value 90 and key
        // cpu|usage. The XML test below writes the same stored operator back out as ">".
        HTCondition condition = (HTCondition) sd.getSymptomStates().iterator().next().getCondition();
        assertEquals(1, condition.getOperator());
        assertEquals(Double.valueOf(90), condition.getValue());
        assertEquals("cpu|usage", condition.getKey().toString());
    }

    @Test
    public void storedSymptomDefinitionsGoBackToDescribeXml() throws Exception {
        String key = AdapterKindDescribeDataServiceSqlImplTest.newKey();
        // The describe has to be stored before its symptom definitions can be loaded by adapter
        // key.
        AdapterKindDescribeDataServiceSqlImplTest.process(describe(key, 1, 4), false);
        ISymptomDefinitionDataService symptoms = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_DEFINITION,
                ISymptomDefinitionDataService.class);
        List<SymptomDefinitionData> defs = new ArrayList<>(symptoms.getSymptomDefinitionsForAdapter(key));
        Element xml = DescribeConversionUtil.makeSymptomDefinitionXMLElement(defs);
        // The first SymptomDefinition element under the returned element is the one checked.
        Element sd = (Element) xml.getElementsByTagName("SymptomDefinition").item(0);
        // The name comes from the describe's localized names through the name key.
        assertEquals("CPU too busy", sd.getAttribute("name"));
        assertEquals("HostKind", sd.getAttribute("resourceKind"));
        assertEquals("CRITICAL", ((Element) sd.getElementsByTagName("State").item(0)).getAttribute("severity"));
        Element condition = (Element) sd.getElementsByTagName("Condition").item(0);
        assertEquals(">", condition.getAttribute("operator"));
        assertEquals("cpu|usage", condition.getAttribute("key"));
        // The value attribute is parsed as a double and compared with zero tolerance.
        assertEquals(90, Double.parseDouble(condition.getAttribute("value")), 0);
        // Removes the stored adapter kind once the checks pass.
        SpringService.getBean(SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class)
                .processDescribeRemoval(key);
    }

    /**
     * Builds a fresh describe and overwrites the operator and value type of the condition in the
     * first state of its first symptom definition.
     */
    private static SymptomDefinitionDescribe symptom(String key, String operator, String valueType) {
        AdapterDescribe ad = describe(key, 1, 4);
        SymptomDefinitionDescribe sd = ad.getSymptomDefinitions().get(0);
        SymptomConditionDescribe condition = sd.getStates().get(0).getCondition();
        condition.setOperator(operator);
        condition.setValueType(valueType);
        return sd;
    }

    @Test
    public void conditionsWithoutOperatorOrWithUnknownValueTypeAreRefused() {
        String key = AdapterKindDescribeDataServiceSqlImplTest.newKey();
        // "=" depends on the value type: 7 for strings.
        SymptomDefinitionData equalsString = DescribeConversionUtil.convertSymptomDefinitionDescribes(key, null,
                Collections.singletonList(symptom(key, "=", "string"))).get(0);
        assertEquals(7, equalsString.getSymptomStates().iterator().next().getCondition().getOperator());
        // A missing operator and the unknown value type "bogus" must each throw a
        // RuntimeException. Its message must contain "condition" when the operator is null and
        // "valuetype" otherwise.
        for (String[] bad : new String[][] { { null, "numeric" }, { ">", "bogus" } }) {
            try {
                DescribeConversionUtil.convertSymptomDefinitionDescribes(key, null,
                        Collections.singletonList(symptom(key, bad[0], bad[1])));
                fail("condition accepted: " + bad[0] + " " + bad[1]);
            } catch (RuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(bad[0] == null ? "condition" : "valuetype"));
            }
        }
    }
}
