/*
 * Runs MapReduce function-test drivers through their main methods against a local warehouse and
 * checks exit codes, output tables and volume directories. setUp builds the input tables ft_in
 * (unpartitioned) and ft_part_in (three partitions) once for the whole class. Each test then
 * creates its own output tables under distinct names, calls main and reads the rows back with
 * read. Where the row order is not part of the assertion, rows are compared after sorted or
 * column.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.main;
import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.read;
import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.rows;
import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.odps.mapreduce.examples.LocalWarehouse;
import com.aliyun.odps.mapreduce.examples.VolumePartitionCreator;
import com.zallavel.TestUserCodeThrowException;
import com.zallavel.mapreduce.WriteBinary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Families of the MapReduce function-test drivers, each run from its main in the local host. */
public class FunctionTestsTest {

  /**
   * Runs once before all tests. Across both columns, ft_in holds x four times (1 + 2 + 1), y once
   * and z once, and these totals recur in the combiner and user-code tests.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    LocalWarehouse.create();
    // A null partition schema makes an unpartitioned table, and the null spec passed to rows then
    // writes into it.
    table("ft_in", "a:string,b:string", null);
    rows("ft_in", null, new Object[]{"x", "y"}, new Object[]{"x", "x"}, new Object[]{"z", "x"});
    table("ft_part_in", "a:string,b:string", "pt:string,ds:string");
    // Two partitions share pt=2, so the input ft_part_in|pt=2 reads (y,z) and (y,w) but not the
    // pt=1 row (q,q).
    rows("ft_part_in", "pt=2,ds=1", new Object[]{"y", "z"});
    rows("ft_part_in", "pt=2,ds=2", new Object[]{"y", "w"});
    rows("ft_part_in", "pt=1,ds=1", new Object[]{"q", "q"});
  }

  /**
   * Orders rows by their toString form, for example [default, 1] before [y, 3], so assertions do
   * not depend on the order read returns. The list is copied rather than sorted in place.
   */
  private static List<List<Object>> sorted(List<List<Object>> rows) {
    List<List<Object>> out = new ArrayList<List<Object>>(rows);
    out.sort((r1, r2) -> r1.toString().compareTo(r2.toString()));
    return out;
  }

  @Test
  public void combinerSumsTupleKeysBeforeTheReducer() throws Exception {
    table("ft_comb_out", "word:string,tbl:string,n:bigint", null);
    assertEquals(0, main(TestTuple.class, "ft_in", "ft_comb_out"));
    assertEquals(Arrays.asList(Arrays.asList("x", "ft_in", 4L), Arrays.asList("y", "ft_in", 1L),
                               Arrays.asList("z", "ft_in", 1L)), sorted(read("ft_comb_out", null)));
    // With the output table left out, main returns exit code 2.
    assertEquals(2, main(TestTuple.class, "ft_in"));
  }

  @Test
  public void multipleInputsAndLabelledOutputs() throws Exception {
    table("ft_multi_o1", "word:string,n:bigint", null);
    table("ft_multi_o2", "word:string,n:bigint", "a:string,b:string");
    // Each output after the first is given as table|partition|label, with the partition keys
    // separated by a slash.
    assertEquals(0, main(TestMultipleInOut.class, "ft_in,ft_part_in|pt=2",
                         "ft_multi_o1,ft_multi_o2|a=1/b=1|out1,ft_multi_o2|a=2/b=2|out2"));
    // Word totals: x 4, y 3, z 2, w 1; the total mod 3 picks the output. Each of the three map
    // tasks (one table, two partitions) also writes one row to every output from its cleanup.
    List<Object> m = Arrays.<Object>asList("out1", 1L);
    // Totals mod 3 route the rows: y (3→0) goes to ft_multi_o1, x (4→1) and w (1→1) go to the out1
    // partition, and z (2→2) goes to the out2 partition. The unlabelled output gets three
    // ("default", 1) cleanup rows.
    assertEquals(Arrays.asList(Arrays.asList("default", 1L), Arrays.asList("default", 1L),
                               Arrays.asList("default", 1L), Arrays.asList("y", 3L)),
                 sorted(read("ft_multi_o1", null)));
    assertEquals(Arrays.asList(m, m, m, Arrays.asList("w", 1L), Arrays.asList("x", 4L)),
                 sorted(read("ft_multi_o2", "a=1,b=1")));
    // The out2 partition holds the same three ("out1", 1) cleanup rows as the out1 partition.
    assertEquals(Arrays.asList(m, m, m, Arrays.asList("z", 2L)),
                 sorted(read("ft_multi_o2", "a=2,b=2")));
    // main returns 1 for an input alone, and also for an input with columns a|b followed by one
    // output.
    assertEquals(1, main(TestMultipleInOut.class, "ft_in"));
    assertEquals(1, main(TestMultipleInOut.class, "ft_in|a|b", "ft_multi_o1"));
  }

