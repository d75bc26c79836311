/*
 * Before any test, builds a temporary warehouse with three resources of project "local": a text
 * file, a zip with four entries, and a table resource pointing at partition pt=1 of table src,
 * which holds two rows. Each resource is then read through the static DistributedCache. A separate
 * test checks that a missing name fails with a message that names it.
 */
package com.aliyun.odps.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Record;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The static cache over the local resources of project "local" in a temporary warehouse. */
public class DistributedCacheTest {

  private static Path resources;

  @BeforeClass
  public static void setUp() throws Exception {
    // Each run gets a fresh directory, so files left by earlier runs cannot affect the checks.
    System.setProperty(Warehouse.PROPERTY, Files.createTempDirectory("cache-wh").toString());
    resources = Files.createDirectories(Warehouse.resourceDir("local"));
    Files.write(resources.resolve("res_file"), "hello\n".getBytes(StandardCharsets.UTF_8));
    try (OutputStream out = Files.newOutputStream(resources.resolve("res.zip"));
         ZipOutputStream zip = new ZipOutputStream(out)) {
      // subdir.txt shares the prefix "subdir" but is not inside that directory, so it tests that
      // the filter matches whole path segments; each entry holds its own name as content, so the
      // bytes read back show which entries were returned.
      for (String name : new String[]{"a.txt", "subdir/a.txt", "subdir/b.txt", "subdir.txt"}) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(name.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    TableSchema schema = new TableSchema();
    schema.addColumn(new Column("s", OdpsType.STRING));
    schema.addPartitionColumn(new Column("pt", OdpsType.STRING));
    // The table has one string column s and the partition column pt; rows are appended only to
    // pt=1.
    Warehouse.createTable("local", "src", schema, null, false);
    Warehouse.createPartition("local", "src", new PartitionSpec("pt=1"), true);
    Warehouse.appendRows("local", "src", new PartitionSpec("pt=1"),
                         Arrays.asList(new Object[]{"r1"}, new Object[]{"r2"}));
    // There is no project prefix, so the table is looked up in the current project; the slash
    // separates table from partition spec.
    Files.write(resources.resolve("res_table"), "src/pt=1".getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void readsFileArchiveAndTableResources() throws Exception {
    assertEquals("hello\n", new String(DistributedCache.readCacheFile("res_file"),
                                       StandardCharsets.UTF_8));
    List<String> files = new ArrayList<String>();
    for (byte[] b : DistributedCache.readCacheArchive("res.zip", "subdir")) {
      files.add(new String(b, StandardCharsets.UTF_8));
    }
    // The expected list is just the two entries under subdir/, in the order they were written.
    assertEquals(Arrays.asList("subdir/a.txt", "subdir/b.txt"), files);

    TableInfo info = DistributedCache.getCacheTableInfo("res_table");
    assertEquals("src", info.getTableName());
    assertEquals("pt=1", info.getPartSpec());
    List<String> rows = new ArrayList<String>();
    for (Record r : DistributedCache.readCacheTable("res_table")) {
      // String cells come back as Text, so the value is cast before toString.
      rows.add(((Text) r.get(0)).toString());
    }
    assertEquals(Arrays.asList("r1", "r2"), rows);
  }

  @Test
  public void missingResourceNamesItself() {
    try {
      DistributedCache.readCacheFile("not_exists");
      fail();
    } catch (IOException e) {
      // The message quotes the requested name, as built in LocalResourceCache.resource.
      assertTrue(e.getMessage().contains("Resource not found 'not_exists'"));
    }
  }
}
