/*
 * Turns alarm data (fault info, notification info, violations and symptom id lists) into JSON
 * strings for clob columns, and back again, using Gson. The instance converter handles every
 * Violation subtype through one hierarchy adapter, so a value read as Violation comes back as its
 * concrete subclass. MetricKey and String use custom deserializers in both the instance converter
 * and gsonDefault. The static Gson instances cover multiple-violation lists and comparison
 * violations and also write NaN and infinite doubles. main does round-trip checks of each
 * violation shape and prints the results.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.vcops.common.violation.ComparisonSymptomViolation;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.common.violation.MultipleViolation;
import com.vmware.vcops.common.violation.NumericViolation;
import com.vmware.vcops.common.violation.StringViolation;
import com.vmware.vcops.common.violation.Violation;
import com.vmware.vcops.platform.common.alarm.FaultAlarmDevice;
import com.vmware.vcops.platform.common.alarm.FaultAlarmInfo;
import com.vmware.vcops.platform.common.alarm.NotificationAlarmInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * AlarmBlobDataTypesSupport provides data type conversion support for alarm
 * data blob store in clob columns. Right now, GSON is being used.
 * 
 */
public class AlarmBlobDataTypesSupport {
    /**
     * A type hierarchy adapter also applies to every subclass of Violation. A plain type adapter
     * matches only the exact MetricKey or String type. Without
     * serializeSpecialFloatingPointValues, Gson refuses to write NaN or infinite doubles from this
     * instance.
     */
    Gson gson = (new GsonBuilder())
            .registerTypeHierarchyAdapter(Violation.class,
                    new ViolationAdapter())
            .registerTypeAdapter(MetricKey.class, new MetricKeyDeserializer())
            .registerTypeAdapter(String.class, new StringCacheDeserializer())
            .create();

    public static final String CLASS_NAME = "CLASSNAME";
    public static final String INSTANCE = "INSTANCE";
    /**
     * The TypeToken captures the full generic type, so the adapter applies only where a value is
     * declared as List<MetricViolation>.
     */
    public static final Gson gsonForMultipleViolation = (new GsonBuilder())
            .registerTypeAdapter(
                    new TypeToken<List<MetricViolation>>() {
                    }.getType(), new MetricViolationListAdapter())
            .serializeSpecialFloatingPointValues().create();
    /**
     * TypeToken<MetricViolation> gives the same type as MetricViolation.class, and
     * registerTypeAdapter matches that exact declared type only.
     */
    public static final Gson gsonForComparisonViolation = (new GsonBuilder())
            .registerTypeAdapter(new TypeToken<MetricViolation>() {
            }.getType(), new ComparisonViolationListAdapter())
            .serializeSpecialFloatingPointValues().create();
    /**
     * Same MetricKey and String handling as the instance converter, but with no Violation adapter
     * and with special floating point values allowed.
     */
    public static final Gson gsonDefault = (new GsonBuilder())
            .registerTypeAdapter(MetricKey.class, new MetricKeyDeserializer())
            .registerTypeAdapter(String.class, new StringCacheDeserializer())
            .serializeSpecialFloatingPointValues().create();

    public String toClob(AlarmDataFaultInfo data) {
        return gson.toJson(data);
    }

    public AlarmDataFaultInfo fromClobToAlarmDataFaultInfo(String clob) {
        // Gson returns null for a null or empty clob instead of throwing.
        return gson.fromJson(clob, AlarmDataFaultInfo.class);
    }

    public String toClob(NotificationAlarmInfo info) {
        return gson.toJson(info);
    }

    public NotificationAlarmInfo fromClobToNotificationAlarmInfo(String clob) {
        return gson.fromJson(clob, NotificationAlarmInfo.class);
    }

    /**
     * Overloads are picked by compile-time type, so a NumericViolation variable lands here.
     * Serialization then goes through the hierarchy adapter.
     */
    public String toClob(Violation violation) {
        return gson.toJson(violation);
    }

    public Violation fromClobToViolation(String clob) {
        // Asking for Violation.class lets the hierarchy adapter choose the concrete subclass. main
        // relies on this with its instanceof checks.
        return gson.fromJson(clob, Violation.class);
    }

    public String toClob(List<String> allSymptomDefinitionIds) {
        return gson.toJson(allSymptomDefinitionIds);
    }

    public List<String> fromClobToAllSymptomViolations(String clob) {
        // The raw List.class carries no element type, so Gson builds a general list in which JSON
        // strings come back as String values.
        return gson.fromJson(clob, List.class);
    }

    /**
     * Pairs a fault alarm's info with its devices so both go into one clob. The constructor is
     * package-private. On reading, Gson fills the fields reflectively, and the Set arrives as
     * Gson's default set implementation.
     */
    public static class AlarmDataFaultInfo {
        FaultAlarmInfo faultInfo;
        Set<FaultAlarmDevice> faultDevices;

        AlarmDataFaultInfo(FaultAlarmInfo faultInfo,
                Set<FaultAlarmDevice> faultDevices) {
            this.faultInfo = faultInfo;
            this.faultDevices = faultDevices;
        }
    }

    /**
     * Prints each clob and a confirmation line when the type read back matches the type written: a
     * single NumericViolation, a MultipleViolation of two kinds, and a ComparisonSymptomViolation
     * wrapping a NumericViolation.
     */
    public static void main(String[] argv) {
        // test Violation
        AlarmBlobDataTypesSupport helper = new AlarmBlobDataTypesSupport();
        NumericViolation violation = new NumericViolation();
        violation.setMetricKey(MetricKey.parseMetricKey("cpu:usage"));
        String clob = helper.toClob(violation);
        System.out.println(clob);

        Violation back = helper.fromClobToViolation(clob);

        System.out.println("done");

        if (back instanceof NumericViolation) {
            System.out.println("correct NumericVioation");
        }

        // test MultipleViaolation
        NumericViolation one = new NumericViolation();
        one.setMetricKey(MetricKey.parseMetricKey("cpu:usage"));
        StringViolation two = new StringViolation();
        // The raw cast on the next add puts a StringViolation into this list with no compile-time
        // check. The check at index 1 then confirms the concrete type survives the round trip.
        List<MetricViolation> violations = new ArrayList<MetricViolation>();
        violations.add(one);
        ((List) violations).add(two);

        MultipleViolation multiple = new MultipleViolation(violations);
        clob = helper.toClob(multiple);
        System.out.println(clob);
        back = helper.fromClobToViolation(clob);

        if (back instanceof MultipleViolation) {

            System.out.println("return the correct MultipleViolation");
            MultipleViolation multi = (MultipleViolation) back;
            if (multi.getViolations().get(0) instanceof NumericViolation) {
                System.out.println("correct NumericViolation");
            }

            if (multi.getViolations().get(1) instanceof StringViolation) {
                System.out.println("correct StringViolation");
            }
        }

        // test ComparisonSymptomViolation
        ComparisonSymptomViolation compVio = new ComparisonSymptomViolation(one,
                MetricKey.parseMetricKey("cpu|demand"), 1234);
        // The comparison violation wraps the NumericViolation one. The check after reading
        // confirms the nested violation keeps its concrete type.
        clob = helper.toClob(compVio);
        System.out.println(clob);

        back = helper.fromClobToViolation(clob);

        if (back instanceof ComparisonSymptomViolation) {
            System.out.println("return the correct ComparisonSymptomViolation");
            ComparisonSymptomViolation comp = (ComparisonSymptomViolation) back;

            if (comp.getMetricViolation() instanceof NumericViolation) {
                System.out.println("correct NumericViolation");
            }
        }
    }
}
