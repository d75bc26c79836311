/*
 * Converts a CounterValue to and from a single JSON primitive. Numbers become numeric values, the
 * string "exception" becomes the exception kind, and any other string becomes a string value.
 * serialize writes the same forms back, so a round trip keeps the kind.
 */
package com.aliyun.odps.sqltask.job;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

class CounterValueAdapter implements JsonDeserializer<CounterValue>,
                                     JsonSerializer<CounterValue> {

  @Override
  public CounterValue deserialize(JsonElement jsonElement, Type type,
                                   JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
    if (jsonElement.isJsonNull()) {
      return null;
    }

    if (jsonElement.isJsonPrimitive()) {
      if (jsonElement.getAsJsonPrimitive().isNumber()) {
        return CounterValue.getInstance(jsonElement.getAsJsonPrimitive().getAsNumber());
      } else if (jsonElement.getAsJsonPrimitive().isString()) {
        String string = jsonElement.getAsJsonPrimitive().getAsString();
        // A counter whose real string value is exactly "exception" is read back as the exception
        // kind, not as a string.
        if (Objects.equals(string, "exception")) {
          return CounterValue.getExceptionInstance();
        } else {
          return CounterValue.getInstance(string);
        }
      } else {
        // Booleans are rejected here, and arrays and objects in the branch below, with the
        // element's JSON text as the message.
        throw new JsonParseException(jsonElement.toString());
      }
    } else {
     throw new JsonParseException(jsonElement.toString());
    }
  }

  @Override
  public JsonElement serialize(CounterValue counterValue, Type type,
                               JsonSerializationContext jsonSerializationContext) {
    if (counterValue == null) {
      return JsonNull.INSTANCE;
    }

    if (counterValue.isException()) {
      return new JsonPrimitive("exception");
    }

    if (counterValue.isNumeric()) {
      return new JsonPrimitive(counterValue.getNumericValue());
    }

    if (counterValue.isString()) {
      return new JsonPrimitive(counterValue.getStringValue());
    }

    // Reached only when the value's type matches none of the three kinds.
    return JsonNull.INSTANCE;
  }
}
