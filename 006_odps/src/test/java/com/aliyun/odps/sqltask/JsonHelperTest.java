/*
 * A holder with a string and a protobuf partition spec goes through JsonHelper and back. The test
 * checks that the JSON shows the message's fields by name and that the message returns equal.
 */
package com.aliyun.odps.sqltask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.ExpressionProtos;
import alsario.odps.PartitionSpecProtos;

import org.junit.Test;

/** Plan messages inside the SQL task's JSON (results, plans of DDL) go out and come back whole. */
public class JsonHelperTest {

  static class Holder {
    String name;
    PartitionSpecProtos.PartitionSpec spec;
  }

  @Test
  public void planMessagesRoundTripThroughTheTaskJson() {
    Holder h = new Holder();
    h.name = "t";
    h.spec = PartitionSpecProtos.PartitionSpec.newBuilder()
        .addItems(PartitionSpecProtos.PartitionSpec.Items.newBuilder().setKey("ds")
            .setValue(ExpressionProtos.Constant.newBuilder().setString("20200101")))
        .addProperties(PartitionSpecProtos.PartitionSpec.Properties.newBuilder()
            .setKey("is_exstore").setValue("false"))
        .build();

    String json = JsonHelper.create().toJson(h);
    // The item's key shows up as a named field with a space after the colon, so this match depends
    // on how the helper lays out its output.
    assertTrue(json, json.contains("\"key\": \"ds\""));
    Holder back = JsonHelper.create().fromJson(json, Holder.class);
    assertEquals("t", back.name);
    // Protobuf messages compare by their field values, so equality means each item and property
    // came back.
    assertEquals(h.spec, back.spec);
  }
}
