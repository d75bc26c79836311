/*
 * Drives the vector search command line end to end against a local warehouse and a local OSS root,
 * both temp directories named through system properties. Setup creates small tables partitioned by
 * pt=1 with 3-dimensional vectors, categories, ground truth and knn results. The tests run the
 * full pipeline and the category pipeline until they stop at the native index build, check option
 * parsing, run the recall tool, start the k-means graph job and submit a cluster request. All
 * tests share the warehouse and the static Odps handle, and some create more tables, so table
 * names must stay unique.
 */
package com.alibaba.proxima2.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.pipeline.odps.graph.KmeansAggregator;
import com.alibaba.proxima2.ce.pipeline.odps.graph.KmeansVertex;
import com.alibaba.proxima2.ce.pipeline.odps.graph.KmeansVertexReader;
import com.alibaba.proxima2.ce.pipeline.odps.mr.BuildHashMapper;
import com.alibaba.proxima2.ce.tool.RecallTool;
import com.alibaba.proxima2.ce.utils.ConfigParser;
import com.alibaba.proxima2.ce.utils.VolumeUtil;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.conf.Configured;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.job.JobRunner;
import com.aliyun.odps.mapred.JobStatus;
import com.aliyun.odps.mapred.RunningJob;
import com.aliyun.odps.tunnel.TableTunnel;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/** The vector search jobs on the SDK stand-in's local hosts, over a temp warehouse. */
public class ProximaCEJobsTest {

  /**
   * Root of the OSS directory tree; the runner test checks that the bucket folder appears under
   * it.
   */
  private static Path oss;
  private static Odps odps;

  /**
   * Options and values alternate, so the values sit at odd indexes: 1 is the doc table, 5 the
   * query table and 9 the output table, which some tests overwrite. -dimension is the last pair,
   * so dropping the final two entries removes it.
   */
  private static final String[] REQUIRED = {"-doc_table", "doc", "-doc_table_partition", "1",
      "-query_table", "query", "-query_table_partition", "1", "-output_table", "knn_out",
      "-output_table_partition", "1", "-data_type", "float", "-dimension", "3"};
  /**
   * VolumeUtil refuses to build the external volume without an OSS endpoint and bucket, so every
   * pipeline run passes these.
   */
  private static final String[] OSS = {"-oss_bucket", "bucket", "-oss_endpoint", "127.0.0.1",
      "-oss_access_id", "id", "-oss_access_key", "key"};

  @BeforeClass
  public static void warehouse() throws Exception {
    // Must be set before any Odps object or tunnel is created, since they are read from here.
    System.setProperty("odps.local.warehouse", Files.createTempDirectory("wh").toString());
    oss = Files.createTempDirectory("oss");
    System.setProperty("oss.local.root", oss.toString());
    odps = new Odps(new AliyunAccount("", ""));
    odps.setDefaultProject("local");
    // Each vector is three "~"-separated numbers, matching -dimension 3; d0 and d1 lie near the
    // origin and d2 and d3 lie near (5,5,5).
    String[][] vectors = {{"d0", "0~0~1"}, {"d1", "0~1~1"}, {"d2", "5~5~5"}, {"d3", "5~6~5"}};
    table("doc", new String[]{"pk", "vector"}, vectors);
    table("query", new String[]{"pk", "vector"}, new String[][]{{"q0", "0~0~1"}, {"q1", "5~5~5"}});
    String[] knn = {"pk", "knn_result", "score"};
    // Ground truth gives two neighbours per query; the knn table at the end of setup gives d2 as
    // q0's second neighbour, where the ground truth has d1.
    table("gt", knn, new String[][]{{"q0", "d0", "0.0"}, {"q0", "d1", "1.0"}, {"q1", "d2", "0.0"}, {"q1", "d3", "1.0"}});
    String[] cdoc = {"pk", "vector", "category"};
    // Categories 1 and 2 hold two docs each and category 3 holds one, which the category test's
    // threshold of 2 relies on.
    table("cdoc", cdoc, new String[][]{{"d0", "0~0~1", "1"}, {"d1", "0~1~1", "1"}, {"d2", "5~5~5", "2"},
        {"d3", "5~6~5", "2"}, {"d4", "9~9~9", "3"}});
    table("cquery", cdoc, new String[][]{{"q0", "0~0~1", "1"}, {"q1", "5~5~5", "2"}, {"q2", "9~9~8", "3"}});
    table("knn", knn, new String[][]{{"q0", "d0", "0.0"}, {"q0", "d2", "75.0"}, {"q1", "d2", "0.0"}, {"q1", "d3", "1.0"}});
  }

