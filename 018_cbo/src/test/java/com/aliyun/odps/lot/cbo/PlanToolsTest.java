/*
 * Runs each plan tool through its main on files in a temporary folder and checks both the files it
 * writes and what it prints, with System.out redirected into a buffer for the length of each test.
 * plan builds a two-task execution plan with one table scan per task, and the first test chains
 * the tools: binary plan to text plus a copy, that text back to binary, then the scan listing.
 */
package com.aliyun.odps.lot.cbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.Clusterdescription;
import alsario.odps.pot.CreateTableAsProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Distribution;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;
import alsario.odps.pot.Tablescan;
import alsario.odps.midlot.Midlottask;
import com.google.protobuf.ByteString;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plan tools run from their main on plan files: binary in, text out, and back. */
public class PlanToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Collects everything printed during one test; it is reset before a tool whose output must be
   * read on its own.
   */
  private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
  private PrintStream saved;

  @Before
  public void captureStdout() {
    // The previous stream is saved so the After method can restore it and later tests print
    // normally; the replacement flushes automatically.
    saved = System.out;
    System.setOut(new PrintStream(stdout, true));
  }

  @After
  public void restoreStdout() {
    System.setOut(saved);
  }

  /**
   * Every column refers to the data source by the same id it is given, DataSource_1.
   */
  private static DataSourceProtos.DataSource scan(String table, String... cols) {
    SchemaProtos.Schema.Builder schema = SchemaProtos.Schema.newBuilder();
    for (String c : cols) {
      schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
          .setReference(ExpressionProtos.Reference.newBuilder().setFrom("DataSource_1").setName(c)));
    }
    return DataSourceProtos.DataSource.newBuilder().setId("DataSource_1")
        .setTableScan(Tablescan.TableScan.newBuilder().setProject("p").setTable(table))
        .setSchema(schema).build();
  }

  private static Pot.ExecutionPlan plan() {
    Pot.Task m1 = Pot.Task.newBuilder().setId("M1")
        .addOperatorTree(Pot.PhysicalOperator.newBuilder().setDataSource(scan("src", "a", "b")))
        .build();
    // M2 scans a table with no columns, to show how an empty schema is listed.
    Pot.Task m2 = Pot.Task.newBuilder().setId("M2")
        .addOperatorTree(Pot.PhysicalOperator.newBuilder().setDataSource(scan("empty")))
        .build();
    return Pot.ExecutionPlan.newBuilder()
        .setPot(Pot.TaskTree.newBuilder().addTasks(m1).addTasks(m2)).build();
  }

  private File write(String name, byte[] bytes) throws Exception {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), bytes);
    return f;
  }

  @Test
  public void potToolsPrintCopyAndListScans() throws Exception {
    Pot.ExecutionPlan plan = plan();
    File in = write("plan.pot", plan.toByteArray());
    File out = new File(tmp.getRoot(), "copy.pot");
    Pot2Txt.main(new String[] {in.getPath(), out.getPath()});
    assertTrue(stdout.toString().contains("table: \"src\""));
    assertEquals(plan, Pot.ExecutionPlan.parseFrom(Files.readAllBytes(out.toPath())));

    File out2 = new File(tmp.getRoot(), "copy2.pot");
    // The buffer holds only what Pot2Txt printed, so it can serve as the text input of Txt2Pot.
    File text = write("plan.txt", stdout.toByteArray());
    Txt2Pot.main(new String[] {text.getPath(), out2.getPath()});
    assertArrayEquals(plan.toByteArray(), Files.readAllBytes(out2.toPath()));

    stdout.reset();
    PotUtil.main(new String[] {out2.getPath()});
    // The listing writes each scan as table(columns) with a ds column added; trimming and adding
    // one newline makes the check independent of trailing blank lines, while getTableScanSchema
    // with false leaves ds out.
    assertEquals("src(a,b,ds)\nempty(ds)\n", stdout.toString().trim() + "\n");
    assertEquals("src(a,b)\nempty()\n", PotUtil.getTableScanSchema(plan, false));
    // A path with no file behind it ends in an empty listing.
    assertEquals("", PotUtil.getTableScanSchema(
        PotUtil.getPotPlan(new File(tmp.getRoot(), "missing").getPath()), true));
  }

  @Test
  public void midLotAndClusterMetaPrintAsText() throws Exception {
    Midlottask.MidLotTask task = Midlottask.MidLotTask.newBuilder()
        .setLot(ByteString.copyFromUtf8("lot-bytes"))
        .addDdls(CreateTableAsProtos.DDL.newBuilder().setCreateTable(
            alsario.odps.DDLProtos.CreateTable.newBuilder().setProject("p").setTable("t1")))
        .build();
    MidLot2Txt.main(new String[] {write("task.midlot", task.toByteArray()).getPath()});
    assertTrue(stdout.toString().contains("table: \"t1\""));

    Distribution.DistributionDesc desc = Distribution.DistributionDesc.newBuilder()
        .addBoundary(Clusterdescription.ClusterBoundary.newBuilder()
            .addLowerKey(Clusterdescription.ColumnValue.newBuilder()
                .setConstantValue(ExpressionProtos.Constant.newBuilder().setInt(7)))
            .setIncludeLowerKey(true))
        .build();
    File text = new File(tmp.getRoot(), "meta.txt");
    stdout.reset();
    // The binary descriptor goes in and the text path is written; the file holds exactly the
    // descriptor's protobuf text, and the same text also starts the printed output.
    ClusterMetaToText.main(new String[] {write("meta.bin", desc.toByteArray()).getPath(),
        text.getPath()});
    String written = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
    assertTrue(written.contains("int: 7"));
    assertEquals(desc.toString(), written);
    assertTrue(stdout.toString().startsWith(written));
  }
}
