/*
 * Runs the graph example drivers through their mains against a local REST service backed by a
 * temporary warehouse, checking their output tables, exit statuses or printed text. The last test
 * uses the interactive GraphEngine to load a graph, query it, list it and unload it. Each test
 * creates its own tables in the warehouse shared by the class, and tests that set system
 * properties or System.out restore them in finally blocks.
 */
package com.aliyun.odps.graph.examples;

import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.main;
import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.read;
import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.rows;
import static com.aliyun.odps.mapreduce.examples.LocalWarehouse.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.odps.Function;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.graph.JobConf;
import com.aliyun.odps.graph.analysis.GraphEngine;
import com.aliyun.odps.graph.analysis.GraphEngineFactory;
import com.aliyun.odps.graph.analysis.GraphInfo;
import com.aliyun.odps.graph.analysis.GraphResult;
import com.aliyun.odps.graph.analysis.TextResult;
import com.aliyun.odps.graph.benchmark.PageRankBenchmark;
import com.aliyun.odps.graph.examples.functiontest.TestPriority;
import com.aliyun.odps.graph.examples.functiontest.TestReadSpecifiedCols;
import com.aliyun.odps.graph.examples.functiontest.TestSetAlias;
import com.aliyun.odps.graph.examples.functiontest.failover.TestLoadCheckpoint;
import com.aliyun.odps.graph.examples.functiontest.failover.TestSetupFailover;
import com.aliyun.odps.graph.examples.udf.GetEdgeUDF;
import com.aliyun.odps.graph.examples.udf.GetNeighborVertex;
import com.aliyun.odps.graph.examples.udf.GetVertexUDF;
import com.aliyun.odps.graph.examples.udf.SSSPLoadUDF;
import com.aliyun.odps.graph.udf.RawVertex;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.odps.mapreduce.examples.LocalWarehouse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import restservice.RestService;

/** The graph examples run from their mains, and interactive queries, on the local graph host. */
public class GraphExamplesTest {

  private static File warehouse;
  private static RestService rest;

