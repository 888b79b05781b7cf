/*
 * Converts Violation objects to and from a two-key JSON envelope so the concrete class survives a
 * round trip. CLASSNAME holds the runtime class's canonical name and INSTANCE holds that object's
 * fields. Serialization picks a Gson by class, using the shared instances in
 * AlarmBlobDataTypesSupport for MultipleViolation and ComparisonSymptomViolation. Deserialization
 * loads the class by name, chooses the Gson the same way, then parses INSTANCE.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.vmware.vcops.common.violation.ComparisonSymptomViolation;
import com.vmware.vcops.common.violation.MultipleViolation;
import com.vmware.vcops.common.violation.Violation;

import java.lang.reflect.Type;

public class ViolationAdapter
    implements JsonSerializer<Violation>, JsonDeserializer<Violation> {

  @Override
  public JsonElement serialize(final Violation violation, final Type typeOfSrc,
                               final JsonSerializationContext context) {
    final JsonObject result = new JsonObject();
    final String className = violation.getClass().getCanonicalName();
    result.add("CLASSNAME", context.serialize(className, String.class));
    Gson gson = AlarmBlobDataTypesSupport.gsonDefault;
    if(className.equals(MultipleViolation.class.getCanonicalName())) {
      gson = AlarmBlobDataTypesSupport.gsonForMultipleViolation;        
    }
    else if(className.equals(ComparisonSymptomViolation.class.getCanonicalName())) {
      gson = AlarmBlobDataTypesSupport.gsonForComparisonViolation;        
    }
    else {
       // Other violation classes get a freshly built Gson that writes NaN and infinite doubles
       // instead of throwing; on read the same classes go through the shared default Gson.
       gson= new GsonBuilder().serializeSpecialFloatingPointValues().create();
    }
    // Serializing by runtime class rather than the declared Violation type keeps the subclass's
    // own fields in INSTANCE.
    JsonElement elem = gson.toJsonTree(violation, violation.getClass());
    result.add("INSTANCE", elem);
    return result;
  }

  @Override
  public Violation deserialize(final JsonElement json, final Type typeOfT,
                               final JsonDeserializationContext context)
      throws JsonParseException {
    final JsonObject result = json.getAsJsonObject();
    Violation retVal = null;
    final JsonElement elem = result.get("CLASSNAME");
    final String className = elem.getAsString();
    final JsonElement instance = result.get("INSTANCE");
    try {
      // A name that cannot be loaded is rethrown below as a JsonParseException, so callers see one
      // exception type for bad input.
      final Class violationClass = Class.forName(className);
      Gson gson = AlarmBlobDataTypesSupport.gsonDefault;
      if(violationClass.equals(MultipleViolation.class)) {
        gson = AlarmBlobDataTypesSupport.gsonForMultipleViolation;        
      }
      if(violationClass.equals(ComparisonSymptomViolation.class)) {
        gson = AlarmBlobDataTypesSupport.gsonForComparisonViolation;        
      }
      retVal = (Violation) gson.fromJson(instance, violationClass);
      return retVal;
    } catch (final ClassNotFoundException ex) {
      throw new JsonParseException(ex);
    }
  }
}
