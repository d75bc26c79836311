/*
 * Tests jobs, saved jobs, instance termination, paging and roles against a local REST service. The
 * service is started once for the class with port 0, and its actual port is read back through
 * getPort; a temporary folder serves as its warehouse. All tests share the demo project, so
 * tables, jobs and instances made by one test remain while the class runs. Most tests run a job,
 * wait for it, then read back what the service recorded: status, results, logs, and the job as the
 * service parsed it.
 */
package com.aliyun.openservices.odps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.openservices.odps.authorization.User;
import com.aliyun.openservices.odps.common.ListIterator;
import com.aliyun.openservices.odps.jobs.CTRTask;
import com.aliyun.openservices.odps.jobs.DTTask;
import com.aliyun.openservices.odps.jobs.Job;
import com.aliyun.openservices.odps.jobs.JobInstance;
import com.aliyun.openservices.odps.jobs.JobInstanceListing;
import com.aliyun.openservices.odps.jobs.LogType;
import com.aliyun.openservices.odps.jobs.MapReduceJobConf;
import com.aliyun.openservices.odps.jobs.MapReduceTask;
import com.aliyun.openservices.odps.jobs.Property;
import com.aliyun.openservices.odps.jobs.SqlTask;
import com.aliyun.openservices.odps.jobs.Task;
import com.aliyun.openservices.odps.jobs.TaskStatus;
import com.aliyun.openservices.odps.jobs.dt.ImportMode;
import com.aliyun.openservices.odps.jobs.dt.LoadDataOptions;
import com.aliyun.openservices.odps.jobs.dt.LoadDataStatement;
import com.aliyun.openservices.odps.jobs.dt.LocalFSDataSource;
import com.aliyun.openservices.odps.jobs.dt.ODPSDataSource;
import com.aliyun.openservices.odps.jobs.xlib.MatrixAlgorithm;
import com.aliyun.openservices.odps.jobs.xlib.internal.MatrixTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import restservice.RestService;

public class JobTest {

  @ClassRule
  public static TemporaryFolder warehouse = new TemporaryFolder();

  static RestService service;
  static Project project;

  @BeforeClass
  public static void startService() throws Exception {
    service = RestService.start(0, warehouse.getRoot());
    ODPSConnection conn = new ODPSConnection("http://127.0.0.1:" + service.getPort(),
                                             new Account("aliyun", "id", "secret"));
    project = new Project(conn, "demo");
  }

  @AfterClass
  public static void stopService() {
    service.stop();
  }

  @Test
  public void sqlJobRunsToSuccessAndItsResultIsRead() throws Exception {
    // The table-creating job runs to completion first, because the summing query reads the sales
    // table it creates.
    Job.run(project, new SqlTask("create",
        "CREATE TABLE sales AS "
        + "SELECT * FROM (VALUES ('east', 3), ('west', 4), ('east', 5)) AS t(region, amount)"))
        .waitForCompletion();

    JobInstance instance = Job.run(project, new SqlTask("sum",
        "SELECT region, SUM(amount) AS total FROM sales GROUP BY region ORDER BY region;"));
    instance.waitForCompletion();

    assertEquals(JobInstance.Status.TERMINATED, instance.getStatus());
    assertEquals(TaskStatus.Status.SUCCESS, instance.getTaskStatus().get("sum").getStatus());
    // The sums trace as east 3+5=8 and west 4. The result is comma-separated text with quoted
    // header names and unquoted values, and every line ends with a newline.
    assertEquals("\"region\",\"total\"\neast,8\nwest,4\n", instance.getResult().get("sum"));
  }

  @Test
  public void mapReduceAndLoadDataTasksReachTheServiceAsJobXml() throws Exception {
    MapReduceJobConf conf = new MapReduceJobConf();
    conf.addProperty(new Property("odps.mapred.map.class", "WordCount$Mapper"));
    conf.addProperty(new Property("odps.mapred.input.tables", "demo.docs"));
    MapReduceTask mr = new MapReduceTask("wordcount");
    mr.setJobConf(conf);

    LoadDataOptions options = new LoadDataOptions();
    options.setDiscardBad(true);
    options.setBadLimit(10);
    LocalFSDataSource source = new LocalFSDataSource("/data/in.txt");
    source.setFieldTerminator(',');
    LoadDataStatement load = new LoadDataStatement(source, new ODPSDataSource("demo", "docs", "ds=1"));
    load.setOptions(options);
    load.setMode(ImportMode.OVERWRITE);
    String statement = "LOAD DATA OPTIONS(DISCARD_BAD=TRUE,BAD_LIMIT=10) FROM '/data/in.txt' "
                       + "FIELDS TERMINATED BY ',' OVERWRITE INTO 'odps://demo/docs/ds=1'";
    // The statement text built from options, source, mode and destination must equal the
    // hand-written string, which the DT task then carries verbatim.
    assertEquals(statement, load.toString());

    // The trailing 1 is the job priority, checked through getPriority below.
    JobInstance instance = Job.run(project, Arrays.<Task>asList(mr, new DTTask("load", statement)), 1);
    instance.waitForCompletion();

    Job job = instance.getJob();
    assertEquals(1, job.getPriority());
    List<Task> tasks = job.getTasks();
    MapReduceTask sentMr = (MapReduceTask) tasks.get(0);
    assertEquals("wordcount", sentMr.getName());
    assertTrue(sentMr.getJobConf().getProperties()
                   .contains(new Property("odps.mapred.map.class", "WordCount$Mapper")));
    // Exactly the two properties added to the conf come back, with none dropped or added.
    assertEquals(2, sentMr.getJobConf().getProperties().size());
    assertEquals(statement, ((DTTask) tasks.get(1)).getStatement());
    assertEquals(1, tasks.get(1).getConfig().getProperties().size()); // the run's guid
    // The MapReduce task runs on the local MapReduce host, where its input table is missing, so
    // the task after it is cancelled.
    assertEquals(TaskStatus.Status.FAILED, instance.getTaskStatus().get("wordcount").getStatus());
    assertEquals(TaskStatus.Status.CANCELLED, instance.getTaskStatus().get("load").getStatus());
  }

