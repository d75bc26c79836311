/*
 * Runs the MapReduce example drivers through their mains against a local REST service over a
 * temporary warehouse, then checks their output tables and exit statuses. Setup creates the shared
 * "words" table; each test creates its own input and output tables, and several also check that a
 * driver given too few arguments exits with status 2. Two tests build the tables of a run through
 * a helper, and the last configures TeraPartitioner directly from a table resource to check its
 * split points.
 */
package com.aliyun.odps.mapreduce.examples;

import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.main;
import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.read;
import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.rows;
import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.odps.mapreduce.examples.datamining.cluster.KMeans;
import com.aliyun.odps.mapreduce.examples.functiontest.TestMultithreadCounterAggr;
import com.aliyun.odps.mapreduce.examples.non_equal_join.JoinDriver;
import com.aliyun.odps.mapreduce.examples.terasort.TeraPartitioner;
import com.aliyun.odps.mapreduce.examples.terasort.TeraSample;
import com.aliyun.odps.mapreduce.examples.terasort.TeraSort;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import restservice.RestService;

/** The MapReduce example drivers, each run from its main over tables of a temporary warehouse. */
public class ExamplesTest {

  private static RestService rest;

  @BeforeClass
  public static void setUp() throws Exception {
    File dir = LocalWarehouse.create();
    rest = RestService.start(0, dir);
    OdpsConf.getInstance().setEndpoint("http://127.0.0.1:" + rest.getPort());
    System.setProperty("odps.access.id", "id");
    System.setProperty("odps.access.key", "key");
    table("words", "line:string", null);
    // Shared input: "b" occurs three times over the three lines, "a" and "c" once each.
    rows("words", null, new Object[]{"a b"}, new Object[]{"b"}, new Object[]{"c b"});
  }

  @AfterClass
  public static void tearDown() {
    rest.stop();
    OdpsConf.getInstance().setEndpoint(null);
  }

  @Test
  public void wordCounts() throws Exception {
    table("wc_split", "w:string", null);
    rows("wc_split", null, new Object[]{"x"}, new Object[]{"y"}, new Object[]{"x"});
    table("wc_out", "word:string,count:bigint", null);
    // This driver takes the output table first, then its input.
    main(MultiFileWordCount.class, "wc_out", "wc_split");
    assertEquals(Arrays.asList(Arrays.asList("x", 2L), Arrays.asList("y", 1L)),
                 read("wc_out", null));

    table("agg_out", "word:string,report:string", null);
    // With one word per row, each word's report is its count as text: x twice, y once.
    main(AggregateWordCount.class, "wc_split", "agg_out");
    assertEquals(Arrays.asList(Arrays.asList("x", "2"), Arrays.asList("y", "1")),
                 read("agg_out", null));
    // Only one argument: the aggregate job prints its usage and exits 2.
    assertEquals(2, main(AggregateWordCount.class, "wc_split"));
  }

  @Test
  public void grepCountsMatchesAndSortsByCount() throws Exception {
    table("grep_tmp", "word:string,count:bigint", null);
    table("grep_out", "count:bigint,word:string", null);
    // The pattern [bc] matches b three times and c once; the second job writes them in descending
    // order of count.
    assertEquals(0, main(Grep.class, "words", "grep_tmp", "grep_out", "[bc]"));
    assertEquals(Arrays.asList(Arrays.asList(3L, "b"), Arrays.asList(1L, "c")),
                 read("grep_out", null));
    // Without a pattern the driver exits 2.
    assertEquals(2, main(Grep.class, "words", "grep_tmp", "grep_out"));
  }

  @Test
  public void joinMatchesRowsOfBothTablesByKey() throws Exception {
    table("join_a", "k:bigint,va:string", null);
    rows("join_a", null, new Object[]{1L, "a1"}, new Object[]{2L, "a2"}, new Object[]{3L, "a3"});
    table("join_b", "k:bigint,vb:string", null);
    rows("join_b", null, new Object[]{2L, "b2"}, new Object[]{3L, "b3"}, new Object[]{3L, "c3"},
         new Object[]{4L, "b4"});
    table("join_out", "k:bigint,va:string,vb:string", null);
    // Key 1 has no match in join_b and key 4 none in join_a, so they drop out; key 3 matches two
    // rows of join_b and gives two output rows.
    assertEquals(0, main(Join.class, "join_a", "join_b", "join_out"));
    List<List<Object>> out = read("join_out", null);
    assertEquals(3, out.size());
    assertTrue(out.contains(Arrays.asList(2L, "a2", "b2")));
    assertTrue(out.contains(Arrays.asList(3L, "a3", "b3")));
    assertTrue(out.contains(Arrays.asList(3L, "a3", "c3")));
    assertEquals(2, main(Join.class, "join_a", "join_b"));
  }

