/*
 * Turns a compiled execution plan and its task descriptions into job launch material. It checks
 * the plan and may switch the job offline, orders tasks by their pipe dependencies, and builds
 * each task's description from its id prefix. It also derives pipe modes and per-pipe
 * distinct-aggregation counts, and assembles JVM options for tasks that run Java UDFs. Other
 * helpers write JSON job files and read, merge and rename the per-operator input split index,
 * machine and pattern files under the local `_job_tmp` directory. Apart from the logger, the only
 * shared state is the static Ip2RegionPath, which analyzeUdf overwrites as it walks expressions.
 */
package com.aliyun.odps.sqltask.job.description;

import alsario.odps.ExpressionProtos;
import alsario.odps.OrderProtos;
import alsario.odps.TypeInfoProtos;
import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.HashAggregateProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;
import alsario.odps.pot.Streamlinewrite;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.compiler.explain.UserFunction;
import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.pot.Table;
import com.aliyun.odps.utils.StringUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class GenerationHelper {
  private static Logger logger = SqlTaskLogger.getLogger();

  /**
   * Returns true whenever it returns at all; rejection comes only as the
   * UnsupportedOperationException. Before that check, the settings object may already have been
   * switched offline, so callers see that change even when an exception follows.
   */
  public static boolean isQualifiedPot(Pot.ExecutionPlan pot, JobSettings settings) {
    //disable online mode for range cluster
    offlineIRangeCluster(pot, settings);

    // reject external and stored-as tables unless splitting through hive bridge or java2 oss
    if(!settings.getBoolOrDefaultVal("odps.sql.split.hive.bridge", false) && !settings.getBoolOrDefaultVal("odps.sql.split.java2.oss", true)) {
      // The unstructured check runs only when the bridge flag and the oss flag are both false; the
      // oss flag defaults to true, so with neither key set the check is skipped.
      if (hasUnstructuredSource(pot.getPot().getTasksList())) {
        throw new UnsupportedOperationException("Unstructured op is not supperted yet.");
      }
    }
    return true;
  }

  /**
   * Stops at the first StreamlineWrite distributed by RANGE in any task and turns online mode off,
   * since one hit is enough; settings stay untouched when no such write exists.
   */
  static void offlineIRangeCluster(Pot.ExecutionPlan pot, JobSettings settings) {
    for(Pot.Task task : pot.getPot().getTasksList()) {
      for(Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        if (!op.hasStreamlineWrite()) continue;
        Streamlinewrite.StreamlineWrite sw = op.getStreamlineWrite();
        if (sw.hasDist() &&  Streamlinewrite.StreamlineWrite.Distribution.RANGE == sw.getDist()) {
          logger.info("Disable online:Range cluster");
          settings.setOnline(false);
          return;
        }
      }
    }
  }

  /**
   * Returns true as soon as a table-scan source or table sink resolves to an external or stored-as
   * table; data sources without a table scan and sinks without a table sink are skipped.
   */
  private static boolean hasUnstructuredSource(List<Pot.Task> tasks) {
    for(Pot.Task task : tasks) {
      for(Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        if (op.hasDataSource()) {
          DataSourceProtos.DataSource dsOp = op.getDataSource();
          if (!dsOp.hasTableScan()) continue;
          Tablescan.TableScan tsOp = dsOp.getTableScan();
          Table table = Table.from(tsOp);
          if (table.isExternal() || table.isStoredAs()) {
            return true;
          }

        } else if (op.hasDataSink() && (op.getDataSink().hasTableSink())) {
          Table table = Table.from(op.getDataSink().getTableSink());
          if (table.isExternal() || table.isStoredAs()) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Fills three caller-supplied containers: id2Task maps each task id to its task, dependence maps
   * each id to the ids of tasks feeding it through pipes, and sortedTasks receives ids so that
   * each comes after all of its sources. An id already present in sortedTasks is not added again.
   */
  public static void topologySortTasks(Pot.ExecutionPlan pot, Map<String, Pot.Task> id2Task, ArrayList<String> sortedTasks,
                                       Map<String, ArrayList<String>> dependence) {
    for(Pot.Task task : pot.getPot().getTasksList()) {
      id2Task.put(task.getId(), task);
      dependence.put(task.getId(), new ArrayList<String>());
    }

    for(Pot.TaskTree.Pipes pipe : pot.getPot().getPipesList()) {
      Pot.AccessPoint src = pipe.getSource();
      Pot.AccessPoint dst = pipe.getDestination();
      // Two pipes between the same pair of tasks add the same source id twice to the list; the
      // HashSet copies below collapse such repeats.
      dependence.get(dst.getTaskId()).add(src.getTaskId());
      if(pipe.getAggregateModeCount() > 0) {
        // When a pipe carries aggregate modes, the entry keyed by the first mode's id is dropped
        // from dependence, so that id takes no part in the sort.
        dependence.remove(pipe.getAggregateMode(0).getId());
      }
    }

    //start topology sort
    Map<String, Set<String>> tmpDep = new HashMap<String, Set<String>>();
    for(Map.Entry<String, ArrayList<String>> it : dependence.entrySet()) {
      Set<String> newValue = new HashSet<String>(it.getValue());
      tmpDep.put(it.getKey(), newValue);
    }
    logger.info("TaskDependence", dependence.toString());

    // Each pass places every task whose remaining sources are already placed and strikes it from
    // all other sets; with pipes M1->R2 and R2->J3 the order is M1, R2, J3 however the passes
    // fall. Tasks with no path between them come out in HashMap iteration order.
    while(!tmpDep.isEmpty()) {
      for(Iterator<String> it = tmpDep.keySet().iterator();it.hasNext();) {
        String key = it.next();
        if(tmpDep.get(key).isEmpty()) {
          for(String kk : tmpDep.keySet()) {
            // Set.remove ignores absent values, so striking the key from sets that never held it
            // is harmless.
            tmpDep.get(kk).remove(key);
          }
          if(!sortedTasks.contains(key))
            sortedTasks.add(key);
          // Removing through the iterator keeps the key-set iteration valid while tmpDep shrinks;
          // the inner loop changes only set contents, never the map's keys.
          it.remove();
        }
      }
    }
  }

  /**
   * Picks the description class from the first letter of the task id: J join, M map, R reduce, C
   * control. The check is case-sensitive, and any other id, including an empty one, is logged with
   * the whole task and ends in a RuntimeException.
   */
  public static TaskDesc getTaskDesc(JobDesc job, Pot.Task task, List<String> parents) {
    TaskDesc desc = null;
    String taskId = task.getId();
    if (taskId.startsWith("J")) {
      desc = new JoinTaskDesc(job, task, parents);
    } else if (taskId.startsWith("M")) {
      desc = new MapTaskDesc(job, task, parents);
    } else if (taskId.startsWith("R")) {
      desc = new ReduceTaskDesc(job, task, parents);
    } else if (taskId.startsWith("C")) {
      desc = new ControlTaskDesc(job, task, parents);
    } else {
      logger.error("Unknown task description:" + task.toString());
      throw new RuntimeException("Unknown task type:" + task.getId());
    }

    return desc;
  }

  /**
   * For each destination task, maps each source task that feeds it to the number of DISTINCT
   * aggregation items in the destination's HashAggregate operators, with a floor of 1. A reducer
   * with count(distinct a) and sum(distinct b) gets 2 per incoming pipe; one without distinct
   * aggregates gets 1. Every task gets an entry, possibly an empty map.
   */
  public static Map<String, Map<String, Integer>> getOutputPredicate(Pot.ExecutionPlan pot, List<PipeDesc> pipes) {
    Map<String, Map<String, Integer>> ret = new HashMap<String, Map<String, Integer>>();
    for(Pot.Task task : pot.getPot().getTasksList()) {
      ret.put(task.getId(), new HashMap<String, Integer>());
    }


    for(PipeDesc pipe : pipes) {
      Integer num = 0;
      for(Pot.Task task : pot.getPot().getTasksList()) {
        // Only the pipe's destination task is inspected, so every pipe into the same task records
        // the same number.
        if (!task.getId().equalsIgnoreCase(pipe.getDstTask())) continue;
        for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
          if (!op.hasHashAggregate()) continue;
          HashAggregateProtos.HashAggregate ha = op.getHashAggregate();
          for (AggregateProtos.AggregationItem item : ha.getAggregationItemsList()) {
            if (item.getFunction().getIsDistinct()) {
              num = num + 1;
            }
          }
        }
      }
      if (num == 0) num = 1;
      // A second pipe from the same source into the same destination overwrites the first entry
      // with the same value.
      ret.get(pipe.getDstTask()).put(pipe.getSrcTask(), num);
    }

    return ret;
  }


  /**
   * Builds the ordered parameter map for launching the JVM that runs Java UDFs:
   * jvm.sandking.enable, jvm.sandking.enable.guard when the sandboxed launch is chosen, and
   * jvm.opts holding the space-joined options. A task without JNI gets an empty map.
   */
  public static Map<String, Object> getJniEnv(TaskDesc desc, JobSettings settings) {
    Map<String, Object> params = new LinkedHashMap<String, Object>();

    if (!desc.hasJni()) {
      return params;
    }

    // System jars form the system class path; the extra legacy jars are added only outside public
    // mode and only when the legacy-retain flag is set.
    List<String> sysLibs = new ArrayList<String>();
    sysLibs.addAll(Arrays.asList(
        "lib/gson-2.2.4-signed.jar",
        "lib/odps-execution-engine-dist.jar"
    ));
    if(!settings.getBoolOrDefaultVal("alsario.odps.mode.public", false)) {
      if (settings.getBoolOrDefaultVal("odps.sql.udf.java.retain.legacy", false)) {
        sysLibs.addAll(Arrays.asList(
            "lib/slf4j-log4j12-1.4.3.jar",
            "lib/slf4j-api-1.4.3.jar",
            "lib/log4j-1.2.15.jar",
            "lib/wrapper_mapred.jar",
            "lib/wrapper_common.jar",
            "lib/mapreduce-api.jar",
            "lib/hive-exec-0.9.0-SNAPSHOT.jar",
            "lib/hadoop-0.19.0-core.jar",
            "lib/hive-common-0.7.0.jar"
        ));
      }
    }

    // A Java UDF value may hold several colon-separated paths; only Path.getName() of each is
    // kept, empty segments are skipped and null values are ignored.
    List<String> jniLibs = new ArrayList<String>();
    for(String lib : desc.getJavaUdfs().values()) {
      if(lib == null) continue;
      for(String s: lib.split(":")) {
        if(!s.isEmpty()) {
          Path path = new Path(s);
          jniLibs.add(path.getName());
        }
      }
    }
    jniLibs.addAll(desc.getUserSerdeResources());
    // Sorting fixes the order of UDF and serde jars no matter how the UDF map iterates.
    Collections.sort(jniLibs);
    
    List<String> userLibs = new ArrayList<String>();
    // Bridge jars are added before the user jars, so they come first on the user class path.
    if (settings.getBoolOrDefaultVal("odps.sql.hive.compatible", false) || desc.isBuiltinHiveFileFormat()) {
      userLibs.add("lib/odps-hive-bridge.jar");
    }
    if (settings.getBoolOrDefaultVal("odps.sql.enable.flink.udf", false)) {
      userLibs.add("lib/odps-flink-bridge.jar");
    }
    userLibs.addAll(jniLibs);

    // session resources are given as paths; only the file name goes on the class path
    String sessionResources = settings.getStrOrDefaultVal("odps.sql.session.resources", "");
    if (!sessionResources.isEmpty()) {
      for (String s : sessionResources.split(",")) {
        // Example: "res/a/u.jar,v.jar" adds u.jar and v.jar.
        String[] split = s.split("/");
        userLibs.add(split[split.length - 1]);
      }
    }

    String sysPath = StringUtils.join(sysLibs.toArray(), ":");
    String userPath = StringUtils.join(userLibs.toArray(), ":");

    // Set to false first so the key exists even when the sandbox branch below is skipped; that
    // branch overwrites it with true, and LinkedHashMap keeps the key at its first position.
    params.put("jvm.sandking.enable", false);

    List<String> jvm = new ArrayList<String>();
    boolean enableSandking = settings.getBoolOrDefaultVal("passover.sandking.enable", true);
    // The non-short-circuit & still yields false when the sandbox is off, so the guard setting
    // matters only with the sandbox enabled.
    boolean enableSandkingGuard = enableSandking & settings.getBoolOrDefaultVal("passover.sandking.enable.guard", false);
    if (enableSandking) {
      if (enableSandkingGuard) {
        jvm.add("-Xbootclasspath/p:lib/skguard-1.0.0.jar");
      }

      jvm.add("-Djava.class.path=lib/sandking-1.0.0.jar");

      jvm.add("-Djava.sandbox.syscode.classpath=" + sysPath);
      // The user class path gets a trailing colon, so with no user jars the value is just ":".
      jvm.add("-Djava.sandbox.usercode.classpath=" + userPath + ":");

      jvm.add("-Djava.system.class.loader=com.alibaba.alsario.sandking.SandboxLauncher$AppClassLoader");
      jvm.add("-Djava.security.manager=com.alibaba.alsario.sandking.SandboxSecurityManager");
      jvm.add("-Dsandking.codebase.dir=.");
      // Public mode selects the restricted class list for user code; otherwise the standard list
      // is used.
      if (settings.getBoolOrDefaultVal("alsario.odps.mode.public", false)) {
        jvm.add("-Djava.sandbox.usercode.classlist=conf/udf.java.classlist.restrict");
      } else {
        jvm.add("-Djava.sandbox.usercode.classlist=conf/udf.java.classlist");
      }
      jvm.add("-Djava.util.logging.config.file=conf/java.sklogging");

      params.put("jvm.sandking.enable", true);
      params.put("jvm.sandking.enable.guard", enableSandkingGuard);
    } else {
      // Without the sandbox there is a single class path, system jars followed by user jars joined
      // with colons; sysLibs is extended in place to build it.
      sysLibs.addAll(userLibs);
      String classPath = StringUtils.join(sysLibs.toArray(), ":");
      jvm.add("-Djava.class.path=" + classPath);
      jvm.add("-Djava.security.manager=com.aliyun.odps.security.OdpsSecurityManager");
    }
    // In both branches the policy is passed with "==", which in standard Java makes this file the
    // only policy instead of adding it to the default ones.
    jvm.add("-Djava.security.policy==./JobData/.udf_java_policy");
    params.put("jvm.opts", StringUtils.join(jvm.toArray(), " "));
    return params;
  }

  // Search input splits and index files.
  public static List<String> generateTarCmdOfSplitting(String localDir) {
    List<String> tarCmds = Lists.newArrayList();
    String tmpDir = String.format("%s/_job_tmp", localDir);
    for (String file : new File(tmpDir).list()) {
      if(file.endsWith("_inputsplit") || file.endsWith("_inputsplit_index")) {
        tarCmds.add(tmpDir + File.separator + file);
      }
    }
    return tarCmds;
  }

  /**
   * For each map task, keeps the pattern list of the operator input whose pattern file has the
   * most entries; on a tie the later input wins because of the <= test, so inputs with 3 and 5
   * patterns give the 5-entry list. A map task with no inputs maps to an empty list, and non-map
   * tasks get no entry.
   */
  public static Map<String, List<String>> loadPatterns(Map<String, TaskDesc> tasks, String localDir) {
    String dirPath = String.format("%s/_job_tmp/", localDir);
    Map<String, List<String>> patterns = new HashMap<String, List<String>> ();

    tasks.values().stream()
      .filter(task -> (task instanceof MapTaskDesc))
      .forEach( task -> {
        String taskName = task.getTaskName();
        List<MapTaskDesc.OpInputInfo> opInputs = ((MapTaskDesc)task).getOpInputs();
        if (opInputs.isEmpty()) {
          patterns.put(taskName, new ArrayList<>());
        } else {
          for (MapTaskDesc.OpInputInfo opInput : opInputs) {
            // dirPath already ends with a slash, so the built path contains a double slash, which
            // file lookup tolerates.
            String splitFile = String.format("%s/%s_%s_inputsplit_pattern", dirPath, taskName, opInput.opId);
            List<String> opPattern = parsePattern(splitFile);
            if (!patterns.containsKey(taskName) ||
                patterns.get(taskName).size() <= opPattern.size()) {
              patterns.put(taskName, opPattern);
            }
          }
        }
      });

    return patterns;
  }


  /**
   * The file must hold exactly one line, which is split on semicolons; an empty file or a second
   * line raises RuntimeException, and any IOException, including a missing file, is logged and
   * rethrown wrapped. The returned list comes from Arrays.asList, so it is fixed-size.
   */
  static List<String> parsePattern(String file) {
    try {
      try(BufferedReader br = new BufferedReader(new FileReader(file))) {
        String p = br.readLine();
        if(p == null)
          throw new RuntimeException("patern file should not be empty. " + file);
        if(br.readLine() != null)
          throw new RuntimeException("patern file should not be more than 1 line. " + file);

        List<String> pattern = Arrays.asList(StringUtils.split(p, ';'));
        return pattern;
      }
    } catch (IOException e) {
      logger.error("The pattern file does NOT exist:"+e.getMessage());
      throw new RuntimeException(e);
    }
  }


  /**
   * Concatenates the machine files of all the task's operator inputs, in input order and skipping
   * missing files, then groups line positions by machine name. Lines hostA, hostB, hostA give
   * {hostA=[0,2], hostB=[1]}.
   */
  public static Map<String, List<Integer>> loadMachineInstanceInfo(MapTaskDesc taskDesc, String localDir) {
    String dirPath = String.format("%s/_job_tmp", localDir);
    List<String> machines = new ArrayList<>();

    taskDesc.getOpInputs().forEach(opInput -> {
      String machineFile = String.format("%s/%s_%s_machine", dirPath, taskDesc.getTaskName(), opInput.opId);
      if (!new File(machineFile).exists()) return;
      try (BufferedReader machineFileReader = new BufferedReader(new FileReader(machineFile))) {
        String machineStr;
        while((machineStr = machineFileReader.readLine()) != null) {
          machines.add(machineStr);
        }

      } catch (IOException e) {
        logger.error("Error reading machine file: " + machineFile + "; " + e.getMessage());
        throw new RuntimeException(e);
      }
    });
    // Positions run on across inputs, so the second input's first line is numbered right after the
    // first input's last line.
    return IntStream.range(0, machines.size()).boxed().collect(Collectors.groupingBy(ind->machines.get(ind)));
  }

  /**
   * Writes one archive entry named JobData to distcache_items.json; localDir is joined without a
   * separator, so it must already end with one.
   */
  public static void saveDistcacheItem(String localDir) {
    Map<String, Object> data = ImmutableMap.of("link", "JobData", "type", "archive",
        "localPath", localDir + "_job_tmp/JobData.tar.gz", "isTemp", true);
    Map<String, Object> items = ImmutableMap.of("JobData", data);
    saveLocalFile(localDir + "_job_tmp/distcache_items.json", new GsonBuilder().disableHtmlEscaping().create().toJson(items).getBytes());
  }

  /**
   * Collects the Python and Java UDF keys of every task as a JSON array, keeping duplicates across
   * tasks. A failed write only logs a warning, and the path is returned either way.
   */
  public static String saveUserModules(String localDir, JobDesc desc) {
    List<String> modules =  new ArrayList<>();
    for(TaskDesc td : desc.getTaskDescList().values()) {
      modules.addAll(td.getPyUdfs().keySet());
      modules.addAll(td.getJavaUdfs().keySet());
    }
    String name = "user_modules.json";
    String ret = localDir + File.separator + name;
    saveLocalFile(localDir + name, new GsonBuilder().disableHtmlEscaping().create().toJson(modules).getBytes());

    return ret;
  }

  /**
   * Writes _job_tmp/jobinfo.json with per-task instance counts and CPU/memory, the total instance
   * count, input pipes with their split size, output pipes, and the set of inner pipe modes.
   */
  public static void saveJobInfo(JobDesc jd, JobSettings settings, String jn, String localDir) {
    Map<String, Object> tasks = new LinkedHashMap<String, Object>();
    Map<String, Long> clusterInfo = new LinkedHashMap<String, Long>();
    long totalInst = 0;
    ArrayList<Object> taskList = new ArrayList<Object>();
    for(TaskDesc desc : jd.getTaskDescList().values()) {
      Map<String, Object> task = new LinkedHashMap<String, Object>();
      task.put("InstanceCount", desc.instCount);
      Map<String, Object> res = ImmutableMap.of("CPU", desc.getResCpu(), "Memory", desc.getResMem());
      task.put("Resource", res);
      tasks.put(desc.getTaskName(), task);
      // Tasks with 10 and 4 instances give instance_count 14 and tasklist [[name1,10],[name2,4]].
      totalInst += desc.instCount;
      List<Object> ta = Arrays.asList(desc.getTaskName(), desc.instCount);
      taskList.add(ta);
    }

    List<Object> in = new ArrayList<Object>();
    List<Object> out = new ArrayList<Object>();
    Set<String> pipeMode = new HashSet<>();
    for(PipeDesc pipe : jd.getPipes()) {
      if(pipe instanceof InputPipe) {
        InputPipe ip = (InputPipe)pipe;
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("task", ip.dstTask);
        obj.put("ap", ip.dstOp);
        // The split size uses the destination task's plan: an explicit mapper split-size setting
        // wins, then the task's ideal data size, then 256.
        obj.put("split", getMapSplitSize(settings, jd.getTaskDescList().get(ip.getDstTask()).taskPb));
        in.add(obj);
      } else if(pipe instanceof OutputPipe) {
        OutputPipe op = (OutputPipe)pipe;
        Map<String, Object> obj = ImmutableMap.of("task", op.srcTask, "ap", op.srcOp);
        out.add(obj);
      } else {
        // Pipes that are neither input nor output add their mode; MODE_COMMON is reported as
        // BROADCAST, other modes are upper-cased, and the set drops repeats.
        String mode = pipe.getMode();
        pipeMode.add( mode.equalsIgnoreCase("MODE_COMMON")
            ? "BROADCAST"
            : mode.toUpperCase());
      }
    }

    Map<String, Object> info = new HashMap<String, Object>();
    info.put("tasks", tasks);
    info.put("name", jn);
    info.put("cluster_inputinfo", clusterInfo);
    info.put("instance_count", totalInst);
    // Defaults to off and is replaced below when the global ServiceMode flag exists.
    info.put("service_mode", "off");
    info.put("hbo_plan_enabled", settings.getBoolOrDefaultVal("odps.optimizer.hbo.plan.applied", false));
    info.put("hbo_explode_ratio", settings.getExplodePlan().getExplodeRatio());
    info.put("tasklist", taskList);

    info.put("input_pipes", in);
    info.put("output_pipes", out);
    // Stored as the set's toString text, for example "[BROADCAST, MODE_MAP_REDUCE]", in HashSet
    // order.
    info.put("pipe_mode", pipeMode.toString());
    // True only when AM parameters exist and hold a non-empty value for the Base64 DAG plan key; a
    // missing map or missing key both give false.
    if(jd.getAmParam() != null && !(jd.getAmParam().getOrDefault("/fuxi/Base64DagPlan", "").isEmpty())) {
      info.put("using_dag2", true);
    } else {
      info.put("using_dag2", false);
    }
    info.put("jobconf_version", "java");
    if(settings.hasFlag("/GlobalFlag/ServiceMode")) {
      info.put("service_mode", settings.getGlobalFlag("/GlobalFlag/ServiceMode"));
    }
    
    saveLocalFile(localDir + "_job_tmp/jobinfo.json", new GsonBuilder().disableHtmlEscaping().create().toJson(info).getBytes());
  }

  /**
   * Reports failure through the return value and a warning instead of throwing; every caller in
   * this class ignores the result.
   */
  public static boolean saveLocalFile(String file, byte[] content) {
    try {
      IOUtil.writeAllBytes(file, content);
    } catch (IOException e) {
      logger.warning("Failed to save local file:" + file);
      return false;
    }

    return true;
  }

  /**
   * Range distribution parameters: schema column type strings, a map from cluster-key column index
   * to ascending flag, and the ratio from odps.sql.range.partition.over.ratio (default 25).
   */
  static class RangeParam {
    public List<String> types;
    public Map<Integer, Boolean> compare;
    public Integer ratio = -1;
    public RangeParam(List<String> ts, Map<Integer, Boolean> comp, Integer ratio) {
      types = ts;
      compare = comp;
      this.ratio = ratio;
    }
  }

  /**
   * Result of getPipeMode: the mode name, a top-N limit (-1 when absent) and range parameters,
   * null unless a RANGE write without a distribution description file was found.
   */
  static class PipeMode {
    public String mode;
    public Long topn = -1L;
    public RangeParam rangeParam = null;
  }

  /**
   * Uses the task's StreamlineWrite whose id matches srcOpId, ignoring case. Broadcast gives
   * MODE_COMMON, a write without sort keys gives MODE_MAP_REDUCE_NOSORT, and anything else gives
   * MODE_MAP_REDUCE. If no write matches, hasSort stays true and the result is MODE_MAP_REDUCE.
   */
  static PipeMode getPipeMode(Pot.Task task, String srcOpId, JobSettings settings) {
    PipeMode mode = new PipeMode();

    boolean hasBroadcast = false;
    boolean hasSort = true;
    for(Pot.PhysicalOperator op : task.getOperatorTreeList()) {
      if(!op.hasStreamlineWrite()) continue;
      Streamlinewrite.StreamlineWrite sw = op.getStreamlineWrite();
      if (!sw.getId().equalsIgnoreCase(srcOpId)) continue;

      // A limit becomes top-N only together with sort keys: sort keys plus limit 10 set topn to
      // 10, while a limit alone keeps -1.
      hasSort = sw.getSortByCount() > 0;
      if(sw.getSortByCount() > 0 && sw.hasLimit()) {
        mode.topn = sw.getLimit();
      }
      //broadcast
      if(sw.hasDist() && sw.getDist() ==  Streamlinewrite.StreamlineWrite.Distribution.BROADCAST) {
        hasBroadcast = true;
      }

      //range
      if(sw.hasDist() &&  Streamlinewrite.StreamlineWrite.Distribution.RANGE == sw.getDist()) {
        // RANGE always counts as sorted; range parameters are computed here only when no
        // distribution description file is present.
        if(!sw.hasDistributionDescFile()) {
          hasSort = true;
          List<String> types = new ArrayList<String>();
          Map<Integer, Boolean> orders = new LinkedHashMap<Integer, Boolean>();

          for(SchemaProtos.Schema.Columns col : sw.getSchema().getColumnsList()) {
            types.add(typeinfo2Str(col.getTypeInfo()));
          }

          for(OrderProtos.Order order : sw.getClusterByList()) {
            boolean found = false;
            ExpressionProtos.Reference col = order.getColumn();
            // Cluster keys are matched to schema columns by source and name, ignoring case, and
            // every matching index is recorded. Schema (a, b, c) clustered by c desc, a asc gives
            // {2=false, 0=true} in cluster-key order.
            for(Integer idx = 0; idx < sw.getSchema().getColumnsCount(); idx++) {
              ExpressionProtos.Reference ref = sw.getSchema().getColumns(idx).getReference();
              if (ref.getFrom().equalsIgnoreCase(col.getFrom()) &&
                  ref.getName().equalsIgnoreCase(col.getName())) {
                orders.put(idx, order.getAsc());
                found = true;
              }
            }

            // A cluster key absent from the write schema is rejected, with both the key and the
            // schema in the message.
            if(!found) {
              throw new RuntimeException("invalid range partition col:" + order.toString()
                  + ", schema:" + sw.getSchema().toString());
            }
          }

          // An empty schema or an empty cluster list leaves rangeParam null.
          if(!types.isEmpty() && !orders.isEmpty())
            mode.rangeParam = new RangeParam(types, orders, settings.getIntOrDefaultVal("odps.sql.range.partition.over.ratio", 25));
        }
      }
    }

    // Broadcast outranks the sort state, so a sorted broadcast write is still MODE_COMMON.
    if(hasBroadcast) {
      mode.mode = "MODE_COMMON";
    } else if(!hasSort) {
      mode.mode = "MODE_MAP_REDUCE_NOSORT";
    } else {
      mode.mode = "MODE_MAP_REDUCE";
    }

    return mode;
  }

  /**
   * Returns "" unless the name carries the checked prefix. Otherwise it cuts at the last slash,
   * takes the part after the first colon and drops slashes: "<prefix>://c1/f" becomes
   * "<prefix>://c1", then "//c1", then "c1".
   */
  static String getClusterName(String name) {
    if(!name.startsWith("pangu:")) {
      return "";
    }

    String ret = name.substring(0, name.lastIndexOf("/"));
    ret = ret.split(":")[1];
    ret = ret.replace("/", "");
    return ret;
  }

  /**
   * Appends a trailing slash when absent: a/b becomes a/b/, while a/b/ is unchanged.
   */
  static String formatPanguDir(String dir) {
    String ret = dir;
    if(!ret.endsWith("/")) {
      ret = ret + "/";
    }

    return ret;
  }

  /**
   * Appends _<suffix> to the index, text index and pattern files of one split prefix, and to the
   * machine file when it exists. Suffix 0 produces exactly the _0 files that the dump methods
   * below read.
   */
  public static void renameSplitIndexFiles(String splitFilePrefix,
                                           String splitFileSuffix) {
    logger.logInfo("rename splits files with splitFileSuffix: " + splitFileSuffix);
    File indexFile = new File(splitFilePrefix + "_inputsplit_index");
    File indexTxtFile = new File(splitFilePrefix + "_inputsplit_index.txt");
    File patternFile = new File(splitFilePrefix + "_inputsplit_pattern");
    File machineFile = new File(splitFilePrefix + "_machine");
    indexFile.renameTo(new File(splitFilePrefix + "_inputsplit_index_" + splitFileSuffix));
    indexTxtFile.renameTo(new File(splitFilePrefix + "_inputsplit_index.txt_" + splitFileSuffix));
    patternFile.renameTo(new File(splitFilePrefix + "_inputsplit_pattern_" + splitFileSuffix));
    if (machineFile.exists()) {
      machineFile.renameTo(new File(splitFilePrefix + "_machine_" + splitFileSuffix));
    }
  }

  /**
   * Merges groups of mergeNum consecutive entries of the little-endian index file, where each
   * entry is two longs, offset and row count. A merged entry keeps its group's first offset and
   * sums the row counts, and the text file gets one startRow:rowCount line per merged entry.
   */
  private static void dumpMergedSplitIndexFile(int mergeNum, String splitFilePrefix) throws IOException {
    String oriSplitIndexFile = String.format("%s_inputsplit_index_0", splitFilePrefix);
    String desSplitIndexFile = String.format("%s_inputsplit_index", splitFilePrefix);
    String desSplitIndexTxtFile = String.format("%s_inputsplit_index.txt", splitFilePrefix);
    OutputStream indexWriter = null;
    OutputStream indexTxtWriter = null;
    try {
      indexWriter = new DataOutputStream(new FileOutputStream(desSplitIndexFile));
      indexTxtWriter = new DataOutputStream(new FileOutputStream(desSplitIndexTxtFile));
      LongBuffer indexReader = ByteBuffer.wrap(IOUtil.readAllBytes(oriSplitIndexFile)).
        order(ByteOrder.LITTLE_ENDIAN).
        asLongBuffer();
      // -1 marks that the current group has not yet taken its first offset.
      long offset = -1L;
      long totalRowCnt = 0L;
      long rowCnt = 0L;
      int mergeCnt = 0;
      // One 16-byte buffer is reused for each output entry; clear resets the position so the two
      // longs overwrite the previous pair.
      ByteBuffer byteBuffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
      while (indexReader.hasRemaining()) {
        long tmpOffset = indexReader.get();
        offset = offset == -1 ? tmpOffset : offset;
        rowCnt += indexReader.get();
        ++mergeCnt;

        if (mergeCnt == mergeNum) {
          byteBuffer.clear();
          byteBuffer.putLong(offset);
          byteBuffer.putLong(rowCnt);
          indexWriter.write(byteBuffer.array());
          indexTxtWriter.write(String.format("%d:%d%n", totalRowCnt, rowCnt).getBytes());
          offset = -1;
          totalRowCnt += rowCnt;
          rowCnt = 0;
          mergeCnt = 0;
        }
      }
      // Flushes the last partial group when the entry count is not a multiple of mergeNum.
      if (mergeCnt != 0) {
        byteBuffer.clear();
        byteBuffer.putLong(offset);
        byteBuffer.putLong(rowCnt);
        indexWriter.write(byteBuffer.array());
        indexTxtWriter.write(String.format("%d:%d%n", totalRowCnt, rowCnt).getBytes());
      }
    } finally {
      indexWriter.close();
      indexTxtWriter.close();
    }
  }

  /**
   * Writes one machine line per merged group, the last line of each group, plus the last line of a
   * trailing partial group: mergeNum 2 over h1,h2,h3 writes h2 and h3. Nothing is written when
   * _machine_0 is missing.
   */
  private static void dumpMergedSplitMachineFile(int mergeNum,
                                                 String splitFilePrefix) throws IOException {
    String oriSplitMachineFile = String.format("%s_machine_0", splitFilePrefix);
    if (!new File(oriSplitMachineFile).exists()) {
      return;
    }
    String desSplitMachineFile = String.format("%s_machine", splitFilePrefix);
    OutputStream machineWriter = null;
    try {
      machineWriter = new DataOutputStream(new FileOutputStream(desSplitMachineFile));
      try (BufferedReader machineReader = new BufferedReader(new FileReader(oriSplitMachineFile))) {
        String content, machineInfo = "";
        int mergeCnt = 0;
        while ((content = machineReader.readLine()) != null) {
          machineInfo = content;
          if (++mergeCnt == mergeNum) {
            machineWriter.write((machineInfo + "\n").getBytes());
            mergeCnt = 0;
          }
        }
        if (mergeCnt != 0) {
          machineWriter.write((machineInfo + "\n").getBytes());
        }
      }
    } finally {
      machineWriter.close();
    }
  }

  /**
   * Keeps every mergeNum-th pattern starting at the first, like the first offset kept per merged
   * index entry: mergeNum 2 over p0;p1;p2 writes p0;p2.
   */
  private static void dumpMergedSplitPatternFile(int mergeNum,
                                                 String splitFilePrefix) throws IOException {
    String oriSplitPatternFile = String.format("%s_inputsplit_pattern_0", splitFilePrefix);
    if (!new File(oriSplitPatternFile).exists()) {
      return;
    }
    String desSplitPatternFile = String.format("%s_inputsplit_pattern", splitFilePrefix);
    OutputStream patternWriter = null;
    try {
      List<String> oriPattern = parsePattern(oriSplitPatternFile);
      List<String> destPattern = new ArrayList<>();
      for (int ind = 0; ind < oriPattern.size(); ind += mergeNum) {
        destPattern.add(oriPattern.get(ind));
      }
      patternWriter = new DataOutputStream(new FileOutputStream(desSplitPatternFile));
      patternWriter.write(String.join(";", destPattern).getBytes());
    } finally {
      patternWriter.close();
    }
  }

  /**
   * Runs the merges in the order index, machine, pattern, each reading _0 files and writing the
   * unsuffixed names; an IOException is rethrown unchecked.
   */
  public static void dumpMergedSplitIndexFiles(int mergeNum, String splitFilePrefix) {
    try {
      logger.logInfo("dump merged split files with mergeNum: " + mergeNum);
      dumpMergedSplitIndexFile(mergeNum, splitFilePrefix);
      dumpMergedSplitMachineFile(mergeNum, splitFilePrefix);
      dumpMergedSplitPatternFile(mergeNum, splitFilePrefix);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Adds the function only when UserFunction.from returns non-null.
   */
  static void analyzeUdtf(Expression.TableValuedFunction udtf, List<UserFunction> functions) {
    UserFunction uf = UserFunction.from(udtf);
    if (uf == null) return;
    functions.add(uf);
  }

  /**
   * Same rule as analyzeUdtf, for aggregation items.
   */
  static void analyzeUdaf(AggregateProtos.AggregationItem aggr, List<UserFunction> functions) {
    UserFunction uf = UserFunction.from(aggr);
    if (uf == null) return;
    functions.add(uf);
  }

  /**
   * Static, and overwritten by every builtin IP2REGION call with more than three arguments and a
   * non-empty string third argument, so the last one analyzed wins and the value persists across
   * calls.
   */
  static String Ip2RegionPath = null;
  /**
   * Walks a scalar expression tree depth-first, adding each function that UserFunction.from
   * accepts, builtins included, before the functions in its arguments; a null expression or one
   * without a function ends that branch.
   */
  static void analyzeUdf(Expression.ScalarExpression udf, List<UserFunction> functions) {
    if (udf == null || ! udf.hasFunction()) return;
    Expression.ScalarFunction func = udf.getFunction();
    if (func.hasIsBuiltin() && func.getIsBuiltin()) {
      String name = func.getFunction().getName().toUpperCase();
      if (name.equalsIgnoreCase("IP2REGION") && func.getParametersCount() > 3) {
        if (func.getParameters(2).hasConstant() &&
            func.getParameters(2).getConstant().hasString() &&
            !func.getParameters(2).getConstant().getString().isEmpty()) {
          Ip2RegionPath = func.getParameters(2).getConstant().getString();
          // For example data/ip becomes data/ip/.
          if (!Ip2RegionPath.endsWith("/")) {
            Ip2RegionPath = Ip2RegionPath + "/";
          }
        }
      }
    }
    UserFunction uf = UserFunction.from(func);
    if (uf != null) {
      functions.add(uf);
    }

    for (Expression.ScalarExpression expr : func.getParametersList()) {
      analyzeUdf(expr, functions);
    }
  }

  /**
   * The setting wins whenever its key exists; 256 is the fallback both for that setting and when
   * the task has no ideal data size.
   */
  static int getMapSplitSize(JobSettings settings, Pot.Task taskPb) {
    if(settings.hasKey("odps.sql.mapper.split.size")) {
      return settings.getIntOrDefaultVal("odps.sql.mapper.split.size", 256);
    } else if (taskPb.hasIdealDataSize()) {
      return taskPb.getIdealDataSize();
    } else {
      return 256;
    }
  }

  /**
   * Returns null when no task has sink counters; otherwise returns JSON keyed by task name in
   * collection order, leaving out tasks whose counters are null.
   */
  static String genSinkCounters(Collection<TaskDesc> tasks) {
    Map<String, List<List<String>>> counters = new LinkedHashMap<>();
    for(TaskDesc td : tasks) {
      if(td.getSinkCounters() != null) {
        counters.put(td.name, td.getSinkCounters());
      }
    }

    if(counters.isEmpty()) {
      return null;
    } else {
      return new GsonBuilder().disableHtmlEscaping().create().toJson(counters);
    }
  }

  /**
   * Lower-cases the category name and adds parameters for sized types: precision 10, scale 2 gives
   * decimal(10,2), and varchar length 20 gives varchar(20). Other categories stay as the bare
   * name.
   */
  static String typeinfo2Str(TypeInfoProtos.TypeInfo type) {
    String str = type.getCategory().name().toLowerCase();
    if(str.equalsIgnoreCase("char")) {
      str = String.format("char(%s)", type.getCharTypeInfo().getLength());
    } else if(str.equalsIgnoreCase("varchar")) {
      str = String.format("varchar(%s)", type.getVarCharTypeInfo().getLength());
    } else if(str.equalsIgnoreCase("decimal")) {
      str = String.format("decimal(%s,%s)", type.getDecimalTypeInfo().getPrecision(), type.getDecimalTypeInfo().getScale());
    }

    return str;
  }
}
