/*
 * Lays out a metadata folder on disk, with one directory per table holding its schema.ddl and
 * partition subdirectories named key=value. It opens the folder through OdpsFactory with the
 * odpsql-fs provider and checks table names, column types, partitions, and a copy of one table
 * into a new project.
 */
package com.aliyun.odps.compiler.meta;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.util.TypeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FileSystemOdpsProviderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates missing parent folders first, since every path here sits several directories deep.
   */
  static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void servesTheTablesOfAMetadataFolder() throws Exception {
    File root = tmp.getRoot();
    File sales = new File(root, "demo/tables/sales");
    write(new File(sales, "schema.ddl"), "CREATE TABLE demo.sales (`id` BIGINT, `amount` DECIMAL(10,2),"
        + " `tags` MAP<STRING,ARRAY<BIGINT>>) COMMENT 'daily sales'"
        + " PARTITIONED BY (`ds` STRING, `region` STRING);\n");
    // A partition folder holding one data file of 7 bytes, "1,2.50" plus a newline; that byte
    // count is the size reported below.
    write(new File(sales, "ds=20240101/region=eu/data.csv"), "1,2.50\n");
    // A second partition with no files, so sales has two partitions but only one matches
    // ds=20240101.
    new File(sales, "ds=20240102/region=us").mkdirs();
    // dim has no PARTITIONED BY clause, so it reads as unpartitioned.
    write(new File(root, "demo/tables/dim/schema.ddl"), "CREATE TABLE demo.dim (`k` STRING);\n");

    Properties props = new Properties();
    props.setProperty("odps_meta_provider", "odpsql-fs");
    props.setProperty("local_root", root.getPath());
    props.setProperty("project_name", "demo");
    Odps odps = OdpsFactory.create(props);
    assertEquals("demo", odps.getDefaultProject());

    Project demo = odps.getProjects().get(odps.getDefaultProject());
    List<String> names = new ArrayList<>();
    demo.getTables().forEach(t -> names.add(t.getName()));
    // Table names come back sorted, dim before sales, and an unknown name gives null.
    assertEquals("[dim, sales]", names.toString());
    assertNull(demo.getTables().get("missing"));

    Table t = demo.getTables().get("sales");
    assertEquals("daily sales", t.getComment());
    assertEquals(TypeUtil.fromString("DECIMAL(10,2)"),
                 t.getSchema().getColumns().get(1).getType());
    // The nested type prints without spaces, in the same form the DDL used.
    assertEquals("MAP<STRING,ARRAY<BIGINT>>", t.getSchema().getColumns().get(2).getType().toString());
    assertEquals(PrimitiveTypes.STRING, t.getSchema().getPartitionColumns().get(0).getType());
    assertTrue(t.isPartitioned());
    assertFalse(demo.getTables().get("dim").isPartitioned());

    List<String> parts = new ArrayList<>();
    t.getPartitions(new PartitionSpec("ds='20240101'"))
        .forEach(p -> parts.add(p.getPartSpecStr() + ":" + p.getSize()));
    // Filtering on ds alone matches the eu partition; 7 is the byte length of its data file.
    assertEquals("[ds=20240101/region=eu:7]", parts.toString());
    assertEquals(2, ((List<?>) t.getPartitions()).size());
    // A spec for a partition with no folder gives null rather than an empty partition.
    assertNull(t.getPartition(new PartitionSpec("ds='20240103',region='eu'")));

    // a table written into another project reads back the same
    odps.getProjects().create("copy").getTables().create(t);
    // The copy is read back through a fresh project lookup; the nested MAP type and both
    // partitions must survive.
    Table copy = odps.getProjects().get("copy").getTables().get("sales");
    assertEquals(t.getSchema().getColumns().get(2).getType(), copy.getSchema().getColumns().get(2).getType());
    assertEquals(2, ((List<?>) copy.getPartitions()).size());
  }
}
