/*
 * Writes one DDL file with two CREATE TABLE statements and an ALTER TABLE ADD PARTITION, then
 * points the odpsql-ddl provider at it under project p1. It checks that columns, column comments,
 * partition columns and the added partition all load by name.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.type.PrimitiveTypes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DdlOdpsProviderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadsTablesAndPartitionsOfADdlFileByName() throws Exception {
    File ddl = tmp.newFile("tables.ddl");
    Files.write(ddl.toPath(), ("create table t1 (a bigint, b string comment 'the b')"
        + " partitioned by (ds string);\n"
        + "create table t2 (a bigint, c double);\n"
        + "alter table t1 add partition (ds='20261212');\n").getBytes(StandardCharsets.UTF_8));
    Properties props = new Properties();
    props.setProperty("odps_meta_provider", "odpsql-ddl");
    props.setProperty("ddl_files", ddl.getPath());
    props.setProperty("project_name", "p1");
    // Keeps column comments, which the assertion on b's comment depends on.
    props.setProperty("ignore.schema.comment", "false");

    Odps odps = OdpsFactory.create(props);

    Project project = odps.getProjects().get("p1");
    Table t1 = project.getTables().get("t1");
    List<Column> columns = t1.getSchema().getColumns();
    // Only a and b count here; the partition column ds is listed apart from the data columns.
    assertEquals(2, columns.size());
    assertEquals("b", columns.get(1).getName());
    assertEquals(PrimitiveTypes.STRING, columns.get(1).getType());
    assertEquals("the b", columns.get(1).getComment());
    assertEquals("ds", t1.getSchema().getPartitionColumns().get(0).getName());
    // Only partitions added by ALTER TABLE exist, so the neighbouring value 20261213 gives null.
    assertNotNull(t1.getPartition(new PartitionSpec("ds='20261212'")));
    assertNull(t1.getPartition(new PartitionSpec("ds='20261213'")));
    // t2 comes from a separate statement in the same file; its second column, c, is DOUBLE.
    assertEquals(PrimitiveTypes.DOUBLE,
        project.getTables().get("t2").getSchema().getColumns().get(1).getType());
  }
}