  /**
   * Column types come from the name: score is DOUBLE, category and any name in bigints are BIGINT,
   * the rest are STRING. Each table gets the single partition pt=1, filled through a tunnel
   * upload.
   */
  private static void table(String name, String[] cols, String[][] rows, String... bigints) throws Exception {
    java.util.List<String> bigint = new java.util.ArrayList<>(java.util.Arrays.asList(bigints));
    bigint.add("category");
    TableSchema schema = new TableSchema();
    for (String c : cols) {
      schema.addColumn(new Column(c, c.equals("score") ? OdpsType.DOUBLE
          : bigint.contains(c) ? OdpsType.BIGINT : OdpsType.STRING));
    }
    schema.addPartitionColumn(new Column("pt", OdpsType.STRING));
    odps.tables().create(name, schema);
    PartitionSpec pt = new PartitionSpec("pt=1");
    odps.tables().get(name).createPartition(pt);
    TableTunnel.UploadSession up = new TableTunnel(odps).createUploadSession("local", name, pt);
    RecordWriter w = up.openRecordWriter(0);
    for (String[] row : rows) {
      Record r = up.newRecord();
      for (int i = 0; i < row.length; i++) {
        // Each cell string is converted to the type picked for its column, so the record matches
        // the schema.
        r.set(i, cols[i].equals("score") ? (Object) Double.valueOf(row[i])
            : bigint.contains(cols[i]) ? (Object) Long.valueOf(row[i]) : row[i]);
      }
      w.write(r);
    }
    w.close();
    // Commits block 0, the block the writer was opened on; the rows appear only after the commit.
    up.commit(new Long[]{0L});
  }

  private static String[] args(String[]... parts) {
    // Concatenates the option groups in order, so REQUIRED's indexes stay unchanged at the front.
    return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
  }