  @Test
  public void kmeansReadsItsMeansTableResourceGivenFromOutside() throws Exception {
    table("km_points", "x:double,y:double", null);
    rows("km_points", null, new Object[]{0.0, 0.0}, new Object[]{0.0, 1.0},
         new Object[]{10.0, 10.0}, new Object[]{10.0, 11.0});
    table("km_means", "x:double,y:double", null);
    rows("km_means", null, new Object[]{0.0, 0.0}, new Object[]{1.0, 1.0});
    table("km_result", "cx:double,cy:double,x:double,y:double", null);
    // km_means is given to the job as a cache resource through this property, which is cleared in
    // finally.
    System.setProperty("odps.cache.resources", "km_means");
    try {
      assertEquals(0, main(KMeans.class, "km_points", "km_means", "km_result"));
    } finally {
      System.clearProperty("odps.cache.resources");
    }
    // The job rewrites km_means with the final centers, each the mean of one pair of points, and
    // writes one result row per point.
    assertEquals("[[0.0, 0.5], [10.0, 10.5]]", read("km_means", null).toString());
    assertEquals(4, read("km_result", null).size());
  }

  /** Runs the non-equal join over the same left and right rows into the given partitions. */
  private static List<List<Object>> nonEqualJoin(String p, String partitions) throws Exception {
    table(p + "_left", "k:string,v:string", null);
    rows(p + "_left", null, new Object[]{"b", "l1"}, new Object[]{"d", "l2"},
         new Object[]{"f", "l3"});
    table(p + "_right", "k:string,w:string", null);
    rows(p + "_right", null, new Object[]{"a", "r1"}, new Object[]{"c", "r2"},
         new Object[]{"e", "r3"}, new Object[]{"g", "r4"});
    table(p + "_sample", "k:string", null);
    table(p + "_left_sort", "k:string,v:string", null);
    table(p + "_right_sort", "k:string,w:string", null);
    table(p + "_stat", "tbl:string,idx:bigint,cnt:bigint", null);
    table(p + "_result", "k:string,v:string,k2:string,w:string", null);
    assertEquals(0, main(JoinDriver.class, p + "_left", p + "_sample", "10", p + "_left_sort",
                         p + "_right", p + "_right_sort", partitions, p + "_stat", p + "_result"));
    List<List<Object>> out = read(p + "_result", null);
    out.sort((a, b) -> a.toString().compareTo(b.toString()));
    return out;
  }

  @Test
  public void nonEqualJoinJoinsEachLeftRowWithTheRightRowsOfGreaterKeys() throws Exception {
    // b is joined with c, e and g, d with e and g, f with g only; a is smaller than every left key
    // and matches none.
    assertEquals("[[b, l1, c, r2], [b, l1, e, r3], [b, l1, g, r4], [d, l2, e, r3], "
                 + "[d, l2, g, r4], [f, l3, g, r4]]", nonEqualJoin("nej", "1").toString());
  }

  @Test
  public void nonEqualJoinLeavesPartitionsEmptyWhenSamplesRunOut() throws Exception {
    // Three distinct sampled keys for four partitions: the splits are "d" and "f" only, and the
    // higher partitions stay empty.
    assertEquals("[[b, l1, c, r2], [b, l1, e, r3], [b, l1, g, r4], [d, l2, e, r3], "
                 + "[d, l2, g, r4], [f, l3, g, r4]]", nonEqualJoin("nej4", "4").toString());
  }

