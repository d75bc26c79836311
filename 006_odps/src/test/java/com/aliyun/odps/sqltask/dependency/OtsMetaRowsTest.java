/*
 * Checks two table-store doubles that answer single-row reads of meta. The first test covers the
 * mock, which answers by the meta primary key; the second covers a file-backed store, which reads
 * tab-separated COLUMN:value rows and decodes their values.
 */
package com.aliyun.odps.sqltask.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.sqltask.project.MetaUtil;
import com.aliyun.openservices.ots.model.PrimaryKeyValue;
import com.aliyun.openservices.ots.model.Row;
import com.aliyun.openservices.ots.model.SingleRowQueryCriteria;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.Test;

public class OtsMetaRowsTest {

  /**
   * Builds a read of table "meta" keyed by the primary key's partition key and object name, asking
   * for one column.
   */
  private static SingleRowQueryCriteria query(MetaUtil.PrimaryKey pk, String column) {
    SingleRowQueryCriteria query = new SingleRowQueryCriteria("meta");
    query.addPrimaryKey("PARTITION_KEY", PrimaryKeyValue.fromString(pk.getPartitionKey()));
    query.addPrimaryKey("NAME", PrimaryKeyValue.fromString(pk.getObjectName()));
    query.addColumnName(column);
    return query;
  }

  @Test
  public void mockAnswersProjectRowsByTheMetaKey() {
    MetaUtil.PrimaryKey project = MetaUtil.getPrimaryKey("project_list", MetaUtil.MetaType.PROJECT, "project", "P1");
    // The object name P1 appears lower-cased in the partition key.
    assertEquals("51332.project_list.project.project.p1", project.getPartitionKey());
    Row row = new MockOTS().getRow(query(project, "BASIC_CELL"), "");
    // A project row comes back with an empty JSON object in BASIC_CELL.
    assertEquals("{}", row.getColumns().get("BASIC_CELL").toString());

    MetaUtil.PrimaryKey job = MetaUtil.getPrimaryKey("p1", MetaUtil.MetaType.JOB, "j", "e");
    // For a job key the mock still returns a row, but one with no columns.
    assertTrue(new MockOTS().getRow(query(job, "X"), "").getColumns().isEmpty());
  }

  @Test
  public void fileBackedRowsMatchNonEmptyKeysAndDecodeValues() throws Exception {
    File file = File.createTempFile("ots", ".txt");
    file.deleteOnExit();
    // The second row's value is stored Base64-encoded; the first row's "plain" is not.
    String key = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
    Files.write(file.toPath(), ("PARTITION_KEY:a\tNAME:n1\tKEY:plain\n"
        + "PARTITION_KEY:b\tNAME:n2\tKEY:" + key + "\n").getBytes(StandardCharsets.UTF_8));
    FileSystemOts ots = new FileSystemOts(file.getPath());

    // An empty key part matches any value, so the row with partition key b is found by its name n2
    // alone, and its value comes back decoded.
    Row row = ots.getRow(query(new MetaUtil.PrimaryKey("", "", "", "n2"), "KEY"), "");
    assertEquals("secret", row.getColumns().get("KEY").toString());
    // A non-empty partition key must match too: no row has both a and n2, so null comes back.
    assertNull(ots.getRow(query(new MetaUtil.PrimaryKey("a", "", "", "n2"), "KEY"), ""));
  }
}