  @Test
  public void partitionedInputAndOutputTables() throws Exception {
    table("ft_part_out", "word:string,n:bigint", "pt:string,ds:string");
    // The exit code is not checked, only the rows in pt=2,ds=3. They match the multi-output
    // totals, and q, which only the pt=1 partition holds, is absent from them.
    main(TestInput.class, "ft_in", "ft_part_in", "ft_part_out");
    assertEquals(Arrays.asList(Arrays.asList("w", 1L), Arrays.asList("x", 4L),
                               Arrays.asList("y", 3L), Arrays.asList("z", 2L)),
                 sorted(read("ft_part_out", "pt=2,ds=3")));
  }

  @Test
  public void topValuesByColumnNameWhenTheTableHasFewerRowsThanTopN() throws Exception {
    table("ft_rbc_in", "a:bigint,b:bigint", null);
    rows("ft_rbc_in", null, new Object[]{1L, 20L}, new Object[]{5L, 10L});
    table("ft_rbc_out", "a:bigint,b:bigint", null);
    // Each column is sorted on its own, largest first: a gives 5, 1 and b gives 20, 10. The input
    // rows (1,20) and (5,10) therefore come out as (5,20) and (1,10), compared in the order read.
    assertEquals(0, main(TestRecordByColName.class, "2", "3", "ft_rbc_in|a|b", "ft_rbc_out"));
    // Each column's values, largest first: two rows, though three were asked for.
    assertEquals(Arrays.asList(Arrays.asList(5L, 20L), Arrays.asList(1L, 10L)),
                 read("ft_rbc_out", null));
  }

  @Test
  public void longMinValueIsStoredAndReadBackAsNull() throws Exception {
    table("ft_long_min", "v:bigint", null);
    assertEquals(0, main(TestLongMinvalue.class, "ft_long_min"));
    // The one value the driver writes reads back as a single row holding null.
    assertEquals(Arrays.asList(Arrays.asList((Object) null)), read("ft_long_min", null));
  }

  @Test
  public void textBytesThatAreNotUtf8AreKept() throws Exception {
    table("ft_binary", "s:string", null);
    assertEquals(0, main(WriteBinary.class, "write", "ft_binary"));
    // The first value comes back as a byte[] of 319 bytes rather than a String. The next two
    // decode as text.
    List<Object> values = column(read("ft_binary", null), 0);
    assertEquals(319, ((byte[]) values.get(0)).length);
    assertEquals(Arrays.asList("abc", "中文"), values.subList(1, 3));
    // Reading the same table back through the driver's read mode also exits 0.
    assertEquals(0, main(WriteBinary.class, "read", "ft_binary"));
  }

  @Test
  public void configurableKeysAndValuesGetTheJobSettings() throws Exception {
    table("ft_user_code", "word:string,n:bigint", null);
    // Without a third argument the job runs normally, and its rows are compared in the order read.
    assertEquals(0, main(TestUserCodeThrowException.class, "ft_in", "ft_user_code"));
    assertEquals(Arrays.asList(Arrays.asList("x", 4L), Arrays.asList("y", 1L),
                               Arrays.asList("z", 1L)), read("ft_user_code", null));
    try {
      // The KEY_READFIELDS argument makes main throw an IOException naming that point; fail()
      // catches the case where nothing is thrown.
      main(TestUserCodeThrowException.class, "ft_in", "ft_user_code", "KEY_READFIELDS");
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Exception in KEY_READFIELDS"));
    }
  }

  @Test
  public void sortRecordPercentReachesTheTask() throws Exception {
    assertEquals(0, main(TestIOSortRecordPercent.class, "0.3", "100"));
  }

  @Test
  public void launchedTaskCountersCountMapsAndReduces() throws Exception {
    assertEquals(0, main(TestAllowNoInputPositive.class));
    assertEquals(0, main(TestReduceNum.class, "1", "1"));
  }

  @Test
  public void userDefinedCountersOfBothRuns() throws Exception {
    table("ft_cnt_out", "word:string,n:bigint", null);
    assertEquals(0, main(TestUserDefinedCounters.class, "ft_in", "ft_cnt_out"));
    // Only the first column is compared, and as a set, so neither row order nor repeated words
    // matter.
    assertEquals(new HashSet<Object>(Arrays.asList("x", "y", "z")),
                 new HashSet<Object>(column(read("ft_cnt_out", null), 0)));
    assertEquals(2, main(TestUserDefinedCounters.class, "ft_in"));
  }