  /**
   * Input values x, y, z, x; since each value is written twice, x gives four rows and y and z two
   * each.
   */
  @Test
  public void oldClientMapReduceTaskRunsAsAnInstanceOfTheService() throws Exception {
    table("mtc_in", "a:string,b:string", null);
    rows("mtc_in", null, new Object[]{"x", "y"}, new Object[]{"z", "x"});
    table("mtc_out", "word:string,n:bigint", null);
    assertEquals(0, main(TestMultithreadCounterAggr.class, "mtc_in", "mtc_out", "3", "10"));
    // The input is added twice, so each of its values is written twice.
    List<List<Object>> out = read("mtc_out", null);
    out.sort((a, b) -> a.toString().compareTo(b.toString()));
    assertEquals("[[x, 1], [x, 1], [x, 1], [x, 1], [y, 1], [y, 1], [z, 1], [z, 1]]",
                 out.toString());
  }

  @Test
  public void teraSortSortsThroughTheSampledPartitionList() throws Exception {
    table("tera_in", "k:string,v:string", null);
    // 200 distinct keys in scrambled order (TeraSample keeps distinct sampled keys).
    List<Object[]> in = new ArrayList<Object[]>();
    for (int i = 0; i < 200; i++) {
      // Keys are i * 7919 % 100003 written in base 36.
      in.add(new Object[]{Integer.toString(i * 7919 % 100003, 36), "v" + i});
    }
    rows("tera_in", null, in.toArray(new Object[0][]));
    table("tera_sample", "k:string", null);
    table("tera_out", "k:string,v:string", null);
    table("tera_count", "task:bigint,n:bigint", null);
    main(TeraSample.class, "tera_in", "tera_sample", "50");
    // The sample table holds the 50 keys asked for.
    assertEquals(50, read("tera_sample", null).size());
    main(TeraSort.class, "tera_in", "tera_out", "tera_sample", "tera_count");
    List<List<Object>> out = read("tera_out", null);
    assertEquals(200, out.size());
    // Each key must be no greater than the next, so the output is sorted as a whole.
    for (int i = 1; i < out.size(); i++) {
      assertTrue(((String) out.get(i - 1).get(0)).compareTo((String) out.get(i).get(0)) <= 0);
    }
    // The count table has one row: task 0 with all 200 rows.
    assertEquals(Arrays.asList(Arrays.asList(0L, 200L)), read("tera_count", null));
    // A second run overwrites the table resource made by the first.
    main(TeraSort.class, "tera_in", "tera_out", "tera_sample", "tera_count");
  }

  @Test
  public void teraPartitionerSplitsAtEvenlySpacedSamples() throws Exception {
    table("tera_keys", "k:string", null);
    List<Object[]> keys = new ArrayList<Object[]>();
    for (char c = 'a'; c <= 'l'; c++) {
      keys.add(new Object[]{String.valueOf(c)});
    }
    rows("tera_keys", null, keys.toArray(new Object[0][]));
    // Stores tera_keys as the table resource keys_res through the old client; configure reads it
    // back by the name set in "resource.partition.name".
    new com.aliyun.openservices.odps.resources.Resource(
        new com.aliyun.openservices.odps.Project(
            com.aliyun.odps.util.OdpsConnectionFactory.getODPSConnection(), "local"), "keys_res")
        .fromTable("tera_keys", null, com.aliyun.openservices.odps.SaveOption.CREATE_NEW);
    JobConf job = new JobConf();
    job.setNumReduceTasks(3);
    job.set("resource.partition.name", "keys_res");
    TeraPartitioner p = new TeraPartitioner();
    // Twelve samples and 3 reducers give step 12 / 3 = 4, so the split points are the samples at
    // indexes 4 and 8: "e" and "i".
    p.configure(job);
    // Split points are the 4th and 8th of the 12 sorted samples: "e" and "i".
    assertEquals(0, p.getPartition(new Text("a"), null, 3));
    // "dz" sorts before "e": binarySearch returns -1, so the partition is 0.
    assertEquals(0, p.getPartition(new Text("dz"), null, 3));
    // A key equal to a split point goes to the partition above it: "e" is found at index 0, so the
    // partition is 1.
    assertEquals(1, p.getPartition(new Text("e"), null, 3));
    assertEquals(1, p.getPartition(new Text("hz"), null, 3));
    assertEquals(2, p.getPartition(new Text("i"), null, 3));
    // "zz" sorts after both split points: insertion point 2, partition 2.
    assertEquals(2, p.getPartition(new Text("zz"), null, 3));
  }
}
