/*
 * Builds a per-task and per-job summary of a job's run from a walk over its status tree, acting as
 * the JobStatusWalkerListener. The callbacks assume an order: enterJob, then per task enterTask,
 * walkTaskField, enterInstance/walkInstance/exitInstance per instance, then exitTask. enterTask
 * resets the per-task ValueStatisticMaps and the metric manager, walkInstance fills them from each
 * instance's last history entry (partly by parsing its error message as JSON runtime counters),
 * and exitTask folds them into an OdpsJobSummary.Task stored in task_infos. Input table sizes
 * (inputCounter) and output memory files (outputMemFiles) accumulate across the whole job instead.
 */
package com.aliyun.odps.sqltask.job;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.job.JobCounters.Counter;
import com.aliyun.odps.sqltask.job.JobInstanceMetricManager.MetricsCollector;
import com.aliyun.odps.sqltask.job.JobStatus.History;
import com.aliyun.odps.sqltask.job.JobStatus.InputCounter;
import com.aliyun.odps.sqltask.job.JobStatus.RuntimeCounters;
import com.aliyun.odps.sqltask.job.JobStatus.RuntimeResourceUsage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class JobSummaryCollector implements JobStatusWalkerListener {
  /**
   * load_counters_desc rejects the whole description file if any counter's type is not in this
   * set.
   */
  private static HashSet<String> allowedCouterTypes = new HashSet<>();
  /**
   * Aggregation operations a counter description may use; any other value makes load_counters_desc
   * fall back to an empty description.
   */
  private static HashSet<String> allowedAppOp = new HashSet<>();

  static {
    allowedCouterTypes.add("INT");
    allowedCouterTypes.add("BIGINT");
    allowedCouterTypes.add("DOUBLE");
    allowedCouterTypes.add("STRING");

    allowedAppOp.add("COUNT");
    allowedAppOp.add("SUM");
    allowedAppOp.add("MIN");
    allowedAppOp.add("MAX");
    allowedAppOp.add("TOPK");
  }

  /**
   * Set by parseFailed and otherwise left null, so callers can check it after the walk.
   */
  public Exception e;
  /**
   * Maps a task name to its ordered counter descriptions; walkInstance pairs them by position with
   * the counter values an instance reports.
   */
  JobCounters counters_desc;
  transient StringListMap<CounterValue> countersValue = new StringListMap<CounterValue>();
  /**
   * -1 means no task start seen yet; otherwise the earliest taskStartTime over all tasks.
   */
  long time_first_task_start = -1;
  long time_last_task_finish = -1;
  Map<String, OdpsJobSummary.Task> task_infos = new LinkedHashMap<String, OdpsJobSummary.Task>();
  OdpsJobSummary.Task currentTask;
  String currentTaskName;
  /**
   * Current time in seconds, taken once at construction, so every fallback for a missing time uses
   * the same instant.
   */
  long now = System.currentTimeMillis() / 1000;
  /**
   * This and the following maps are recreated in enterTask, so they only ever hold the current
   * task's values.
   */
  ValueStatisticMap input_record_counts;
  ValueStatisticMap reader_dumps;
  ValueStatisticMap reader_bytes;
  private ValueStatisticMap outputRecordCounts4Instances;
  private ValueStatisticMap detail_output_record_counts;
  ValueStatisticMap writer_dumps;
  ValueStatisticMap writer_bytes;
  ValueStatisticMap detail_write_bytes;
  ValueStatisticMap instance_recourd_counts;
  /**
   * Keyed by the first 32 characters of an output memory file name; null until enterJob runs,
   * which must happen before any walkInstance that reports such files.
   */
  Map<String, DataCacheMeta> outputMemFiles;
  List<List<Long>> new_counters;
  /**
   * Job-wide and never reset per task: table -> [cluster, size] for unpartitioned input, or table
   * -> {part -> [cluster, size]}.
   */
  transient Map<String, Object> inputCounter = new HashMap<String, Object>();
  /**
   * Group name -> counter name -> value summed over the task's instances; set to null by
   * agg_user_counters, so enterTask must run again before the next walkInstance.
   */
  Map<String, Map<String, Long>> taskUserCounters;

  /**
   * Holds the "resource" collector; cleared in enterTask and read out with done() in exitTask, so
   * its sums are per task.
   */
  private JobInstanceMetricManager metricManager;
  private ValueStatisticMap metricsOutputCount;
  private ValueStatisticMap metricsInnerTimeMSec;
  private ValueStatisticMap metricsOuterTimeMSec;

  /**
   * The description is looked up one directory above jobTempPath, e.g. "/tmp/job1" resolves to
   * "/tmp/job1/../counters.json".
   */
  public JobSummaryCollector(String jobTempPath) {
    String counterDescPath = jobTempPath + "/../counters.json";
    counters_desc = load_counters_desc(counterDescPath);

    metricManager = new JobInstanceMetricManager();
    // Sums CPU and memory usage weighted by running time, e.g. cpuAverageUsage 0.5 over 10 time
    // units adds 5; walkInstance sets instanceRunningTime before each process call.
    metricManager.register("resource",
                           Arrays.asList(ValueStatisticMap.Metrics.SUM),
                           new MetricsCollector<RuntimeResourceUsage>() {
                             @Override
                             public void collect(RuntimeResourceUsage data,
                                                 ValueStatisticMap dataContainer) {
                               dataContainer.put("cpuUsage",
                                                 data.cpuAverageUsage * data.instanceRunningTime);
                               dataContainer.put("memoryUsage",
                                                 data.memoryAverageUsage * data.instanceRunningTime);
                             }
                           },
                           RuntimeResourceUsage.class);
  }

  public Map<String, OdpsJobSummary.Task> getTask_infos() {
    return task_infos;
  }

  public Map<String, Object> getInputCounter() {
    return inputCounter;
  }


  /**
   * Any read error or unsupported counter returns an empty description rather than failing, in
   * which case walkInstance drops every positional counter value.
   */
  private JobCounters load_counters_desc(String counterFilePath) {
    if (counterFilePath == null) {
      return new JobCounters();
    }

    try {
      JobCounters counters = (JobCounters) JobIOHelper.readFromFile(
          counterFilePath,
          JobCounters.class);

      // check the counter data type to make sure that it is supported
      for (Entry<String, ArrayList<Counter>> entry: counters.entrySet()) {
        List<Counter> task_counters = entry.getValue();
        for (Counter counter : task_counters) {
          if (!allowedCouterTypes.contains(counter.getType())) {
            throw new RuntimeException("unsupported counter type " + counter.getType());
          }
          if (!allowedAppOp.contains(counter.getAggOp())) {
            throw new RuntimeException("unsupported counter aggregation " + counter.getAggOp());
          }
        }
      }
      return counters;
    } catch (RuntimeException e) {
      // ignore if error
      return new JobCounters();
    } catch (IOException e) {
      return new JobCounters();
    }
  }

  @Override
  public void enterJob(String name) {
    // Only the memory-file map is job-scoped state created here; task state is built in enterTask.
    outputMemFiles = new HashMap<String, DataCacheMeta>();
  }

  @Override
  public void enterTask(String name) {
    currentTask = new OdpsJobSummary.Task();
    currentTaskName = name;
    currentTask.instance_count = 0;
    input_record_counts = new ValueStatisticMap();
    reader_dumps = new ValueStatisticMap();
    reader_bytes = new ValueStatisticMap();

    outputRecordCounts4Instances = new ValueStatisticMap();
    detail_output_record_counts = new ValueStatisticMap();

    writer_dumps = new ValueStatisticMap();
    writer_bytes = new ValueStatisticMap();
    detail_write_bytes = new ValueStatisticMap();
    instance_recourd_counts = new ValueStatisticMap();

    new_counters = new ArrayList<List<Long>>();
    taskUserCounters = new HashMap<String, Map<String, Long>>();

    metricsOutputCount = new ValueStatisticMap();
    metricsInnerTimeMSec = new ValueStatisticMap();
    metricsOuterTimeMSec = new ValueStatisticMap();

    // Without this clear, resource sums from the previous task would carry into this one.
    metricManager.clear();
  }

  private String currentInstanceName;

  @Override
  public void enterInstance(String name) {
    // Used as the instance key for the inner and outer metric time maps.
    currentInstanceName = name;
    // Counts every entered instance, including Interrupted ones that walkInstance skips, and this
    // count is passed to every statistic in exitTask.
    currentTask.instance_count++;
  }

  @Override
  public void exitJob(String name) {
  }

  @Override
  public void exitTask(String name) {
    //Calculate task run time
    currentTask.task_run_time = currentTask.time_task_finish - currentTask.time_task_start;
    // instcnt is the instance count passed to each min/max/avg computation below.
    long instcnt = currentTask.instance_count;

    //Calculate the instance run time statistic value
    List<Long> irts = currentTask.instance_run_times;
    // irts keeps the raw list before it is replaced by its statistics, so the total below still
    // sums raw run times, e.g. [3, 5, 10] gives a total of 18.
    currentTask.instance_run_times = ValueStatisticMap.computeMetrics(
        irts, instcnt, ValueStatisticMap.Metrics.MIN,
        ValueStatisticMap.Metrics.MAX,
        ValueStatisticMap.Metrics.AVG);

    currentTask.total_instance_run_time = ValueStatisticMap.sum(irts);

    //Save input record count statistics
    OdpsJobSummary.Task task_info = currentTask;
    task_info.input_record_counts = input_record_counts.getSum();
    task_info.input_record_count_stats = input_record_counts.getMinMaxAvg(instcnt);

    task_info.reader_bytes = reader_bytes.getSum();
    task_info.reader_dumps = reader_dumps.getMinMaxAvg(instcnt);

    // Puts one summed record count per output prefix into instance_recourd_counts before taking
    // its min/max/avg.
    for (Map.Entry<String, Long> entry: outputRecordCounts4Instances.getSum().entrySet()) {
      instance_recourd_counts.put(entry.getKey(), entry.getValue());
    }

    task_info.instance_record_counts = instance_recourd_counts.getMinMaxAvg(instcnt);

    // all grouped by the key part before the first '/'
    // 1. write_bytes
    task_info.writer_bytes = new LinkedHashMap<String, OdpsJobSummary.ItemCount>();
    for (Map.Entry<String, Long> item : detail_write_bytes.getSum().entrySet()) {
      // Keys are grouped by the part before the first '/', e.g. "t1/p=1" and "t1/p=2" both land
      // under "t1".
      String prefix = item.getKey().split("/")[0];
      if (!task_info.writer_bytes.containsKey(prefix)) {
        task_info.writer_bytes.put(prefix, new OdpsJobSummary.ItemCount());
      }

      task_info.writer_bytes.get(prefix).put(item.getKey(), item.getValue());
    }

    // 2. output_record_counts
    task_info.output_record_counts = new LinkedHashMap<String, OdpsJobSummary.ItemCount>();
    for (Map.Entry<String, Long> item : detail_output_record_counts.getSum().entrySet()) {
      String prefix = item.getKey().split("/")[0];
      if (!task_info.output_record_counts.containsKey(prefix)) {
        task_info.output_record_counts.put(prefix, new OdpsJobSummary.ItemCount());
      }

      task_info.output_record_counts.get(prefix).put(item.getKey(), item.getValue());
    }

    task_info.output_record_count_stats = outputRecordCounts4Instances.getMinMaxAvg(instcnt);

    //Save writer dumps statistics
    task_info.writer_dumps = writer_dumps.getMinMaxAvg(instcnt);

    //Save outputBytes statistics
    task_info.output_bytes_stats = writer_bytes.getMinMaxAvg(instcnt);

    //userCounters
    task_info.user_counters = agg_user_counters();

    // Metric fields are only filled when the task's instances reported Metrics; otherwise they
    // keep the Task defaults.
    if (!metricsOutputCount.isEmpty()) {
      task_info.metrics_output_count = metricsOutputCount.getMetrics(instcnt,
                                                                     ValueStatisticMap.Metrics.MIN,
                                                                     ValueStatisticMap.Metrics.MAX,
                                                                     ValueStatisticMap.Metrics.AVG,
                                                                     ValueStatisticMap.Metrics.SUM);
    }

    if (!metricsInnerTimeMSec.isEmpty()) {
      task_info.metrics_inner_time_ms = metricsInnerTimeMSec.getMetrics(instcnt,
                                                                        ValueStatisticMap.Metrics.MIN,
                                                                        ValueStatisticMap.Metrics.MAX,
                                                                        ValueStatisticMap.Metrics.AVG,
                                                                        ValueStatisticMap.Metrics.SUM);
      // Records which instances hold the largest inner time, using the instance names passed in
      // walkInstance.
      task_info.maxInnerTimeInstanceNames = metricsInnerTimeMSec.getMaxValueNames();
    }

    if (!metricsOuterTimeMSec.isEmpty()) {
      task_info.metrics_outer_time_ms = metricsOuterTimeMSec.getMetrics(instcnt,
                                                                        ValueStatisticMap.Metrics.MIN,
                                                                        ValueStatisticMap.Metrics.MAX,
                                                                        ValueStatisticMap.Metrics.AVG,
                                                                        ValueStatisticMap.Metrics.SUM);
    }

    // done() reads out the resource sums gathered by the collector registered in the constructor.
    task_info.metrics = metricManager.done();

    //Save task info
    task_infos.put(name, task_info);
  }

  /**
   * Turns the nested group/counter map into UserCounterGroup objects, one UserCounter per counter
   * name, then releases the map.
   */
  private Map<String, OdpsJobSummary.UserCounterGroup> agg_user_counters() {
    Map<String, OdpsJobSummary.UserCounterGroup> ret = new HashMap<String, OdpsJobSummary.UserCounterGroup>();
    for (Entry<String, Map<String, Long>> group : taskUserCounters.entrySet()) {
      OdpsJobSummary.UserCounterGroup userCounterGroup = new OdpsJobSummary.UserCounterGroup();
      userCounterGroup.name = group.getKey();
      userCounterGroup.counters = new ArrayList<OdpsJobSummary.UserCounter>();
      ret.put(group.getKey(), userCounterGroup);

      for (Entry<String, Long> counter : group.getValue().entrySet()) {
        OdpsJobSummary.UserCounter c = new OdpsJobSummary.UserCounter();
        c.name = counter.getKey();
        c.value = counter.getValue();
        ret.get(group.getKey()).counters.add(c);
      }
    }

    // A second exitTask without a new enterTask would hit this null map.
    taskUserCounters = null;
    return ret;
  }

  @Override
  public void exitInstance(String name) {
    currentInstanceName = null;
  }

  @Override
  public void walkJobField(String fieldName, Object fieldValue) {
  }

  @Override
  public void walkTaskField(String fieldName, Object fieldValue) {
    OdpsJobSummary.Task task = currentTask;
    switch (fieldName) {
      case "taskStartTime":
        // The value must be a boxed Long for this cast; any other type throws ClassCastException.
        task.time_task_start = (long) fieldValue;
        // Keeps the smallest start time over all tasks.
        if (time_first_task_start == -1 || time_first_task_start > task.time_task_start) {
          time_first_task_start = task.time_task_start;
        }
        break;
      case "taskFinishTime":
        task.time_task_finish = (long) fieldValue;
        // A finish time of 0 is treated as still running, so the current time stands in.
        if (task.time_task_finish == 0) {
          task.time_task_finish = now;
        }
        // Keeps the largest finish time over all tasks.
        if (time_last_task_finish == -1 || time_last_task_finish < task.time_task_finish) {
          time_last_task_finish = task.time_task_finish;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Returns the first argument above zero, e.g. (0, 120, 300) gives 120, or -1 when none is.
   */
  private long getFirstPositive(long... args) {
    for (long arg : args) {
      if (arg > 0) {
        return arg;
      }
    }
    return -1;
  }

  @Override
  public void walkInstance(JobStatus.Instance fieldValue) {
    // Interrupted instances add no run time, resources or counters, yet they still count in
    // instance_count.
    if ("Interrupted".equals(fieldValue.progress)) {
      return;
    }
    History history = fieldValue.getLastHistory();

    // Start falls back to now, finish to the master end time then now; e.g. start 100, worker end
    // 0, master end 130 gives a run time of 30.
    long time_instance_start = getFirstPositive(history.iStartTimeOnWorker, now);
    long time_instance_finish = getFirstPositive(history.iEndTimeOnWorker, history.iEndTimeOnMaster, now);
    long instance_run_time = time_instance_finish - time_instance_start;
    currentTask.instance_run_times.add(instance_run_time);

    if (history.runtimeResourceUsage != null) {
      // The run time is written into the usage object so the resource collector can weight by it.
      history.runtimeResourceUsage.instanceRunningTime = instance_run_time;
      metricManager.process(history.runtimeResourceUsage);
    }
    // The runtime counters travel as JSON in the history's error message; without one only run
    // time and resources are recorded.
    if (history.e.message == null || history.e.message.isEmpty()) {
      return;
    }

    RuntimeCounters e = null;
    // Malformed JSON is ignored and leaves e null, which ends processing for this instance.
    try {
      e = JsonHelper.create().fromJson(history.e.message, RuntimeCounters.class);
    } catch (JsonSyntaxException je) {
    }

    if (e == null) {
      return;
    }

    if (e.Counters != null) {
      // The i-th reported value is named after the i-th description of the current task; a task
      // with no description drops its values.
      for (int i = 0; i < e.Counters.size(); i++) {
        ArrayList<Counter> taskCounters = counters_desc.get(currentTaskName);
        if (taskCounters == null) {
          continue;
        }

        String counterName = taskCounters.get(i).getName();
        List<CounterValue> counterValues = e.Counters;
        countersValue.put(counterName, counterValues.get(i));
      }
    }

    // parse value
    if (e.InputCounters != null) {
      for (Entry<String, InputCounter> stringInputCounterEntry : e.InputCounters.entrySet()) {
        String fullName = stringInputCounterEntry.getKey();
        InputCounter inputCounter = stringInputCounterEntry.getValue();
        // Input records are keyed by full input name, unlike outputs, which are also summed per
        // prefix.
        input_record_counts.put(fullName, inputCounter.records);
        if (inputCounter.merges != null) {
          reader_dumps.put(fullName, inputCounter.merges);
        }

        if (inputCounter.bytes != null) {
          reader_bytes.put(fullName, inputCounter.bytes);
        }

        // Inputs lacking table, cluster or part details may throw here; they only lose their size
        // entry.
        try {
          calcPanguCounter(inputCounter);
        } catch (Exception ie) {
          // not all counters has cluster and partitions, so ignore it
        }
      }
    }

    // parse value
    if (e.OutputCounters != null) {
      for (Entry<String, InputCounter> entry : e.OutputCounters.entrySet()) {
        // summary by the key part before the first '/'
        String prefix = entry.getKey().split("/")[0];
        String fullName = entry.getKey();
        InputCounter outputCounter = entry.getValue();
        outputRecordCounts4Instances.put(prefix, outputCounter.records);
        detail_output_record_counts.put(fullName, outputCounter.records);

        if (outputCounter.dumps != null) {
          writer_dumps.put(prefix, outputCounter.dumps);
        }

        if (outputCounter.bytes != null) {
          writer_bytes.put(prefix, outputCounter.bytes);
          detail_write_bytes.put(fullName, outputCounter.bytes);
        }

        if (outputCounter.output_mem_files != null) {
          // Files sharing their first 32 characters form one group across all tasks of the job.
          String groupName = outputCounter.output_mem_files.substring(0, 32);
          DataCacheMeta meta = outputMemFiles.get(groupName);
          // taskName is the task that first produced the group; later tasks only add rows, bytes
          // and files.
          if (meta == null) {
            meta = new DataCacheMeta();
            meta.taskName = currentTaskName;
            meta.files = new HashSet<String>();
            meta.rowCount = 0.0;
            meta.size = 0.0;

            outputMemFiles.put(groupName, meta);
          }

          // Missing byte counts add 0 so a group's size stays a number.
          meta.rowCount += outputCounter.records;
          meta.size += outputCounter.bytes == null ? 0l : outputCounter.bytes;
          meta.files.add(outputCounter.output_mem_files);
        }
      }
    }

    // parse userCounters
    if (e.CustomInfo != null && e.CustomInfo.UserCounters != null) {
      // UserCounters is itself a JSON string whose entries each parse into a group; values add up
      // per group and counter, e.g. 3 and 4 from two instances give 7.
      JsonObject userCounters = new JsonParser().parse(e.CustomInfo.UserCounters).getAsJsonObject();
      for (Entry<String, JsonElement> entry : userCounters.entrySet()) {
        OdpsJobSummary.UserCounterGroup group = JsonHelper.create().fromJson(entry.getValue(),
                                                                             OdpsJobSummary.UserCounterGroup.class);
        if (!taskUserCounters.containsKey(group.name)) {
          taskUserCounters.put(group.name, new HashMap<String, Long>());
        }
        Map<String, Long> userCounterGroup = taskUserCounters.get(group.name);
        for (OdpsJobSummary.UserCounter counter: group.counters) {
          if (!userCounterGroup.containsKey(counter.name)) {
            userCounterGroup.put(counter.name, 0l);
          }
          userCounterGroup.put(counter.name, userCounterGroup.get(counter.name) + counter.value);
        }
      }
    }

    // parse Value
    if (e.Metrics != null) {
      for (Entry<String, List<Long>> entry : e.Metrics.entrySet()) {
        String metricsName = entry.getKey();
        // only names without '.' count toward the output count
        if (!metricsName.contains(".")) {
          metricsOutputCount.put(metricsName, entry.getValue().get(0));
        }

        // Indexes 1 and 2 are divided by 1000 with integer truncation, e.g. 2500999 becomes 2500.
        Long innerTime = entry.getValue().get(1) / 1000l;
        metricsInnerTimeMSec.put(metricsName, currentInstanceName, innerTime);
        metricsOuterTimeMSec.put(metricsName, currentInstanceName, entry.getValue().get(2) / 1000l);
      }
    }
  }

  @Override
  public void parseFailed(Exception e, String message) {
    // The two messages are joined with no separator, and the original exception is kept as the
    // cause.
    this.e = new RuntimeException(e.getMessage() + message, e);
  }

  /**
   * Adds an input's byte size to inputCounter, creating the table or partition entry at size 0 on
   * first sight and keeping the first cluster seen, e.g. two reads of 100 and 50 bytes give
   * [cluster, 150].
   */
  private void calcPanguCounter(InputCounter counter) {
    if (counter.cluster == null && counter.table == null) {
      return;
    }
    if (counter.part == null) {
      // for non-part table, use TABLE_NAME: [CLUSTER, SIZE]
      if (!inputCounter.containsKey(counter.table)) {
        // Arrays.asList gives a fixed-size list, but set is allowed on it, so the size slot can be
        // updated in place below.
        inputCounter.put(counter.table, Arrays.asList(counter.cluster, 0l));
      }

      List<Object> info = (List<Object>) inputCounter.get(counter.table);
      Long size = counter.bytes == null ? 0l : counter.bytes;
      size += (long)info.get(1);
      info.set(1, size);
    } else {
      // for part table, use TABLE_NAME: {PART: [CLUSTER, SIZE]}
      if (!inputCounter.containsKey(counter.table)) {
        inputCounter.put(counter.table, new HashMap<String, Object>());
      }

      Map<String, Object> partInfo = (Map<String, Object>) inputCounter.get(counter.table);
      if (!partInfo.containsKey(counter.part)) {
        partInfo.put(counter.part, Arrays.asList(counter.cluster, 0l));
      }

      List<Object> info = (List<Object>) partInfo.get(counter.part);
      Long size = counter.bytes == null ? 0l : counter.bytes;
      size += (long)info.get(1);
      info.set(1, size);
    }
  }

  /**
   * Filled directly by walkInstance through its private fields; callers only read it through the
   * getters.
   */
  public static class DataCacheMeta {
    private String taskName;
    private Set<String> files;
    private Double rowCount;
    private Double size;

    public String getTaskName() {
      return taskName;
    }

    public Set<String> getFiles() {
      return files;
    }

    public Double getRowCount() {
      return rowCount;
    }

    public Double getSize() {
      return size;
    }
  }

  /**
   * Null until enterJob has run.
   */
  public Map<String, DataCacheMeta> getOutputMemFiles() {
    return outputMemFiles;
  }

}