  /**
   * Starts the service on a free port (0) over the new warehouse and points the client endpoint
   * and access properties at it; tearDown stops it and clears the endpoint.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    warehouse = LocalWarehouse.create();
    rest = RestService.start(0, warehouse);
    OdpsConf.getInstance().setEndpoint("http://127.0.0.1:" + rest.getPort());
    System.setProperty("odps.access.id", "id");
    System.setProperty("odps.access.key", "key");
  }

  @AfterClass
  public static void tearDown() {
    rest.stop();
    OdpsConf.getInstance().setEndpoint(null);
  }

  @Test
  public void pageRankRanksAfterOneStep() throws Exception {
    // Edges are comma-separated target ids: vertex 1 links to 2 and 3, vertex 2 to 3, and vertex 3
    // to 1.
    table("pr_in", "id:bigint,edges:string", null);
    rows("pr_in", null, new Object[]{1L, "2,3"}, new Object[]{2L, "3"}, new Object[]{3L, "1"});
    table("pr_out", "id:bigint,rank:double", null);
    main(PageRankBenchmark.class, "1", "pr_in", "pr_out", "nocombine");
    List<List<Object>> out = read("pr_out", null);
    // One step from rank 1/3 each: vertex 3 gets 1/6 from vertex 1 (two out-edges) and 1/3 from
    // vertex 2, so its rank is 0.05 + 0.85 / 2; the array is indexed by id - 1.
    double[] expected = {0.05 + 0.85 / 3, 0.05 + 0.85 / 6, 0.05 + 0.85 / 2};
    assertEquals(3, out.size());
    for (List<Object> row : out) {
      int id = ((Long) row.get(0)).intValue();
      assertEquals(expected[id - 1], (Double) row.get(1), 1e-6);
    }
  }

  @Test
  public void kmeansFindsTwoCenters() throws Exception {
    table("km_in", "x:double,y:double", null);
    rows("km_in", null, new Object[]{0.0, 0.0}, new Object[]{0.0, 1.0},
         new Object[]{10.0, 10.0}, new Object[]{10.0, 11.0});
    table("km_out", "k:bigint,x:double,y:double", null);
    main(TestPriority.class, "km_in", "km_out", "1");
    // Each center is the mean of one pair of nearby points: (0, 0.5) and (10, 10.5).
    assertEquals("[[0, 0.0, 0.5], [1, 10.0, 10.5]]", read("km_out", null).toString());
  }

  @Test
  public void setAliasJobComesFromTheConfFileWithItsResources() throws Exception {
    // The job below is configured only from an XML conf file and the three cache resources written
    // next: a plain file, a gzipped tar archive, and a table resource whose file holds the table
    // name alias_src.
    table("alias_src", "id:string", null);
    rows("alias_src", null, new Object[]{"0"});
    Path res = Warehouse.resourceDir(LocalWarehouse.PROJECT);
    Files.createDirectories(res);
    Files.write(res.resolve("alias_file"), "hello\n".getBytes(StandardCharsets.UTF_8));
    Files.write(res.resolve("alias_table"), "alias_src".getBytes(StandardCharsets.UTF_8));
    try (OutputStream tar = new GZIPOutputStream(
        Files.newOutputStream(res.resolve("alias_archive.tar.gz")))) {
      for (String name : new String[]{"a.txt", "subdir/a.txt"}) {
        // A tar entry: its 512-byte header (name, octal size, regular file), the padded data.
        byte[] header = new byte[512];
        System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, header, 0, name.length());
        // The size field at offset 124 holds 6 in octal, the length of "hello\n"; the type flag at
        // 156 marks a regular file.
        System.arraycopy("00000000006".getBytes(StandardCharsets.UTF_8), 0, header, 124, 11);
        header[156] = '0';
        tar.write(header);
        tar.write(Arrays.copyOf("hello\n".getBytes(StandardCharsets.UTF_8), 512));
      }
      // Two zero blocks of 512 bytes end the tar archive.
      tar.write(new byte[1024]);
    }
    String c = TestSetAlias.class.getName();
    // The job's classes are nested classes of TestSetAlias, named with "$"; the input tables value
    // keeps its two trailing tab separators.
    String[][] settings = {{"my.name", "TestSetAlias"}, {"alias_table.srctable", "alias_src"},
        {JobConf.INPUT_TABLES, "alias_src\t\t"}, {JobConf.VERTEX_CLASS, c + "$VertexClass"},
        {JobConf.GRAPH_LOADER_CLASS, c + "$VertexReaderClass"},
        {JobConf.PARTITIONER_CLASS, c + "$PartitionerClass"},
        {JobConf.COMBINER_CLASS, c + "$CombinerClass"},
        {JobConf.AGGREGATOR_CLASSES, c + "$AggregatorClass"},
        {JobConf.WORKER_COMPUTER_CLASS, c + "$WorkerComputerClass"}};
    StringBuilder xml = new StringBuilder("<configuration>");
    for (String[] kv : settings) {
      // Tabs go in as the character reference &#9;, which an XML parser reads back as a tab.
      xml.append("<property><name>").append(kv[0]).append("</name><value>")
          .append(kv[1].replace("\t", "&#9;")).append("</value></property>");
    }
    File conf = new File(warehouse, "set_alias.xml");
    Files.write(conf.toPath(), xml.append("</configuration>").toString().getBytes(StandardCharsets.UTF_8));
    System.setProperty("odps.job.conf", conf.getPath());
    System.setProperty("odps.cache.resources", "alias_file,alias_archive.tar.gz,alias_table");
    // The properties are cleared in finally so that later tests in the same JVM do not pick up
    // this conf file or resource list.
    try {
      assertEquals(0, main(TestSetAlias.class));
    } finally {
      System.clearProperty("odps.job.conf");
      System.clearProperty("odps.cache.resources");
    }
  }

  @Test
  public void loadCheckpointLoaderPrefixesIdsWithItsWorker() throws Exception {
    // Two partitions of one row each, so the loader reads from more than one partition.
    table("ckpt_in", "v:string", "pt:string");
    rows("ckpt_in", "pt=1", new Object[]{"a"});
    rows("ckpt_in", "pt=2", new Object[]{"b"});
    // Holds the driver's exit status or the exception it threw, set by the job thread and read
    // after it ends.
    final Object[] status = new Object[1];
    Thread job = new Thread(() -> {
      try {
        status[0] = main(TestLoadCheckpoint.class, "ckpt_in", "2");
      } catch (Exception e) {
        status[0] = e;
      }
    });
    job.start();
    // The loader's setup sleeps past the service's load checkpoint limit; cut each sleep short.
    while (job.isAlive()) {
      // Only a timed wait inside MyLoader.setup is interrupted, so other waits of the job run
      // normally.
      if (job.getState() == Thread.State.TIMED_WAITING
          && Arrays.toString(job.getStackTrace()).contains("MyLoader.setup")) {
        job.interrupt();
      }
      // Polls every 10 ms until the job thread ends.
      job.join(10);
    }
    // An exception stored in place of a status fails this equality and shows up in the message.
    assertEquals(0, status[0]);
  }

  @Test
  public void loaderReadsTheColumnsPickedByNameWithTheirTypes() throws Exception {
    table("cols_in", "a:string,b:bigint,c:double", null);
    rows("cols_in", null, new Object[]{"x", 1L, 1.5}, new Object[]{"y", 2L, 2.5});
    // The same table read whole and as columns c, a: the loader checks each record's fields
    // against the schema the old client reads.
    assertEquals(0, main(TestReadSpecifiedCols.class, "cols_in|c|a", "cols_in"));
  }

  @Test
  public void setupFailoverRerunsTheJob() throws Exception {
    table("fo_in", "v:string", null);
    rows("fo_in", null, new Object[]{"a"}, new Object[]{"b"});
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // System.out is swapped for an auto-flushing capture and restored in finally, even if the
    // driver throws.
    System.setOut(new PrintStream(captured, true));
    try {
      main(TestSetupFailover.class, "fo_in", "2");
    } finally {
      System.setOut(out);
    }
    // The rerun setup prints this line, so its presence shows the job ran setup again after the
    // failure.
    assertTrue(captured.toString().contains("setup after failover"));
  }

  @Test
  public void interactiveGraphLoadQueryListDescribeUnload() throws Exception {
    // Each edges value is "target:distance"; vertex 1 has one edge to 2 of distance 3, and the
    // four vertices form the cycle 1, 2, 3, 4, 1.
    table("sssp_in", "id:string,edges:string", null);
    rows("sssp_in", null, new Object[]{"1", "2:3"}, new Object[]{"2", "3:1"},
         new Object[]{"3", "4:2"}, new Object[]{"4", "1:5"});
    // Registers SSSPLoadUDF as function sssp_load in the local project so that the GLOAD statement
    // below can name it.
    Odps odps = new Odps(new AliyunAccount("id", "key"));
    odps.setDefaultProject(LocalWarehouse.PROJECT);
    Function f = new Function();
    f.setName("sssp_load");
    f.setClassPath(SSSPLoadUDF.class.getName());
    odps.functions().create(f);

    GraphEngine engine = GraphEngineFactory.create("http://127.0.0.1/api", "id", "key",
                                                   LocalWarehouse.PROJECT);
    GraphInfo info = engine.loadGraph("GLOAD GRAPH g FROM sssp_in USING sssp_load();");
    assertEquals("g", info.getGraphAlias());
    assertEquals(4, info.getNumOfVertices());
    assertEquals(4, info.getNumOfEdges());
    // The input is described with its project prefix, "local.sssp_in".
    assertEquals("[\"local.sssp_in\"]", info.getInputDesc().toString());

    GraphResult vertex = (GraphResult) engine.executeQuery(
        "GSELECT " + GetVertexUDF.class.getName() + "('1') FROM g;");
    assertEquals(1, vertex.getVertices().size());
    RawVertex one = vertex.getVertices().get(0);
    assertEquals("2", one.getEdges().get(0).getDestVertexId().toString());
    assertEquals("3", one.getEdges().get(0).getValue().getProperty(new Text("distance")).toString());

    // Hops from vertex 1 along out-edges, at most two.
    GraphResult hops = (GraphResult) engine.executeQuery(
        "GSELECT " + GetNeighborVertex.class.getName() + "('1', '2') FROM g;");
    TreeMap<String, String> steps = new TreeMap<>();
    for (RawVertex v : hops.getVertices()) {
      steps.put(v.getId().toString(), v.getProperty(new Text("steps")).toString());
    }
    // Vertex 1 is 0 hops from itself, 2 is 1 and 3 is 2; vertex 4 is three hops away, past the
    // limit of 2, so it is absent.
    assertEquals("{1=0, 2=1, 3=2}", steps.toString());

    // The edge from 1 to 2, formatted as text by the UDF's result formatter.
    TextResult edge = (TextResult) engine.executeQuery(
        "GSELECT " + GetEdgeUDF.class.getName() + "('1', '2') FROM g;");
    assertEquals("2:{distance=3}\n", edge.getContent());
    edge = (TextResult) engine.executeQuery(
        "GSELECT " + GetEdgeUDF.class.getName() + "('1', '3') FROM g;");
    // Vertex 1's only out-edge goes to 2, so the lookup for 1 to 3 finds nothing.
    assertEquals("edge not found", edge.getContent());

    assertEquals(1, engine.listGraphs().size());
    // Looking the graph up by alias returns the instance that the load created.
    assertEquals(info.getInstanceId(), engine.getGraphInfo("g").getInstanceId());
    engine.unloadGraph("g");
    assertEquals(0, engine.listGraphs().size());
    // After the unload, a query on g must fail with an OdpsException naming the graph.
    try {
      engine.executeQuery("GSELECT " + GetVertexUDF.class.getName() + "('1') FROM g;");
      fail();
    } catch (OdpsException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Graph not loaded: g"));
    }
  }
}
