/*
 * Serializing prints the message with protobuf's JsonFormat and reparses that text into a Gson
 * tree. Deserializing builds an empty builder of the requested message class by reflection and
 * merges the JSON text into it. Failures from either direction come back as JsonParseException.
 */
package com.aliyun.odps.compiler.lot;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.lang.reflect.Type;

/**
 * Gson form of the plan's protobuf messages: their proto3 JSON mapping (field names in lower
 * camel case), read back into the message type Gson asks for.
 */
public class ProtoTypeAdapter implements JsonSerializer<Message>, JsonDeserializer<Message> {

  @Override
  public JsonElement serialize(Message src, Type typeOfSrc, JsonSerializationContext context) {
    try {
      // The default printer leaves out fields that hold their default values, so those fields are
      // absent from the Gson tree.
      return JsonParser.parseString(JsonFormat.printer().print(src));
    } catch (InvalidProtocolBufferException e) {
      throw new JsonParseException(e);
    }
  }

  @Override
  public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    try {
      // typeOfT must be a concrete generated message Class, because its static newBuilder is
      // invoked with a null receiver; any other Type fails the cast with a ClassCastException,
      // which is not caught here.
      Message.Builder builder =
          (Message.Builder) ((Class<?>) typeOfT).getMethod("newBuilder").invoke(null);
      // Fields the message type does not define are skipped instead of failing the parse.
      JsonFormat.parser().ignoringUnknownFields().merge(json.toString(), builder);
      return builder.build();
    } catch (ReflectiveOperationException | InvalidProtocolBufferException e) {
      throw new JsonParseException(e);
    }
  }
}
