/*
 * Runs graph commands as interactive GraphTask instances on ODPS and turns their output into
 * GraphInfo or Result objects. The commands are GLOAD, GUNLOAD, GLIST, GDESC and queries. Each
 * public method gets an Odps client from initialize (executeQuery through executeSelect), fills a
 * Task.Properties with "odps.graph.is.interactive" and the command text, and wraps it in a freshly
 * named GraphTask. An InstanceRunner then submits the task, prints instance info and polls until
 * it is done. Load and query tasks also receive the fixed UDF class names below, and the task
 * summary or result text is then parsed. The Odps client and the ExecutionContext are the only
 * state shared across calls.
 */
package com.aliyun.odps.graph.analysis.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Task;
import com.aliyun.odps.Task.Property;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.graph.JobConf;
import com.aliyun.odps.graph.analysis.GraphEngine;
import com.aliyun.odps.graph.analysis.GraphInfo;
import com.aliyun.odps.graph.analysis.Result;
import com.aliyun.odps.graph.analysis.TextResult;
import com.aliyun.odps.task.GraphTask;
import com.aliyun.odps.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * GraphEngine 默认实现
 * 
 */
public class GraphEngineImpl implements GraphEngine {

  /**
   * Tells InstanceRunner which command it is running, which changes how it waits and prints: GLOAD
   * watches the graph stage, GUNLOAD writes "OK" on termination, and GSELECT skips the logview.
   */
  enum GraphTaskType {
    GLOAD, GSELECT, GUNLOAD, GLIST, GDESC
  }

  /**
   * Client-side polling interval in milliseconds, read from a query's JobConf; it falls back to
   * 100 when the key is absent.
   */
  private static final String POLLING_INTERVAL = "graph.analysis.client.polling.interval";

  private static final String INTERACTIVE_IS_SELECT = "odps.graph.interactive.is.select";

  /**
   * Sent to the server with every query: the JobConf's boolean when a JobConf is given, otherwise
   * "false".
   */
  private static final String INTERACTIVE_SYNC_MODE = "odps.graph.interactive.sync.mode";

  /**
   * Fully qualified UDF classes set as the task's vertex, aggregator, loader, resolver,
   * partitioner and computer implementations. Load tasks get all seven; queries get only the
   * vertex, aggregator and the two computers.
   */
  private static final String UDF_GRAPH_LOADER = "com.aliyun.odps.graph.udf.UDFGraphLoader";
  private static final String UDF_LOADING_VERTEX_RESOLVER = "com.aliyun.odps.graph.udf.UDFLoadingVertexResolver";
  private static final String UDF_PARTITIONER = "com.aliyun.odps.graph.udf.UDFPartitioner";
  private static final String UDF_MASTER_COMPUTER = "com.aliyun.odps.graph.udf.UDFMasterComputer";
  private static final String UDF_WORKER_COMPUTER = "com.aliyun.odps.graph.udf.UDFWorkerComputer";
  private static final String UDF_AGGREGATOR = "com.aliyun.odps.graph.udf.UDFAggregator";
  private static final String UDF_VERTEX = "com.aliyun.odps.graph.udf.UDFVertexImpl";

  private ExecutionContext context;

  private Odps odps;

  /**
   * Guards the lazy client build in initialize; the Odps constructor sets it to true up front, so
   * initialize never replaces a supplied client.
   */
  private boolean initialized = false;

  /**
   * Credentials, project and endpoint are read from the context only on the first initialize call,
   * so no client is built here.
   */
  public GraphEngineImpl(ExecutionContext context) {
    this.context = context;
  }

  /**
   * A new ExecutionContext(false) still supplies the priority and the output writer that the
   * runners use.
   */
  public GraphEngineImpl(Odps odps) {
    this.context = new ExecutionContext(false);
    this.odps = odps;
    this.initialized = true;
  }

  /**
   * Synchronized so that concurrent first calls build a single client; a null or empty endpoint
   * leaves the client's default endpoint in place.
   */
  private synchronized void initialize() {
    if (!initialized) {
      initialized = true;
      Account account = new AliyunAccount(context.getAccessId(), context.getAccessKey());
      Odps odps = new Odps(account);
      odps.setDefaultProject(context.getProjectName());
      if (context.getEndpoint() != null && !context.getEndpoint().isEmpty()) {
        odps.setEndpoint(context.getEndpoint());
      }

      this.odps = odps;
    }
  }

