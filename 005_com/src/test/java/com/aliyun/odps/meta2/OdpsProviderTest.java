/*
 * Checks that OdpsProvider serves the same demo metadata in offline, server and local modes. One
 * in-process metastore server built from the demo dump resource runs for the whole class;
 * server-mode properties point the client at its metastore and catalog ports, while offline
 * properties only name a dump file. checkDemo holds the shared assertions on projects, tables,
 * columns, partitions and statistics, and most tests close their OdpsWrapper when done.
 */
package com.aliyun.odps.meta2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.util.LocalUtil;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import metastore.standin.MetastoreStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OdpsProviderTest {
  private static MetastoreStandIn server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new MetastoreStandIn(MetastoreStandIn.readDump(new InputStreamReader(
        OdpsProviderTest.class.getResourceAsStream("/metastore/demo.json"), StandardCharsets.UTF_8)));
    // Both ports are passed as 0 and read back later through getMetastorePort and getCatalogPort,
    // so no fixed port is written into the tests.
    server.start(0, 0);
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  private static Properties serverProps(String mode) {
    // Server settings start from the offline ones, so the preload file setting is present in
    // server and local runs as well.
    Properties props = offlineProps("meta/offline/demo.json");
    props.setProperty("meta.mode", mode);
    props.setProperty("meta.default.project", "demo");
    props.setProperty("metaservice.scratchdir", "target/scratch");
    props.setProperty("task.resource.helper.handler", "0");
    props.setProperty("metaservice.metastore.host", "127.0.0.1");
    props.setProperty("metaservice.metastore.port", String.valueOf(server.getMetastorePort()));
    props.setProperty("metaservice.catalog.host", "127.0.0.1");
    props.setProperty("metaservice.catalog.port", String.valueOf(server.getCatalogPort()));
    props.setProperty("metaservice.running.cluster", "local");
    props.setProperty("metaservice.nuwa.addr", "");
    props.setProperty("metaservice.auto.address.enable", "false");
    props.setProperty("com.aliyun.odps.metastore.header.trace.instanceid", "i1");
    props.setProperty("com.aliyun.odps.user.name", "alice");
    return props;
  }

  private static Properties offlineProps(String dump) {
    Properties props = new Properties();
    props.setProperty("meta.metastore.preload.file", dump);
    props.setProperty("metaservice.running.cluster", "local");
    return props;
  }

  /** Projects, tables, columns, partitions and statistics of the demo project. */
  private static void checkDemo(OdpsWrapper odps) {
    Project demo = odps.getProjects().get("demo");
    Table users = demo.getTables().get("users");
    assertEquals("users", users.getName());
    // Compared upper-cased, so either case of the type's text passes.
    assertEquals("BIGINT", users.getSchema().getColumns().get(0).getType().toString().toUpperCase());
    assertEquals("name", users.getSchema().getColumns().get(1).getName());
    assertEquals(Long.valueOf(3), users.getMetaData().getRecordNumber());
    ColumnMetaData id = users.getMetaData().getColumnMetaData("id");
    assertEquals(3.0, id.getDistinctNum(), 0);
    // Compared as a Number's long value, so it passes whether the statistic arrives as a Long or a
    // Double.
    assertEquals(3L, ((Number) id.getMaxValue()).longValue());

    Table orders = demo.getTables().get("orders");
    assertTrue(orders.isPartitioned());
    List<String> parts = Lists.newArrayList();
    for (Partition p : orders.getPartitions()) {
      parts.add(p.getPartSpecStr());
    }
    // Partition order is not fixed across modes, so names are sorted before comparing.
    parts.sort(null);
    assertEquals(Lists.newArrayList("ds=20240101", "ds=20240102"), parts);
    Partition p1 = orders.getPartition(PartitionUtils.getPartitionSpec("ds=20240101"));
    assertEquals(Long.valueOf(2), p1.getMetaData().getRecordNumber());
    assertEquals(2.0, p1.getMetaData().getColumnMetaData("amount").getDistinctNum(), 0);

    // An unknown table must come back as null rather than throw.
    assertNull(demo.getTables().get("nope"));
  }

  @Test
  public void offlineModeServesTheShippedDump() {
    OdpsWrapper odps = OdpsProvider.provide(offlineProps("meta/offline/demo.json"));
    checkDemo(odps);
    odps.close();
  }

  @Test
  public void offlinePartitionsByNamesSkipOnlyTheMissingOnes() {
    OdpsWrapper odps = OdpsProvider.provide(offlineProps("meta/offline/demo.json"));
    Table orders = odps.getProjects().get("demo").getTables().get("orders");
    List<String> parts = Lists.newArrayList();
    // Only the second spec exists; a dump table is in the full load mode, so the missing one is
    // skipped instead of sending the request to a loader.
    for (Partition p : orders.getPartitionsByNames(Lists.newArrayList("ds=20240103", "ds=20240102"))) {
      parts.add(p.getPartSpecStr());
    }
    assertEquals(Lists.newArrayList("ds=20240102"), parts);
    odps.close();
  }

  @Test
  public void serverModeAsksTheMetastoreOverThrift() {
    OdpsWrapper odps = OdpsProvider.provide(serverProps("SERVER"));
    checkDemo(odps);
    // The user name property must reach the server's request context.
    assertEquals("alice", server.getContext().get("com.aliyun.odps.user.name"));
    assertEquals("true", odps.getProjects().get("demo").getParameters().get("odps.sql.type.system.odps2"));
    try {
      // The unknown project is expected to fail once its parameters are read, with a MetaException
      // that names it.
      odps.getProjects().get("nope").getParameters().get("odps.sql.type.system.odps2");
      fail("unknown project");
    } catch (MetaException e) {
      assertTrue(e.getMessage().contains("nope"));
    }
    try {
      // Statistics for the name column in the server data are malformed, and the error must name
      // the column.
      odps.getProjects().get("demo").getTables().get("users").getMetaData().getColumnMetaData("name");
      fail("malformed statistics");
    } catch (MetaException e) {
      assertTrue(e.getMessage().contains("name"));
    }
    odps.close();
  }

  @Test
  public void serverModeCreationTimeIsReadInSeconds() {
    OdpsWrapper odps = OdpsProvider.provide(serverProps("SERVER"));
    Table users = odps.getProjects().get("demo").getTables().get("users");
    // The Date must come out as exactly this millisecond value.
    assertEquals(1704067200000L, users.getCreationTime().getTime());
    odps.close();
  }

  @Test
  public void serverModePartitionSizeIsCountedByTheCatalog() {
    OdpsWrapper odps = OdpsProvider.provide(serverProps("SERVER"));
    Table orders = odps.getProjects().get("demo").getTables().get("orders");
    // countSize goes through the counted-size load, which must give 64 for this partition.
    assertEquals(64L, orders.getPartition(PartitionUtils.getPartitionSpec("ds=20240101")).countSize());
    odps.close();
  }

  @Test
  public void serverModeDumpReadsBackOffline() throws Exception {
    OdpsWrapper odps = OdpsProvider.provide(serverProps("SERVER"));
    checkDemo(odps);
    File dump = File.createTempFile("dump", ".json");
    dump.deleteOnExit();
    try (java.io.OutputStream out = Files.newOutputStream(dump.toPath())) {
      odps.write(out);
    }
    odps.close();
    // The dump text must not contain "GUICE", since serialize writes generated subclasses as their
    // model class.
    assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).indexOf("GUICE") < 0);
    // Reading the written dump back offline must pass the same checks as the server it came from.
    OdpsWrapper offline = OdpsProvider.provide(offlineProps(dump.getPath()));
    checkDemo(offline);
    offline.close();
  }

  @Test
  public void localModeReadsClusterDescriptionsFromLocalFiles() {
    // Set before provide so LocalUtil finds the cluster description files; the property stays set
    // for the rest of the JVM.
    System.setProperty(LocalUtil.LOCAL_DIR, "src/main/resources/meta/local");
    // The lower-case mode name "local" is accepted.
    OdpsWrapper odps = OdpsProvider.provide(serverProps("local"));
    checkDemo(odps);
    Cluster cluster = odps.getProjects().get("demo").getTables().get("clicks").getCluster();
    assertEquals(Cluster.ClusterType.HASH, cluster.getClusterType());
    assertEquals(2, cluster.getBuckets().size());
    assertEquals(0, cluster.getClusterKeys().get(0).getColumnIndex());
    odps.close();
    try {
      // LOCAL mode with no server settings at all must fail and mention the metastore host.
      OdpsProvider.provide(new Properties() {{ setProperty("meta.mode", "LOCAL"); }});
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("metastore host"));
    }
  }

  @Test
  public void missingOrMalformedDumpRaisesMetaException() throws Exception {
    File bad = File.createTempFile("dump", ".json");
    bad.deleteOnExit();
    Files.write(bad.toPath(), "{\"projects\": [1, 2".getBytes(StandardCharsets.UTF_8));
    // A missing file and a file cut off inside an array must both fail, possibly only on first
    // access, which is why the lookups sit inside the try.
    for (String file : new String[]{"no/such/dump.json", bad.getPath()}) {
      try {
        OdpsProvider.provide(offlineProps(file)).getProjects().get("demo").getTables().get("users");
        fail(file);
      } catch (RuntimeException e) {
        Throwable t = e;
        // The MetaException may arrive wrapped, so the cause chain is walked until one is found or
        // the chain ends.
        while (!(t instanceof MetaException) && t.getCause() != null) {
          t = t.getCause();
        }
        assertTrue(t instanceof MetaException);
      }
    }
  }

  @Test
  public void unknownModeIsRejected() {
    Properties props = new Properties();
    props.setProperty("meta.mode", "mars");
    try {
      OdpsProvider.provide(props);
      fail();
    } catch (UnsupportedOperationException e) {
      // The properties gave "mars", and the message must carry it upper-cased.
      assertTrue(e.getMessage().contains("MARS"));
    }
  }
}
