/*
 * Runs both feature generation entry points end to end on one three-feature fg.json: the map-only
 * job over local warehouse tables and the file-to-file command line. Each test writes its input,
 * calls main and compares whole output strings, in which features are name\003value items joined
 * by \002. The two tests share one temporary directory, which setUp creates once before either
 * test runs.
 */
package com.taobao.fg_on_odps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The feature generation jobs: the map-only MapReduce job over a table and the file-to-file CLI. */
public class FeatureGenerationJobsTest {

  /**
   * The config has a raw feature on user:age, an id feature on item:cate with default -1, and a
   * combo of both with no default. A row without item cate therefore tests both filling in a
   * default and leaving a feature out, and reserves keeps the id column.
   */
  private static final String FG_JSON = "{\"reserves\": [\"id\"], \"features\": ["
      + "{\"feature_name\": \"age\", \"feature_type\": \"raw_feature\", \"expression\": \"user:age\"},"
      + "{\"feature_name\": \"cate\", \"feature_type\": \"id_feature\", \"expression\": \"item:cate\", \"default_value\": \"-1\"},"
      + "{\"feature_name\": \"age_cate\", \"feature_type\": \"combo_feature\", \"expression\": [\"user:age\", \"item:cate\"]}]}";

  private static Path dir;

  @BeforeClass
  public static void setUp() throws Exception {
    dir = Files.createTempDirectory("fg");
    // This is set once before both tests, so the warehouse location is fixed before any table or
    // resource is created below.
    System.setProperty("odps.local.warehouse", dir.resolve("wh").toString());
  }

  @Test
  public void mapperJobWritesGeneratedFeatures() throws Exception {
    Odps odps = new Odps(new AliyunAccount("", ""));
    odps.setDefaultProject("local");
    TableSchema in = new TableSchema();
    for (String c : new String[]{"id", "user_feature", "item_feature"}) {
      in.addColumn(new Column(c, OdpsType.STRING));
    }
    odps.tables().create("samples", in);
    TableSchema out = new TableSchema();
    out.addColumn(new Column("id", OdpsType.STRING));
    out.addColumn(new Column("features", OdpsType.STRING));
    odps.tables().create("samples_fg", out);
    TableTunnel tunnel = new TableTunnel(odps);
    TableTunnel.UploadSession up = tunnel.createUploadSession("local", "samples");
    RecordWriter w = up.openRecordWriter(0);
    // Values go into the columns id, user_feature and item_feature by position. Row r2 carries
    // brand instead of cate, and no feature reads brand, so cate is missing for r2.
    String[][] rows = {{"r1", "age:20", "cate:3"}, {"r2", "age:35", "brand:9"}};
    for (String[] row : rows) {
      Record r = up.newRecord();
      for (int i = 0; i < row.length; i++) {
        r.set(i, row[i]);
      }
      w.write(r);
    }
    w.close();
    // Block 0 is the only block opened above; committing it makes both rows readable by the job.
    up.commit(new Long[]{0L});
    Path resources = Warehouse.resourceDir("local");
    Files.createDirectories(resources);
    // fg.json is stored as a project resource, and main gets only its name through -f.
    Files.write(resources.resolve("fg.json"), FG_JSON.getBytes(StandardCharsets.UTF_8));

    try {
      EasyRecFGMapper.main(new String[]{"-i", "samples", "-o", "samples_fg", "-f", "fg.json"});
    } finally {
      // the mapper copies the resource to a local file of the same name
      Files.deleteIfExists(Paths.get("fg.json"));
    }

    TableTunnel.DownloadSession down = tunnel.createDownloadSession("local", "samples_fg");
    List<String> lines = new ArrayList<>();
    try (RecordReader reader = down.openRecordReader(0, down.getRecordCount())) {
      for (Record r; (r = reader.read()) != null; ) {
        lines.add(r.getString("id") + "=" + r.getString("features"));
      }
    }
    // Sorting puts r1 before r2 whatever order the job wrote the rows in, so the asserts can use
    // fixed indexes.
    lines.sort(null);
    assertEquals(2, lines.size());
    // The raw feature turns 20 into 20.0, and the combo joins the cate and age input values with
    // an underscore, so 20 and 3 give 20_3.
    assertEquals("r1=age\00320.0\002cate\0033\002age_cate\00320_3", lines.get(0));
    // no item cate: the id feature takes its default, the combo is left out
    assertEquals("r2=age\00335.0\002cate\003-1", lines.get(1));
  }

  @Test
  public void fileCliWritesKeptColumnsAndFeatures() throws Exception {
    Path fg = dir.resolve("fg.json");
    Files.write(fg, FG_JSON.getBytes(StandardCharsets.UTF_8));
    Path input = dir.resolve("in.txt");
    // The expected line keeps the fields 1, x and y and puts the generated features after them, in
    // place of the empty field and the age:30 and cate:7 items.
    Files.write(input, "1;x;y;;age:30;cate:7\n".getBytes(StandardCharsets.UTF_8));
    Path output = dir.resolve("out.txt");
    com.taobao.fg_on_odps.Test.main(new String[]{"-f", fg.toString(), "-i", input.toString(),
        "-o", output.toString()});
    // trim drops the trailing newline, so only the content is compared.
    String line = new String(Files.readAllBytes(output), StandardCharsets.UTF_8).trim();
    assertEquals("1;x;y;age\00330.0\002cate\0037\002age_cate\00330_7", line);
  }
}