  /**
   * Walks the cause chain for a LinkageError whose message mentions proxima, telling the expected
   * native-library failure apart from any other error.
   */
  private static boolean nativeFailure(Throwable t) {
    for (; t != null; t = t.getCause()) {
      if (t instanceof LinkageError && String.valueOf(t.getMessage()).contains("proxima")) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void runnerRunsPipelineUpToTheNativeIndexBuild() throws Exception {
    // Captures every log event on the root logger; it is detached in finally so that later tests
    // do not keep collecting into it.
    ListAppender<ILoggingEvent> logs = new ListAppender<>();
    logs.start();
    ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(logs);
    try {
      ProximaCERunner.main(args(REQUIRED, OSS));
      fail("the index build needs the native engine");
    } catch (ProximaCEException e) {
      // The run must end with this exact error code and not with any other failure.
      assertEquals(20007, e.getCode());
    } finally {
      ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).detachAppender(logs);
    }
    // parsing made the output table and the external volume over the OSS directory
    assertTrue(odps.tables().exists("knn_out"));
    // Parsing again yields the same volume name, since the name is derived only from the output
    // table (or the external volume option).
    PipelineContext ctx = ConfigParser.parse(args(REQUIRED, OSS));
    assertTrue(odps.volumes().exists(VolumeUtil.getVolumeName(ctx)));
    assertTrue(Files.isDirectory(oss.resolve("bucket")));
    // segmentation counted the tables, the temp-table MR jobs ran, the build mapper started
    assertTrue(logs.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("docCount: 4 , queryCount: 2")));
    assertTrue(logs.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("PrimaryKey job done")));
    assertTrue(logs.list.stream().anyMatch(e -> e.getLoggerName().equals(BuildHashMapper.class.getName())));
    assertTrue(logs.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("Start to execute CleanUpWorker")));
  }

  @Test
  public void categoryRunSplitsBigCategoriesIntoPartitionsUpToTheNativeBuild() throws Exception {
    // Swaps in the category tables and output table at the value indexes 1, 5 and 9, and appends a
    // threshold of 2.
    String[] category = args(REQUIRED, OSS, new String[]{"-category_threshold", "2"});
    category[1] = "cdoc";
    category[5] = "cquery";
    category[9] = "cknn_out";
    ListAppender<ILoggingEvent> logs = new ListAppender<>();
    logs.start();
    ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(logs);
    try {
      ProximaCERunner.main(category);
      fail("the index builds need the native engine");
    } catch (ProximaCEException e) {
      assertEquals(20007, e.getCode());
    } finally {
      ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).detachAppender(logs);
    }
    // categories 1 and 2 (two docs each) are big, 3 is small; each big one ran its build mapper
    assertTrue(logs.list.stream().anyMatch(e -> e.getFormattedMessage().equals("big category set:[1, 2]")));
    // Each big category is counted on its own: two docs and one query each (q0 is in category 1,
    // q1 in category 2).
    assertEquals(2, logs.list.stream().filter(e -> e.getFormattedMessage().startsWith("docCount: 2 , queryCount: 1")).count());
    assertTrue(logs.list.stream().anyMatch(e -> e.getLoggerName().equals(BuildHashMapper.class.getName())));
  }

  @Test
  public void missingRequiredOptionIsRefused() throws Exception {
    // Drops the final "-dimension" "3" pair.
    String[] noDimension = java.util.Arrays.copyOf(REQUIRED, REQUIRED.length - 2);
    try {
      ConfigParser.parse(args(noDimension, OSS));
      fail();
    } catch (ProximaCEException e) {
      // The error text must name the missing option.
      assertTrue(e.getMessage(), e.toString().contains("dimension"));
    }
  }

  @Test
  public void projectQualifiedTableNamesPassTheTableChecks() throws Exception {
    String[] qualified = args(REQUIRED, OSS);
    qualified[1] = "local.doc";
    qualified[5] = "local.query";
    // Project-qualified names such as local.doc must parse and be kept exactly as given.
    PipelineContext ctx = ConfigParser.parse(qualified);
    assertEquals("local.doc", ctx.getConfig().getDocTable());
  }

  /** Runs RecallTool on partition 1 of the three tables and returns what it prints. */
  private static String recall(String query, String groundTruth, String knn, String topk) throws Exception {
    // Captures what RecallTool prints by swapping System.out; the original stream is restored in
    // finally, even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      RecallTool.main(new String[]{"-query_table", query, "-query_partition", "1",
          "-ground_truth_table", groundTruth, "-ground_truth_partition", "1", "-knn_table", knn,
          "-knn_partition", "1", "-topk", topk});
    } finally {
      System.setOut(out);
    }
    return buf.toString();
  }

  @Test
  public void recallToolComputesRecallAgainstGroundTruth() throws Exception {
    // With "1,2", recall is reported at 1 and at 2. At 1, both q0 (d0) and q1 (d2) hit, giving
    // 1.0. At 2, q0 finds d0 but not d1 and q1 finds d2 and d3, so 3 of 4 give 0.75.
    String printed = recall("query", "gt", "knn", "1,2");
    // q0: top-2 holds d0 but not d1; q1 matches fully
    assertTrue(printed, printed.contains("1 -> 1.0"));
    assertTrue(printed, printed.contains("2 -> 0.75"));
  }

  @Test
  public void recallToolMatchesBigintPksInNumericOrder() throws Exception {
    String[] knn = {"pk", "knn_result", "score"};
    // pk is BIGINT here; as numbers 9 sorts before 10, but as text "10" sorts before "9".
    table("iquery", new String[]{"pk", "vector"}, new String[][]{{"9", "0~0~1"}, {"10", "5~5~5"}}, "pk");
    table("igt", knn, new String[][]{{"9", "d0", "0.0"}, {"10", "d2", "0.0"}}, "pk");
    table("iknn", knn, new String[][]{{"10", "d2", "0.0"}}, "pk");
    String printed = recall("iquery", "igt", "iknn", "1");
    // knn has no row for pk 9; pk 9 sorts before 10, so pk 10 still matches
    assertTrue(printed, printed.contains("1 -> 1.0"));
  }

  @Test
  public void kmeansGraphJobLoadsPointsAndStopsAtTheNativeMeasure() throws Exception {
    PipelineContext ctx = ConfigParser.parse(args(REQUIRED, OSS));
    // The k-means graph job gets its reader, vertex and aggregator, reads the doc table and writes
    // knn_out. The pipeline context travels as a string under pipelineContext, and at most 3
    // iterations are allowed.
    GraphJob job = new GraphJob();
    job.setGraphLoaderClass(KmeansVertexReader.class);
    job.setVertexClass(KmeansVertex.class);
    job.setAggregatorClass(KmeansAggregator.class);
    job.addInput(TableInfo.builder().tableName("doc").partSpec("pt=1").build());
    job.addOutput(TableInfo.builder().tableName("knn_out").partSpec("pt=1").build());
    job.set("pipelineContext", ctx.toString());
    job.setMaxIteration(3);
    try {
      job.run();
      fail("the k-means distance is the native engine's");
    } catch (Throwable t) {
      // Any throwable passes only if its cause chain holds the native linkage failure; the
      // throwable's text is the failure message.
      assertTrue(String.valueOf(t), nativeFailure(t));
    }
  }

  @Test
  public void graphScopeRunnerSubmitsTheClusterRequest() throws Exception {
    // Account, endpoint and project settings are placed in system properties before the runner is
    // created.
    System.setProperty("odps.access.id", "id");
    System.setProperty("odps.access.key", "key");
    System.setProperty("odps.end.point", "http://127.0.0.1/api");
    System.setProperty("odps.project.name", "local");
    // Loaded by name through reflection and cast to JobRunner.
    JobRunner runner = (JobRunner) Class.forName("com.aliyun.odps.graph.job.GraphScopeJobRunner")
        .getDeclaredConstructor().newInstance();
    Configuration conf = new Configuration();
    try {
      ((Configured) runner).setConf(conf);
      runner.submit();
      fail();
    } catch (com.aliyun.odps.OdpsException e) {
      // A submit without graphscope.submit.project must fail and name that key.
      assertTrue(e.getMessage().contains("graphscope.submit.project"));
    }
    // With the project and the AM image set, submit returns a running job.
    conf.set("graphscope.submit.project", "local");
    conf.set("graphscope.am.image", "gs:1");
    RunningJob job = runner.submit();
    assertNotNull(job.getInstanceID());
    // The handle must report completion, no success and FAILED status right after submit.
    assertTrue(job.isComplete());
    // no Cupid master exists locally, so the cluster instance ends failed
    assertFalse(job.isSuccessful());
    assertEquals(JobStatus.FAILED, job.getJobStatus());
  }
}