  @Test
  public void ctrTaskReachesTheServiceWithItsMethodAndSettings() throws Exception {
    JobInstance instance = Job.run(project, new CTRTask("ctr", "train", "{\"iter\":10}"));
    instance.waitForCompletion();

    CTRTask sent = (CTRTask) instance.getJob().getTasks().get(0);
    assertEquals("train", sent.getMethod());
    assertEquals("{\"iter\":10}", sent.getCtrConf());
    assertEquals(TaskStatus.Status.SUCCESS, instance.getTaskStatus().get("ctr").getStatus());
  }

  /** MatrixAlgorithm's main runs its SVD task in the project its connection settings name. */
  @Test
  public void matrixAlgorithmMainRunsItsTaskInTheConfiguredProject() throws Exception {
    // Keys and values alternate in one array, so both loops step by two. The settings point
    // MatrixAlgorithm at this test's service and at the matrix project.
    String[] settings = {"odps.endpoint", "http://127.0.0.1:" + service.getPort(), "odps.access.id", "id",
                         "odps.access.key", "secret", "odps.project.name", "matrix"};
    for (int i = 0; i < settings.length; i += 2) {
      System.setProperty(settings[i], settings[i + 1]);
    }
    try {
      MatrixAlgorithm.main(new String[0]);
    } finally {
      // The system properties are cleared in finally, so later code in the same JVM does not see
      // them even when main throws.
      for (int i = 0; i < settings.length; i += 2) {
        System.clearProperty(settings[i]);
      }
    }

    Project matrix = new Project(project.getConnection(), "matrix");
    // With every listing argument null or false, the test expects exactly one instance, the one
    // main started in the matrix project.
    JobInstanceListing listing = matrix.listJobInstances(null, null, null, null, null, null, false);
    assertEquals(1, listing.instances.size());
    JobInstance instance = new JobInstance(matrix, listing.instances.get(0).getName());
    // The instance found through the listing is waited on before its job and task status are read.
    instance.waitForCompletion();
    assertTrue(instance.getJob().getTasks().get(0) instanceof MatrixTask);
    assertEquals(TaskStatus.Status.SUCCESS, instance.getTaskStatus().get("matrixtask").getStatus());
  }

  @Test
  public void listIteratorFetchesTheNextPageForNext() {
    final Iterator<List<String>> pages = Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c"),
                                                       Collections.<String>emptyList()).iterator();
    // Pages are served from a fixed list: two items, then one, then an empty page. The empty third
    // page lets the iterator find nothing after c, and pages.next would throw if a fourth page
    // were requested.
    Iterator<String> it = new ListIterator<String>() {
      @Override
      protected List<String> list() {
        return pages.next();
      }
    };
    assertEquals("a", it.next());
    assertEquals("b", it.next());
    assertEquals("c", it.next());
    assertFalse(it.hasNext());
  }

  @Test
  public void savedJobIsLoadedStartedAndDeleted() throws Exception {
    Job job = new Job(project, "nightly");
    job.setComment("sums");
    job.setTasks(Arrays.<Task>asList(new SqlTask("one", "SELECT 1 AS x;")));
    // CREATE_NEW stores the job under the name nightly; a second Job object then reads it back by
    // that name.
    job.save(SaveOption.CREATE_NEW);

    Job loaded = new Job(project, "nightly");
    loaded.load();
    assertEquals("sums", loaded.getComment());
    JobInstance instance = loaded.start();
    instance.waitForCompletion();
    assertEquals("\"x\"\n1\n", instance.getResult().get("one"));
    // The SQL task's STDOUT log repeats its result text, and its STDERR log is empty.
    assertEquals("\"x\"\n1\n", instance.getLog("one", LogType.STDOUT, null));
    assertEquals("", instance.getLog("one", LogType.STDERR, null));

    // After the delete, calling load again on the object still held must raise an ODPSException
    // with error code NoSuchObject.
    Job.delete(project, "nightly");
    try {
      loaded.load();
      fail("a deleted job is gone");
    } catch (ODPSException e) {
      assertEquals("NoSuchObject", e.getErrorCode());
    }
  }

  @Test
  public void terminatedInstanceCancelsItsTasks() throws Exception {
    // SLEEP is bound to Thread.sleep, so the query runs for about two seconds, long enough to be
    // terminated while running.
    JobInstance instance = Job.run(project, new SqlTask("slow",
        "CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep';SELECT 1 AS x FROM (VALUES (SLEEP(2000)))"));
    // Half a second gives the task time to start before terminate is sent.
    Thread.sleep(500);
    instance.terminate();
    assertEquals(TaskStatus.Status.CANCELLED, instance.getTaskStatus().get("slow").getStatus());
    instance.waitForCompletion();
    // Waiting past the two-second sleep checks that the cancelled task keeps its status once the
    // query would have finished.
    Thread.sleep(2500);
    assertEquals(TaskStatus.Status.CANCELLED, instance.getTaskStatus().get("slow").getStatus());
  }

  @Test
  public void roleWithCapitalsIsDeletedByItsName() throws Exception {
    // A role with a capital letter is added, then removed through deleteRoles with the same
    // spelling; the role list must then be empty.
    User user = new User(project, "alice");
    user.addRole("Admin");
    user.deleteRoles(Arrays.asList("Admin"));
    assertEquals(Collections.<String>emptyList(), user.listRoles());
  }
}
