/*
 * Describes a map task, the task that reads the job's inputs. Construction sets CPU and memory the
 * same way as other tasks and scans the operator tree to record each input: table scans with their
 * partition paths and values, or other data sources. It fails if the task reads nothing. Callers
 * can later supply a file pattern list, which fixes the instance count, or a static schedule plan,
 * which switches the scheduler type and turns off backup instances when parse runs. checkOp checks
 * bucketed inputs against the enforced parallelism.
 */
package com.aliyun.odps.sqltask.job.description;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Jdysource;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.lot.cbo.plan.splitting.SplittingUtils;
import com.aliyun.odps.meta2.util.ExpressionUtil;
import com.aliyun.odps.sqltask.project.ClusterInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MapTaskDesc extends TaskDesc {
  /**
   * getInputs appends to this list on every call and never clears it.
   */
  private transient LinkedList<String> inputs = new LinkedList<>();
  private transient List<String> pattern;
  private transient List<OpInputInfo> opInputs = new ArrayList<>();
  private transient List<String> partColName = new ArrayList<>();

  /**
   * Serialized by Gson under this name; it is replaced wholesale by setStaticSchedulePlan.
   */
  @SerializedName("StaticSchedulePlan")
  protected Map<String, List<Integer>> StaticSchedulePlan;

  public MapTaskDesc(JobDesc job, Pot.Task task, List<String> parents) {
    super(job, task, parents);
    this.StaticSchedulePlan = new LinkedHashMap<>();
    if (taskPb.hasCpu()) {
      resource.put("CPU", taskPb.getCpu());
    } else {
      resource.put("CPU", job.getSettings().getMapTaskCpu(job.getJobId(), name));
    }
    if (taskPb.hasMemory()) {
      resource.put("Memory", taskPb.getMemory());
    } else {
      resource.put("Memory", job.getSettings().getMapTaskMem(job.getJobId(), name));
    }

    // Throws if the task has neither an input source nor a values operator, so no MapTaskDesc
    // exists without one of them.
    getInputPartitionList(task);

    // idealDataSize is not used for map tasks
    idealDataSize = null;
  }

  @Override
  public void parse() {
    super.parse();
    // Runs after the base parse, because it reads schedulerType and opInputs and adds to params
    // and backups.
    supplementConf();
    // Reads the same setting as getJvmMem, but as a long and without Math.abs, so a negative value
    // is passed through unchanged.
    params.put("/GlobalFlag/ganjiang_udf_JvmHeapSize",
        job.getSettings().getLongOrDefaultVal("odps.sql.udf.mapper.jvm.memory", 2048));
  }

  @Override
  protected Integer getJvmMem() {
    return Math.abs(job.getSettings().getIntOrDefaultVal("odps.sql.udf.mapper.jvm.memory", 2048));
  }

  @Override
  protected Integer getJvmMem(String name) {
    return getJvmMem();
  }

  public List<OpInputInfo> getOpInputs() {
    return opInputs;
  }

  public List<String> getPartColName() {
    return partColName;
  }

  /**
   * Adds the formatted directory of each selected partition, or the table location when the scan
   * names no partitions.
   */
  public LinkedList<String> getInputs() {
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasDataSource() && op.getDataSource().hasTableScan()) {
        Tablescan.TableScan ts = op.getDataSource().getTableScan();
        if (ts.getPartitionsCount() > 0) {
          for (PartitionSpecProtos.PartitionSpec part : ts.getPartitionsList()) {
            inputs.add(GenerationHelper.formatPanguDir(part.getSd().getLocation()));
          }
        } else {
          inputs.add(GenerationHelper.formatPanguDir(ts.getSd().getLocation()));
        }
      }
    }
    logger.info("MapTask", name, " inputs", inputs.toString());
    return inputs;
  }

  /**
   * A pattern list shorter than the current instance count is ignored entirely. With instCount 4,
   * a list of 6 sets instCount to 6, while a list of 3 changes nothing. An empty list gets past
   * the guard only when instCount is 0 or less; the count then falls back to
   * odps.sql.mapper.instances (default 1). The new count is also registered in the explode plan.
   */
  public void setInputPattern(List<String> pattern) {
    if (pattern.size() < this.instCount) {
      return;
    }
    this.pattern = pattern;
    setInstCount(pattern.isEmpty() ? job.getSettings().getIntOrDefaultVal("odps.sql.mapper.instances", 1) : pattern.size());
    job.getSettings().getExplodePlan().addExplodeInfo(name, this.instCount);
  }

  public List<String> getPatternList() {
    return pattern;
  }

  public void setStaticSchedulePlan(Map<String, List<Integer>> StaticSchedulePlan) {
    this.StaticSchedulePlan = StaticSchedulePlan;
  }

  public void setSchedulerType(TaskScheduleType type) {
    this.schedulerType = type.toString();
  }

  /**
   * Needs setInputPattern to have run first. A list longer than instCount throws, and an empty one
   * yields the dummy input. A shorter list is padded with "a" up to instCount, so [p1, p2] with 4
   * instances gives "p1;p2;a;a". Under DAG 2.0 only the count is kept, giving "a;a;a;a".
   */
  public String getInputPattern() {
    if (pattern.size() > this.instCount) {
      throw new RuntimeException(
          String.format("Task %s FilePattern:%s, InstCount:%s", name, pattern.size(), this.instCount));
    }
    if (pattern.isEmpty()) {
      return "pangu://dummy_input";
    }
    if (pattern.size() < this.instCount) {
      pattern = new ArrayList<>(pattern);
      pattern.addAll(Collections.nCopies(this.instCount - pattern.size(), "a"));
    }
    if (!job.getSettings().isUsingDag20()) {
      return StringUtils.join(pattern.toArray(), ";");
    }
    String[] emptyPattern = new String[pattern.size()];
    Arrays.fill(emptyPattern, "a");
    return StringUtils.join(emptyPattern, ";");
  }

  public void setStaticSchedulerPlan(Map<String, List<Integer>> machineInstanceInfo) {
    // Setting the type to STATIC makes supplementConf turn off backup instances during parse.
    this.setSchedulerType(TaskScheduleType.STATIC);
    this.setStaticSchedulePlan(machineInstanceInfo);
  }

  public enum TaskScheduleType {
    DEFAULT,
    LOCALITY,
    STATIC,
  }

  private void supplementConf() {
    params.put("auxiliary.output.files", "{}");
    // Static scheduling turns off backup instances both in the backups map and in the global
    // flags.
    if (schedulerType.equals(TaskScheduleType.STATIC.toString())) {
      backups.put("Enable", false);
      backups.put("Percents", 100);
      params.put("/GlobalFlag/BackupInstance_Enabled", false);
      params.put("/GlobalFlag/BackupInstance_Percents", 100);
    }
    // Input caching is requested only for non-static scheduling and only when some input path
    // starts with "memory:".
    if (!schedulerType.equals(TaskScheduleType.STATIC.toString()) && opInputs != null &&
        opInputs.stream().anyMatch(input -> input.tblPath.startsWith("memory:"))) {
      params.put("InputFileUseCache", "true");
    }
  }

  /**
   * For each partitioned input, keeps one partition path per cluster and trims it to the table
   * directory. Which partition of a cluster is kept follows HashMap iteration order.
   */
  public List<String> getPartLocationList() {
    List<String> ret = new ArrayList<>();
    for (OpInputInfo info : opInputs) {
      if (info.parts.isEmpty()) {
        continue;
      }
      logger.info("input list", info.parts.keySet().toString());
      Map<String, String> cluster2Path = new HashMap<>();
      for (String path : info.parts.keySet()) {
        String cluster = getClusterName(path);
        if (!cluster2Path.containsKey(cluster)) {
          cluster2Path.put(cluster, path);
        }
      }
      for (String path : cluster2Path.values()) {
        ret.add(uniformizeLocation(path, info.tblName));
      }
      logger.info("input path ", ret.toString());
    }
    return ret;
  }

  private String getClusterName(String path) {
    String ret = path.substring(7).split("/")[1];
    assert ret.indexOf(":") != -1;
    return ret;
  }

  private String uniformizeLocation(String path, String tbl) {
    // cuts the path right after the first directory that follows "/data/"
    String[] split = path.split("/data/");
    if (split.length != 2) {
      throw new RuntimeException("invalid path:" + path);
    }
    String[] split1 = split[1].split("/");
    String tn = split1[0];
    String ret = path.substring(0, path.indexOf(tn)) + tn + "/";
    logger.info("parse path", path, "for", tbl, "res ", ret);
    return ret;
  }

  class OpInputInfo {
    public String opId;
    public String tblName;
    public String tblPath;
    /**
     * Keys are formatted partition directories; a duplicate directory overwrites the earlier
     * values.
     */
    public Map<String, List<String>> parts; // <partition_path, partition values>

    public OpInputInfo(String opId, String tblName, String tblPath) {
      this.opId = opId;
      this.tblPath = tblPath;
      this.tblName = tblName;
      parts = new HashMap<>();
    }

    public void addPart(String partPath, List<String> partVal) {
      parts.put(partPath, partVal);
    }
  }

  private void getInputPartitionList(Pot.Task task) {
    boolean hasValues = false;
    for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
      // A values operator supplies rows itself, so it satisfies the no-input check without adding
      // an OpInputInfo.
      if (op.hasValues()) {
        hasValues = true;
        continue;
      }
      if (!op.hasDataSource()) {
        continue;
      }

      DataSourceProtos.DataSource ds = op.getDataSource();

      if (ds.hasJdySource()) {
        Jdysource.JdySource jdy = ds.getJdySource();
        String masterAddress = null;
        String storeName = null;
        // The service address becomes tblPath and the tableName parameter becomes tblName; either
        // stays null when its key is absent, and the last match wins.
        for (KeyValuePropertyProtos.KeyValueProperty kv : jdy.getParametersList()) {
          if (kv.getKey().equals("odps.jdy.service.address")) {
            masterAddress = kv.getValue();
          } else if (kv.getKey().equals("tableName")) {
            storeName = kv.getValue();
          }
        }
        OpInputInfo info = new OpInputInfo(ds.getId(),
            storeName,
            masterAddress
        );
        opInputs.add(info);
        continue;
      }

      if (!ds.hasTableScan()) {
        continue;
      }

      Tablescan.TableScan ts = ds.getTableScan();
      String tblName = ts.getProject() + "." + ts.getTable();
      OpInputInfo info = new OpInputInfo(ds.getId(),
          tblName,
          GenerationHelper.formatPanguDir(ts.getSd().getLocation()));

      // An unpartitioned table is checked once as a whole. A partitioned scan that selects no
      // partitions is recorded with an empty parts map and is not checked.
      if (ts.getPartitionKeysCount() == 0) {
        //check datasource
        SplittingUtils.supportedDataSource(ts);
      } else if (ts.getPartitionsCount() > 0) {
        for (PartitionSpecProtos.PartitionSpec spec : ts.getPartitionsList()) {
          //check datasource
          SplittingUtils.supportedDataSource(ts.getProject(), ts.getTable(), spec);
          List<String> pt = new ArrayList<>();
          for (PartitionSpecProtos.PartitionSpec.Items item : spec.getItemsList()) {
            pt.add(ExpressionUtil.convertConstant(item.getValue()).toString());
          }
          info.addPart(GenerationHelper.formatPanguDir(spec.getSd().getLocation()), pt);
        }
        // Column names are taken from the first partition only and appended for each partitioned
        // scan, so two partitioned scans add both sets.
        for (PartitionSpecProtos.PartitionSpec.Items item : ts.getPartitions(0).getItemsList()) {
          partColName.add(item.getKey());
        }
      }

      opInputs.add(info);
    }

    if (!hasValues && opInputs.isEmpty()) {
      logger.error("task has not input", name);
      throw new RuntimeException("task " + name + " has no input");
    }

  }

  @Override
  protected void checkOp() {
    super.checkOp();
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (!op.hasDataSource()) {
        continue;
      }
      if (!op.getDataSource().hasTableScan()) {
        continue;
      }
      checkInputBuckets(op.getDataSource().getTableScan());
    }
  }

  /**
   * Range descriptor files always throw. Without a delivered trait nothing further is checked. A
   * partitioned scan must select exactly one partition whose descriptor sets a bucket count,
   * otherwise it throws.
   */
  private void checkInputBuckets(Tablescan.TableScan ts) {
    if (ts.hasRangeDescFile()) {
      throw new UnsupportedOperationException("Range desc file is not supported yet.");
    }
    if (!ts.hasDeliveredTrait()) {
      return;
    }
    StorageDescriptorProtos.StorageDescriptor sd;
    if (ts.getPartitionsCount() > 0) {
      if (ts.getPartitionsCount() == 1 && ts.getPartitions(0).hasSd()
          && ts.getPartitions(0).getSd().hasNumBuckets()) {
        sd = ts.getPartitions(0).getSd();
      } else {
        logger.error("partition storage descriptor is not match with table", ts.toString());
        throw new RuntimeException("partition storage descriptor is not match with table.");
      }
    } else {
      sd = ts.getSd();
    }

    boolean pass = true;
    // Only the last odps.cluster.type entry counts, and any value other than hash skips the bucket
    // checks.
    for (KeyValuePropertyProtos.KeyValueProperty kv : sd.getParametersList()) {
      if (kv.getKey().equalsIgnoreCase("odps.cluster.type")) {
        pass = kv.getValue().equalsIgnoreCase("hash");
      }
    }
    if (sd.hasNumBuckets() && pass) {
      int inBuckets = sd.getNumBuckets();
      if (taskPb.hasEnforcedParallelism()) {
        int inputNum = getInputOpNum();
        // With several inputs the parallelism must be a multiple of the bucket count: 64 passes
        // with 16 buckets and throws with 24. With a single input the bucket count must be at
        // least instCount.
        if (inputNum > 1 && taskPb.getEnforcedParallelism() % inBuckets != 0) {
          throw new RuntimeException("EnforcedParallelism:" +
              taskPb.getEnforcedParallelism() + " but buckets:" + inBuckets + " for task:" + name);
        }
        if (inputNum == 1 && inBuckets < instCount) {
          throw new RuntimeException("Bucket number " + inBuckets + " less than instance count " +
              instCount + " for task:" + name);
        }
      }
    }
  }

  @Override
  protected int getTaskInstFromSetting() {
    // Map tasks take no instance count from the settings, unlike join tasks, which read it from
    // there.
    return -1;
  }

  @Override
  protected void loadMaxAssignCount() {
    // A missing, non-numeric or non-positive project setting leaves maxAssignCount unchanged,
    // because every exception is swallowed.
    try {
      Integer cnt = Integer.valueOf(
          ClusterInfo.getSettingsValue(job.getSettings().getCurrProject(),
              "odps.map.max.assign.count.each.machine"));
      if (cnt != null && cnt > 0) {
        this.maxAssignCount = String.valueOf(cnt);
      }
    } catch (Exception ignored){
    }
  }

  /**
   * Counts both data source and streamline-read operators; checkInputBuckets uses the count to
   * choose between the single-input and multi-input rules.
   */
  private int getInputOpNum() {
    int ret = 0;
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasDataSource() || op.hasStreamlineRead()) {
        ret++;
      }
    }
    return ret;
  }

  @Override
  protected String getMachineReqKey() {
    return "odps.scheduler.mapper.machinemodelreq.policy";
  }
}