  /**
   * 通过GLOAD命令加载图数据到服务端
   * 
   * @param statement
   *          GLOAD命令
   */
  @Override
  public GraphInfo loadGraph(String statement) throws OdpsException {
    return loadGraph(statement, null);
  }

  /**
   * 通过GLOAD命令加载图数据到服务端
   * 
   * @param statement
   *          GLOAD命令
   * @param jobConf
   *          JobConf参数配置
   */
  @Override
  public GraphInfo loadGraph(String statement, JobConf jobConf) throws OdpsException {
    initialize();

    // Each call uses a newly generated task name, and InstanceRunner reads status, result and
    // summary back under this name.
    String taskName = CommonUtils.generateGraphTaskName();
    GraphTask task = new GraphTask(taskName);

    Task.Properties conf = new Task.Properties();

    // The user's JobConf entries are copied first; the interactive flag, the command and the UDF
    // classes are added after them.
    if (jobConf != null) {
      Iterator<Entry<String, String>> it = jobConf.iterator();
      while (it.hasNext()) {
        Entry<String, String> entry = it.next();
        Property pType = new Property(entry.getKey(), entry.getValue());
        conf.addProperty(pType);
      }
    }
    conf.addProperty(new Property("odps.graph.is.interactive", "true"));
    conf.addProperty(new Property("odps.graph.interactive.command", statement));

    conf.addProperty(new Property("odps.graph.vertex.class", UDF_VERTEX));
    conf.addProperty(new Property("odps.graph.aggregator.classes", UDF_AGGREGATOR));
    conf.addProperty(new Property("odps.graph.loader.class", UDF_GRAPH_LOADER));
    conf.addProperty(new Property("odps.graph.loading.vertex.resolver.class",
        UDF_LOADING_VERTEX_RESOLVER));
    conf.addProperty(new Property("odps.graph.partitioner.class", UDF_PARTITIONER));
    conf.addProperty(new Property("odps.graph.worker.computer.class", UDF_WORKER_COMPUTER));
    conf.addProperty(new Property("odps.graph.master.computer.class", UDF_MASTER_COMPUTER));

    // Fixed at "0" for every load, whatever the JobConf holds.
    conf.addProperty(new Property("odps.graph.checkpoint.superstep.frequency", "0"));

    task.setJobConf(conf);
    // Allows 50 consecutive poll errors with a 5 second pause after each, uses the context's
    // priority, and polls every 1000 ms.
    Options options = new Options(50, 5, context.getPriority(), 1000);

    InstanceRunner runner = new InstanceRunner(odps, task, options, context, GraphTaskType.GLOAD);
    runner.submit();
    runner.printInstanceInfo();
    // For GLOAD the wait ends once the stage counter reaches the wait-submit stage, so this can
    // return before the instance terminates; the summary read next describes the loaded graph.
    runner.waitForCompletion();

    Instance.TaskSummary summary = runner.getTaskSummary();
    return GraphInfo.parseTaskSummary(summary);
  }

  /**
   * 通过GUNLOAD命令从服务端卸载指定的图
   * 
   * @param graphName
   *          图别名
   */
  @Override
  public void unloadGraph(String graphName) throws OdpsException {
    initialize();

    // The alias is concatenated without quoting, e.g. "g1" gives "GUNLOAD GRAPH g1".
    String gunloadCommand = "GUNLOAD GRAPH " + graphName;

    String taskName = CommonUtils.generateGraphTaskName();
    GraphTask task = new GraphTask(taskName);

    Task.Properties conf = new Task.Properties();
    conf.addProperty(new Property("odps.graph.is.interactive", "true"));
    conf.addProperty(new Property("odps.graph.interactive.command", gunloadCommand));

    task.setJobConf(conf);
    Options options = new Options(50, 5, context.getPriority(), 1000);

    InstanceRunner runner = new InstanceRunner(odps, task, options, context, GraphTaskType.GUNLOAD);
    runner.submit();
    runner.printInstanceInfo();

    String instanceId = runner.waitForCompletion();

    Instance instance = odps.instances().get(instanceId);
    instance.stop();

  }

