/*
 * Jackson 1 deserializer that reads a JSON array of strings into an ArrayList;
 * ContributingAlarmData applies it to symptomDefIds.
 */
package com.vmware.statsplatform.persistence.alert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class DenseStringListJsonDeserializer extends
        JsonDeserializer<List<String>> {

    public DenseStringListJsonDeserializer() {
    }

    @Override
    public List<String> deserialize(JsonParser jsonParser,
            DeserializationContext context) throws IOException,
            JsonProcessingException {
        // Jackson binds the whole array as String[], and each element is then copied in order into
        // a list sized to the array's length.
        String[] strArr = jsonParser.readValueAs(String[].class);
        ArrayList<String> result = new ArrayList<String>(strArr.length);

        for (String s : strArr) {
            result.add(s);
        }

        return result;
    }

}