  @Test
  public void volumeCasesReportThroughTheVolumeAndTable() throws Exception {
    // A client on the local project creates the two volumes the volume cases and
    // VolumePartitionCreator use.
    com.aliyun.odps.Odps odps = new com.aliyun.odps.Odps(new com.aliyun.odps.account.AliyunAccount("id", "key"));
    odps.setDefaultProject(LocalWarehouse.PROJECT);
    for (String v : new String[]{"test_volume", "test_volume1"}) {
      odps.volumes().create(v, "volume cases", com.aliyun.odps.Volume.Type.OLD);
    }
    // The partition the cases share, with a file in it (on the service, earlier runs leave it).
    java.nio.file.Path shared = com.aliyun.odps.Volumes.dir(LocalWarehouse.PROJECT, "test_volume")
        .resolve("partition");
    java.nio.file.Files.createDirectories(shared);
    java.nio.file.Files.write(shared.resolve("a.txt"), "hello".getBytes("UTF-8"));
    table("volume_testreport", "k:string,v:string", null);
    // The argument lists the case numbers to run. The exit code is not checked here; the report
    // table is.
    main(TestVolume.class, "1,3,4,5,8,9,13,14,15,18,20,22");
    List<List<Object>> report = read("volume_testreport", null);
    List<Object> keys = column(report, 0);
    // The report opens with the START and FINISH keys, and each chosen case must leave a key such
    // as case13:pass.
    assertEquals(Arrays.asList("START", "FINISH"), keys.subList(0, 2));
    for (String c : new String[]{"1", "3", "4", "5", "8", "9", "13", "14", "15", "18", "20", "22"}) {
      assertTrue(report.toString(), keys.contains("case" + c + ":pass"));
    }
    // With no case list, main returns 2.
    assertEquals(2, main(TestVolume.class));

    // A job that writes nothing still makes its output volume partition.
    assertEquals(0, main(VolumePartitionCreator.class, "test_volume1", "p1"));
    assertTrue(java.nio.file.Files.isDirectory(
        com.aliyun.odps.Volumes.dir(LocalWarehouse.PROJECT, "test_volume1").resolve("p1")));
  }

  /**
   * The timeout of 10000 ms fails the test if the run keeps waiting for text that never appears.
   */
  @Test(timeout = 10000)
  public void resourceNameCheckFailsWhenTheErrorTextNeverComes() throws Exception {
    // The original streams are saved so the finally can put them back, whatever streams the run
    // leaves installed.
    java.io.PrintStream out = System.out;
    java.io.PrintStream err = System.err;
    try {
      // The local host takes "a,,b", so the job prints no error text for the check to find.
      main(TestCheckResourceNameNegative.class);
      fail();
    } catch (IOException e) {
      // The driver's own check reports failure as an IOException whose message begins with "check
      // failed: ".
      assertTrue(e.getMessage(), e.getMessage().startsWith("check failed: "));
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
  }

  @Test(timeout = 10000)
  public void volumeStressThreadsWithoutSleepEndAtTheDeadline() throws Exception {
    // Builds a map-only job by hand. ALLOW_NO_INPUT lets it run with no input table, and zero
    // reduce tasks means only the mapper runs, with the volume stress_volume/stress as its output.
    com.aliyun.odps.mapreduce.JobConf job = new com.aliyun.odps.mapreduce.JobConf();
    job.setInputSplitMode(com.aliyun.odps.mapreduce.JobConf.SplitMode.ALLOW_NO_INPUT);
    job.setMapperClass(VolumeStress.MyMapper.class);
    job.setNumReduceTasks(0);
    com.aliyun.odps.io.VolumeOutputFormat.addOutput(
        new com.aliyun.odps.io.VolumeInfo("stress_volume", "stress"), job);
    // stress.time is the deadline at which the mapper's stress threads are expected to stop.
    job.setLong("stress.time", 500L);
    com.aliyun.odps.mapreduce.JobClient.runJob(job);
    // Joins every live OPT thread found after runJob returns, so the test waits for each one. A
    // thread that never stopped would trip the 10000 ms timeout.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof VolumeStress.MyMapper.OPT) {
        t.join();
      }
    }
  }

  /**
   * Collects the value at index i of each row, keeping row order.
   */
  private static List<Object> column(List<List<Object>> rows, int i) {
    List<Object> out = new ArrayList<Object>();
    for (List<Object> r : rows) {
      out.add(r.get(i));
    }
    return out;
  }
}