  /**
   * 将查询语句提交到服务端并获取结果
   * 
   * @param query
   *          查询语句
   * @return Result对象，详情可以参考
   *         {@link com.aliyun.odps.graph.analysis.Result Result}
   */
  @Override
  public Result executeQuery(String query) throws OdpsException {
    return executeQuery(query, null);
  }

  /**
   * 将查询语句提交到服务端并获取结果
   * 
   * @param query
   *          查询语句
   * @param jobConf
   *          JobConf参数配置
   * @return Result对象，详情可以参考
   *         {@link com.aliyun.odps.graph.analysis.Result Result}
   */
  @Override
  public Result executeQuery(String query, JobConf jobConf) throws OdpsException {
    // No initialize call here; executeSelect makes it before the client is used.
    Task.Properties conf = new Task.Properties();
    conf.addProperty(new Property("odps.graph.interactive.command", query));
    // Queries poll every 100 ms by default, against 1000 ms for the other commands. A JobConf
    // value under POLLING_INTERVAL overrides this; for example, 500 makes the runner poll every
    // half second.
    int interval = 100;
    if (jobConf != null) {
      Iterator<Entry<String, String>> it = jobConf.iterator();
      while (it.hasNext()) {
        Entry<String, String> entry = it.next();
        Property pType = new Property(entry.getKey(), entry.getValue());
        conf.addProperty(pType);
      }
      interval = jobConf.getInt(POLLING_INTERVAL, 100);
      // Sync mode is always sent explicitly, and it is false unless the JobConf sets it to true.
      conf.addProperty(new Property(INTERACTIVE_SYNC_MODE, String.valueOf(jobConf.getBoolean(
          INTERACTIVE_SYNC_MODE, false))));
    } else {
      conf.addProperty(new Property(INTERACTIVE_SYNC_MODE, "false"));
    }

    Options options = new Options(50, 5, context.getPriority(), interval);
    return executeSelect(conf, options);
  }

  private Result executeSelect(Task.Properties conf, Options options) throws OdpsException {
    initialize();

    // These are added after the caller's properties. INTERACTIVE_IS_SELECT marks the task as a
    // query, and no loader, resolver or partitioner class is set.
    conf.addProperty(new Property("odps.graph.is.interactive", "true"));
    conf.addProperty(new Property("odps.graph.vertex.class", UDF_VERTEX));
    conf.addProperty(new Property("odps.graph.aggregator.classes", UDF_AGGREGATOR));
    conf.addProperty(new Property("odps.graph.worker.computer.class", UDF_WORKER_COMPUTER));
    conf.addProperty(new Property("odps.graph.master.computer.class", UDF_MASTER_COMPUTER));
    conf.addProperty(new Property(INTERACTIVE_IS_SELECT, "true"));

    String taskName = CommonUtils.generateGraphTaskName();
    GraphTask task = new GraphTask(taskName);

    task.setJobConf(conf);

    InstanceRunner runner = new InstanceRunner(odps, task, options, context, GraphTaskType.GSELECT);
    runner.submit();
    runner.printInstanceInfo();
    runner.waitForCompletion();

    // The task result must be a JSON object whose "type" is GRAPH or TEXT.
    String result = runner.getResult();
    try {
      // OrderedField keeps the JSON fields in document order, so GraphResultImpl walks each
      // property object in the order the server wrote it.
      JSONObject obj = JSON.parseObject(result, Feature.OrderedField);
      if (!obj.containsKey("type")) {
        throw new RuntimeException("Unexpected result: " + result
            + ", must contain 'type' field");
      }
      // valueOf throws for an unknown name; that exception, like the ones thrown above, is caught
      // below.
      Result.ResultType type = Result.ResultType.valueOf(obj.getString("type"));
      switch (type) {
      case GRAPH:
        // GraphResultImpl reads the vertices and edges from the same parsed object.
        return new GraphResultImpl(obj);
      case TEXT:
        // For example, {"type":"TEXT","content":"3 rows"} yields a TextResult holding "3 rows".
        String content = obj.getString("content");
        return new TextResult(content);
      default:
        throw new RuntimeException("Unexpected result: " + result
            + ", unkown result type: " + type);
      }
    } catch (Exception ex) {
      // Every parse failure, including the checks above, is rethrown as a RuntimeException
      // carrying the raw result text and the cause's message.
      throw new RuntimeException("Unexpected result: " + result
          + ", message: " + ex.getMessage());
    }
  }

