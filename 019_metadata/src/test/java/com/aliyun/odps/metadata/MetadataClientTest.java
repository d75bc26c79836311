/*
 * Starts a MetastoreStandIn server from the demo.json dump, points one MetadataClient at its
 * metastore and catalog ports, and shares both across every test. The tests check three things:
 * table and partition stats merged from the two services, the NoSuchObjectException code for
 * missing objects, and the ExtendedStats JSON round trip. They also check that malformed stats
 * JSON is rejected.
 */
package com.aliyun.odps.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.aliyun.odps.metadata.client.MetadataClient;
import com.aliyun.odps.metadata.common.DDLException;
import com.aliyun.odps.metadata.common.ExtendedStatsUtil;
import com.aliyun.odps.metadata.common.MetadataConfig;
import com.google.gson.JsonSyntaxException;

import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import metastore.standin.MetastoreStandIn;
import org.apache.hadoop.hive.metastore.api.ColumnStatsKey;
import org.apache.hadoop.hive.metastore.api.ColumnStatsRecord;
import org.apache.hadoop.hive.metastore.api.ColumnStatsValue;
import org.apache.hadoop.hive.metastore.api.ExtendedStats;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.ResponseCode;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetadataClientTest {
  /**
   * Created once in start and stopped once in stop, so every test reads the same dump.
   */
  private static MetastoreStandIn server;
  private static MetadataClient client;

  @BeforeClass
  public static void start() throws Exception {
    // The server's contents are whatever demo.json holds; each expected number below comes from
    // that resource.
    server = new MetastoreStandIn(MetastoreStandIn.readDump(new InputStreamReader(
        MetadataClientTest.class.getResourceAsStream("/metastore/demo.json"), StandardCharsets.UTF_8)));
    // Both ports are passed as 0 and the ports in use are read back afterwards, so the properties
    // can only be filled in after start.
    server.start(0, 0);
    Properties props = new Properties();
    props.setProperty("metastore.host", "127.0.0.1");
    props.setProperty("metastore.port", String.valueOf(server.getMetastorePort()));
    props.setProperty("catalog.host", "127.0.0.1");
    props.setProperty("catalog.port", String.valueOf(server.getCatalogPort()));
    // Built once from these four properties and reused by every test.
    client = MetadataClient.getClient(new MetadataConfig(props));
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  @Test
  public void tableAndPartitionStatsComeFromMetastoreAndCatalog() throws Exception {
    // Asks with an upper-case name and expects the lower-case name back, so the lookup must not
    // depend on case.
    Table users = client.getTableStats("demo", "USERS");
    assertEquals("users", users.getTableName());
    assertEquals("120", users.getParameters().get("size"));
    assertEquals("1", users.getParameters().get("file_num"));

    // The catalog's counts over the partitions overwrite the table's own parameters.
    Table orders = client.getTableStats("demo", "orders", Collections.emptyMap());
    assertEquals("224", orders.getParameters().get("size"));
    assertEquals("7", orders.getParameters().get("record_num"));

    // The spec "ds=20240102" comes back as the single value "20240102", with that partition's own
    // record count of 5.
    Partition p = client.getPartitionStats("demo", "orders", "ds=20240102");
    assertEquals(Arrays.asList("20240102"), p.getValues());
    assertEquals("5", p.getParameters().get("record_num"));
  }

  @Test
  public void unknownTableOrPartitionIsADdlException() throws Exception {
    // null selects the table case, so a missing table and a missing partition run through the same
    // assertion.
    for (String part : new String[]{null, "ds=19990101"}) {
      try {
        if (part == null) {
          client.getTableStats("demo", "nope");
        } else {
          client.getPartitionStats("demo", "orders", part);
        }
        // Reached only when the lookup returned instead of throwing.
        fail();
      } catch (DDLException e) {
        // Both kinds of miss must carry the NoSuchObjectException code, not just any DDLException.
        assertEquals(ResponseCode.NoSuchObjectException.getValue(), e.getErrorCode());
      }
    }
  }

  @Test
  public void extendedStatsGoToJsonAndBack() {
    ExtendedStats stats = new ExtendedStats();
    stats.setDbName("demo");
    stats.setTableName("orders");
    // Holds a zero byte and 0xff (-1 as a signed byte), so the text form must carry raw binary,
    // not characters.
    byte[] blob = {0, 1, 2, (byte) 0xff};
    stats.setTblColumnStatsValue(Collections.singletonList(
        new ColumnStatsValue(new ColumnStatsKey("amount", ExtendedStatsUtil.GenColumnId()), ByteBuffer.wrap(blob))));
    stats.setPtColumnStats(Collections.singletonList(new ColumnStatsRecord("ds=20240101",
        Collections.singletonList(new ColumnStatsValue(new ColumnStatsKey("amount", "c4"), ByteBuffer.wrap(blob))))));

    String json = ExtendedStatsUtil.toJsonString(stats);
    ExtendedStats back = ExtendedStatsUtil.fromJsonString(json);

    assertEquals("orders", back.getTableName());
    assertArrayEquals(blob, back.getTblColumnStatsValue().get(0).getValue());
    assertArrayEquals(blob, back.getPtColumnStats().get(0).getValues().get(0).getValue());
    // The id from GenColumnId is 32 characters long and must survive the round trip unchanged.
    assertEquals(32, back.getTblColumnStatsValue().get(0).getKey().getColId().length());
    // The caller's buffers stay raw.
    assertArrayEquals(blob, stats.getTblColumnStatsValue().get(0).getValue());
    // fromJsonString builds a new object rather than handing back its input.
    assertNotSame(stats, back);
  }

  @Test
  public void malformedStatsJsonIsRejected() {
    // Empty input yields null instead of an exception.
    assertNull(ExtendedStatsUtil.fromJsonString(""));
    // The first input is valid JSON with an invalid Base64 value; the second is truncated JSON.
    for (String bad : new String[]{"{\"tblColumnStatsValue\": [{\"value\": \"***\"}]}", "{\"dbName\": [1,"}) {
      try {
        ExtendedStatsUtil.fromJsonString(bad);
        // The failure message names the input that was wrongly accepted.
        fail(bad);
      } catch (IllegalArgumentException | JsonSyntaxException e) {
        // bad Base64 or bad JSON
      }
    }
  }
}