  /**
   * 获取服务端已加载的所有图
   * 
   * @return List&lt;GraphInfo&gt; 服务端已加载的所有图的信息
   */
  @Override
  public List<GraphInfo> listGraphs() throws OdpsException {
    initialize();

    String glistCommand = "GLIST GRAPHS";

    String taskName = CommonUtils.generateGraphTaskName();
    GraphTask task = new GraphTask(taskName);

    Task.Properties conf = new Task.Properties();
    conf.addProperty(new Property("odps.graph.is.interactive", "true"));
    conf.addProperty(new Property("odps.graph.interactive.command", glistCommand));

    task.setJobConf(conf);
    Options options = new Options(50, 5, context.getPriority(), 1000);
    InstanceRunner runner = new InstanceRunner(odps, task, options, context, GraphTaskType.GLIST);
    runner.submit();
    runner.printInstanceInfo();
    runner.waitForCompletion();

    // GLIST's result holds one alias per line; blank or whitespace-only lines are skipped and each
    // alias is trimmed before use.
    String[] aliasArray = runner.getResult().split("\n");
    List<GraphInfo> list = new ArrayList<GraphInfo>();
    for (int i = 0; i < aliasArray.length; i++) {
      if (aliasArray[i].trim().equals("")) {
        continue;
      }
      GraphInfo graphInfo = null;
      try {
        // One extra GDESC instance runs per alias, so listing N graphs submits N + 1 task
        // instances.
        graphInfo = getGraphInfoForList(aliasArray[i].trim());
      } catch (OdpsException ex) {
        // ignore
      }
      // An alias whose GDESC fails with an OdpsException is dropped silently, so the list can be
      // shorter than GLIST's output.
      if (graphInfo != null) {
        list.add(graphInfo);
      }
    }
    return list;
  }

  /**
   * Runs the same GDESC task as getGraphInfo, but skips initialize and does not print instance
   * info or a logview. It relies on listGraphs having already built the client.
   */
  private GraphInfo getGraphInfoForList(String graphName) throws OdpsException {
    String gdescCommand = "GDESC " + graphName;

    String taskName = CommonUtils.generateGraphTaskName();
    GraphTask task = new GraphTask(taskName);

    Task.Properties conf = new Task.Properties();
    conf.addProperty(new Property("odps.graph.is.interactive", "true"));
    conf.addProperty(new Property("odps.graph.interactive.command", gdescCommand));

    task.setJobConf(conf);
    Options options = new Options(50, 5, context.getPriority(), 1000);
    InstanceRunner runner = new InstanceRunner(odps, task, options, context, GraphTaskType.GDESC);
    runner.submit();
    runner.waitForCompletion();

    Instance.TaskSummary summary = runner.getTaskSummary();
    return GraphInfo.parseTaskSummary(summary);
  }

  /**
   * 根据图别名来获取指定图的相关信息
   * 
   * @param graphName
   *          图别名
   */
  @Override
  public GraphInfo getGraphInfo(String graphName) throws OdpsException {
    initialize();

    String gdescCommand = "GDESC " + graphName;

    String taskName = CommonUtils.generateGraphTaskName();
    GraphTask task = new GraphTask(taskName);

    Task.Properties conf = new Task.Properties();
    conf.addProperty(new Property("odps.graph.is.interactive", "true"));
    conf.addProperty(new Property("odps.graph.interactive.command", gdescCommand));

    task.setJobConf(conf);
    Options options = new Options(50, 5, context.getPriority(), 1000);
    InstanceRunner runner = new InstanceRunner(odps, task, options, context, GraphTaskType.GDESC);
    runner.submit();
    runner.printInstanceInfo();
    runner.waitForCompletion();

    // The GDESC task summary is parsed by GraphInfo.parseTaskSummary, the same way loadGraph
    // builds its return value.
    Instance.TaskSummary summary = runner.getTaskSummary();
    return GraphInfo.parseTaskSummary(summary);
  }
}
