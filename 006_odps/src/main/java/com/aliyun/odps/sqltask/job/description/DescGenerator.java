/*
 * Turns one protobuf execution plan into a job description, a set of JSON descriptor files and a
 * tar.gz of job data, all under the job's local scratch path. genJobJson sorts the plan's tasks
 * and builds task descriptors from them. It then settles the subprocess, online and DAG 2.0 flags,
 * adds shuffle pipes, and loops over input splitting and instance counting while auto-scaling
 * merges splits. Last it adds input and output pipes, sets pipe counts and switches eligible pipes
 * to SLX mode. run calls genJobJson first and then tarExecutionFiles, which reads the finished
 * jobDesc and fills the shared tarFiles list. The scaling counters keep their values across loop
 * rounds.
 */
package com.aliyun.odps.sqltask.job.description;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Streamlinewrite;
import alsario.odps.pot.Tablesink;

import com.aliyun.odps.fs.Path;
import com.aliyun.odps.sqltask.OdpsNeedRerunForServiceModeException;
import com.aliyun.odps.sqltask.OdpsSessionException;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.ThreadLocalStopWatch;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.dependency.SqlTaskUtil;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DescGenerator {

  /**
   * Upper bound on merge rounds in scalingInstNum; once this many rounds have run, a job that
   * still needs too many instances fails with an exception.
   */
  private final int MAX_SCALING_INST_NUM_TIMES = 5;
  /**
   * Fallback when odps.sql.session.max.merging.split.num is unset or empty.
   */
  private final int DEFAULT_MAX_MERGING_SPLIT_NUM = 5;
  /**
   * Per-task instance ceiling enforced in CalculateInstanceCount; it is also the default maximum
   * instance count in resolveDynamicCounterLimit.
   */
  private static final int TASK_MAX_INST_COUNT = 99999;
  private Logger logger = SqlTaskLogger.getLogger();
  private Context context;
  private ScratchDirManager scratchDir;
  private JsonObject conf;
  private String jobName;
  private int planId;
  private JobSettings settings;
  private String nuwaAddr;
  private String hboSignature;
  private JobDesc jobDesc;
  /**
   * Collects every path to pack into the job tar.gz; saveJobIO, tarExecutionFiles and
   * addOtherTarFiles all append to it before TarGz runs.
   */
  private List<String> tarFiles = new ArrayList<>();
  /**
   * Number of merge rounds done so far; it is also passed to renameSplitIndexFiles as the tag of
   * the current round.
   */
  private int scalingInstNumTimes = 0;
  /**
   * Current factor of minimum-level splits merged into one split; 0 means no merge has happened
   * yet.
   */
  private int mergingSplitsNum = 0;
  /**
   * Captured once from settings.isOnline() here; genJobJson may later call
   * settings.setOnline(false), but this field keeps the value from construction time.
   */
  private boolean isServiceMode = false;

  /**
   * Starts the JobConfGenerator stopwatch, which run stops, and reads the HBO signature only in
   * service mode, so it stays null otherwise.
   */
  public DescGenerator(ScratchDirManager scratchDir, String fuxiJobName, String nuwaAddr,
                       int planId, Map<String, String> sets) {
    context = Context.getInstance();
    ThreadLocalStopWatch.start("JobConfGenerator", context);
    this.scratchDir = scratchDir;
    this.jobName = fuxiJobName;
    this.planId = planId;
    this.conf = scratchDir.getPlanConfig();
    this.settings = new JobSettings(sets, "job_" + planId);
    this.isServiceMode = this.settings.isOnline();
    String hboSignature = this.isServiceMode ? context.getSettingsManager().getHboSignature() : null;
    this.nuwaAddr = nuwaAddr;
    this.hboSignature = hboSignature;

    // Creates the _job_tmp directory up front because run writes jobconf.json there and split
    // index files live under it.
    File path = new File(getLocalDir() + "_job_tmp");
    if (! path.exists())
      path.mkdirs();
    // Checked only when assertions are enabled; a failed mkdirs otherwise goes unnoticed here.
    assert path.exists();
  }

  /**
   * Builds the description first and then tars the files, because tarExecutionFiles and saveJobIO
   * read jobDesc. The jobconf JSON is serialized after tarring, so it reflects the jobDesc as it
   * is after saveJobIO has run.
   */
  public SqlTaskUtil.JobJsonResponse run(Pot.ExecutionPlan pot) {
    long start = System.currentTimeMillis();
    SqlTaskUtil.JobJsonResponse resp = new SqlTaskUtil.JobJsonResponse();
    logger.info("GenJobJson begins");
    genJobJson(pot);
    resp.jobIO = tarExecutionFiles();

    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.setPrettyPrinting();
    Gson gson = gsonBuilder.create();
    // Gson serializes jobDesc reflectively, so its fields define the layout of jobconf.json.
    String jsonStr = gson.toJson(jobDesc);
    GenerationHelper.saveLocalFile(getLocalDir() + "_job_tmp/jobconf.json", jsonStr.getBytes());

    resp.jobConf = jsonStr;
    GenerationHelper.saveLocalFile(getLocalDir() + "pot.pb", pot.toByteArray());
    ThreadLocalStopWatch.stop("JobConfGenerator", context);
    long end = System.currentTimeMillis();
    logger.info("DescGenerator ends. Time(ms)" + (end - start));
    return resp;
  }

  /**
   * Recomputed on every call from scratchDir and jobName; every file in this class is placed
   * relative to this path.
   */
  private String getLocalDir() {
    String path = scratchDir.getPlanScratchJobPath(jobName);
    return GenerationHelper.formatPanguDir(path);
  }

  public JobDesc genJobJson(Pot.ExecutionPlan pot) {
    logger.info("ScratchDir", scratchDir.getScratchDir(), "JobName", jobName, "PlanId",
                String.valueOf(planId));
    // init must run before JobDesc is built because the JobDesc receives these settings.
    this.settings.init();
    jobDesc = new JobDesc(this.settings, this.jobName, this.nuwaAddr, this.scratchDir, this.hboSignature);

    // The plan text is written before the qualification check, so a rejected plan is still dumped
    // for inspection.
    GenerationHelper.saveLocalFile(getLocalDir() + "pot.txt", pot.toString().getBytes());
    if (! GenerationHelper.isQualifiedPot(pot, this.settings)) {
      throw new UnsupportedOperationException("invalid pot to generate job conf");
    }
    Map<String, Pot.Task> id2Task = new LinkedHashMap<>();
    ArrayList<String> sortedTasks = new ArrayList<>();
    Map<String, ArrayList<String>> dependence = new HashMap<>();
    // Fills three out-parameters: id2Task maps each id to its task, sortedTasks holds the
    // topological order, and dependence holds each task's upstream ids. Adding descriptors in this
    // order registers upstream tasks before their dependents.
    GenerationHelper.topologySortTasks(pot, id2Task, sortedTasks, dependence);

    settings.parseHboPlan(id2Task.keySet());
    for (String tid : sortedTasks) {
      TaskDesc desc = GenerationHelper.getTaskDesc(jobDesc, id2Task.get(tid),
                                                   dependence.get(tid));
      jobDesc.addTask(desc);
    }

    // The order of these steps matters because each one can undo the one before. For example, a
    // job without user code has subprocess turned off, then isolation "all" turns it on again, and
    // that turns online off, which skips the DAG 2.0 check.
    boolean hasUserCode = jobDesc.getTaskDescList().values().stream()
        .anyMatch(p -> p.hasUserCode());
    if (settings.isSubProcess() && !hasUserCode) {
      logger.info("disable sub process", "has no user code");
      settings.setSubprocess(false);
    }
    boolean isolationEnforce =
        settings
            .getStrOrDefaultVal("odps.isolation.session.enable", "false")
            .equalsIgnoreCase("all");
    if (isolationEnforce) {
      logger.info("enable sub process", "odps.isolation.session.enable=all");
      settings.setSubprocess(true);
    }
    // Subprocess and online mode are kept mutually exclusive, and subprocess wins.
    if (settings.isSubProcess() && settings.isOnline()) {
      logger.info("disable online mode", "has sub process");
      settings.setOnline(false);
    }
    // In online mode DAG 2.0 is turned off unless odps.service.mode.dag2 explicitly allows it.
    if (settings.isOnline() &&
        settings.isUsingDag20() &&
        !settings.getBoolOrDefaultVal("odps.service.mode.dag2", false)) {
      logger.info("disable dag2.0", "in online mode");
      settings.setDag20(false);
    }

    logger.info("SubProcess", String.valueOf(settings.isSubProcess()),
                "Online", String.valueOf(settings.isOnline()),
                "DAG2.0", String.valueOf(settings.isUsingDag20()));
    // Validation runs only after all flag adjustments above are final.
    settings.validateSettings();

    // Shuffle pipes come before instance counting because they add the tree-aggregate tasks and
    // the recursive-shuffle info that CalculateInstanceCount reads. They also read isUsingDag20,
    // which is final by this point.
    AddShufflePipes(pot, id2Task);
    // Each round re-splits the inputs and recounts instances. scalingInstNum returns true at most
    // MAX_SCALING_INST_NUM_TIMES times, so the body runs at most six times before the method
    // returns false or throws.
    do {
      SplitInput();
      CalculateInstanceCount();
    } while (scalingInstNum());

    // Input and output pipes copy each task's instCount, so they must be added after the scaling
    // loop has settled the counts.
    AddCommonPipes(pot);
    fillStaticSchedulePlan();
    CalculatePipeCount();
    // SLX selection compares final instance counts, so it runs last among the pipe steps.
    updatePipeModeForSLX();

    jobDesc.parse();

    // counters.json is written only when the helper returns a non-null string.
    String counters = GenerationHelper.genSinkCounters(jobDesc.getTaskDescList().values());
    if (counters != null) {
      GenerationHelper.saveLocalFile(getLocalDir() + "counters.json", counters.getBytes());
    }

    return jobDesc;
  }

  /**
   * Returns true when it merged splits and another split and count round is needed. It returns
   * false when scaling does not apply or the job already fits, and it throws when the job cannot
   * be made to fit.
   */
  private boolean scalingInstNum() {
    logger.info("Enter scalingInstNum ", String.valueOf(scalingInstNumTimes), ". odps.service.mode: ",
        context.getSettingsManager().get("odps.service.mode"),
        ". odps.sql.online.job.worker.count: ",
        context.getSettingsManager().get("odps.sql.online.job.worker.count"),
        ". IsAppliedHbo: ", Boolean.toString(settings.isAppliedHbo()),
        ". odps.sql.session.id: ", context.getSettingsManager().getSessionId(),
        ". odps.sql.session.worker.count: ",
        context.getSettingsManager().get("odps.sql.session.worker.count"),
        ". odps.sql.session.auto.scaling: ",
        context.getSettingsManager().get("odps.sql.session.auto.scaling"),
        ". odps.sql.mapper.split.size: ",
        context.getSettingsManager().get("odps.sql.mapper.split.size"));
    if (!applyAutoScaling()) {
      return false;
    }

    // A missing worker count becomes 0 here, which turns scaling off instead of failing.
    int totalInstNum = getTotalWorkerNumForAutoScaling();
    if (totalInstNum <= 0) {
      return false;
    }

    // A value that is set but not numeric makes Integer.parseInt throw NumberFormatException.
    int maxMergingSplitNum = StringUtils.isNullOrEmpty(context.getSettingsManager().get("odps.sql.session.max.merging.split.num")) ?
        DEFAULT_MAX_MERGING_SPLIT_NUM :
        Integer.parseInt(context.getSettingsManager().get("odps.sql.session.max.merging.split.num"));
    // Total instances needed, summed over every task.
    int taskInstNum = jobDesc.getTaskDescList().values().stream()
        .mapToInt(TaskDesc::getInstNum).sum();

    if (taskInstNum <= totalInstNum) {
      // Success after at least one merge is logged, and in session mode it is also reported as a
      // task warning.
      if (scalingInstNumTimes > 0) {
        logger.info("Auto scaling applied succeeded, has tried to merge " + scalingInstNumTimes +
            " times with mergingSplitsNum " + mergingSplitsNum);
        if (isRtModeTask()) {
          ContextHelper.setRTTaskWarnings(context, "Applied auto scaling, merge every " +
              mergingSplitsNum + " split into one split.");
        }
      }
      return false;
    }

    // Merging needs rounds left, a factor still below the maximum, and no more tasks than workers,
    // because each task keeps at least one instance however much its splits are merged.
    if (scalingInstNumTimes < MAX_SCALING_INST_NUM_TIMES &&
        mergingSplitsNum < maxMergingSplitNum &&
        jobDesc.getTaskDescList().values().size() <= totalInstNum) {
      // how many splits(min level split) will merge to one split
      if (mergingSplitsNum == 0) {
        // First round: ceil(needed / workers). For example, 250 instances on 100 workers gives a
        // factor of 3.
        mergingSplitsNum = (int) Math.ceil(1.0 * taskInstNum / totalInstNum);
      } else {
        // Later rounds grow the factor by the larger of +1 and ×1.1, rounded up. For example, 3
        // becomes 4, and 25 becomes 28 because 27.5 is rounded up.
        mergingSplitsNum = (int) Math.ceil(
            Math.max(mergingSplitsNum + 1, mergingSplitsNum * 1.1));
      }

      String userDefinedSplitSize =
          context.getSettingsManager().get("odps.sql.mapper.split.size");
      // When the user set a positive split size, only inputs whose table path starts with "memory"
      // are merged; the other inputs keep their split files untouched.
      boolean onlyMergeTableVarSplits = StringUtils.isNotBlank(userDefinedSplitSize) &&
          Integer.parseInt(userDefinedSplitSize) > 0;
      String splitDirPath = String.format("%s/_job_tmp", getLocalDir());
      jobDesc.getTaskDescList().values().stream()
          .filter(task -> (task instanceof MapTaskDesc))
          .forEach(task -> {
            ((MapTaskDesc) task).getOpInputs().forEach(op -> {
              logger.info(
                  "Begin to merge splits of table name: ", op.tblName,
                  ". table path: ", op.tblPath,
                  ". onlyMergeTableVarSplits: ",
                  Boolean.toString(onlyMergeTableVarSplits),
                  ". current scalingInstNumTimes: ",
                  Integer.toString(scalingInstNumTimes),
                  ". current mergingSplitsNum: ",
                  Integer.toString(mergingSplitsNum));
              if (onlyMergeTableVarSplits && !op.tblPath.startsWith("memory")) {
                return;
              }
              String splitFilePrefix = String.format("%s/%s_%s",
                  splitDirPath, task.getTaskName(), op.opId);
              // The current round number is passed as the tag for the existing index files, and
              // then merged index files are written with the new factor.
              GenerationHelper.renameSplitIndexFiles(splitFilePrefix,
                  Integer.toString(scalingInstNumTimes));
              GenerationHelper.dumpMergedSplitIndexFiles(mergingSplitsNum,
                  splitFilePrefix);
              // The task's instance count is reset to 0 before the next SplitInput and
              // CalculateInstanceCount round.
              task.forceResetInstCount(0);
            });
          });
      // Incremented only after a merge round, so the limit check at the top counts completed
      // merges.
      scalingInstNumTimes++;
      return true;
    }

    String errorMsg = new StringBuilder()
        .append("Auto scaling applied failed.\n")
        .append("Total worker num in session: ")
        .append(totalInstNum)
        .append(".\n")
        .append("Current required worker num: ")
        .append(taskInstNum)
        .append(".\n")
        .append("Current task num of job: ")
        .append(jobDesc.getTaskDescList().values().size())
        .append(".\n")
        .append("Max allowed scaling times is ")
        .append(MAX_SCALING_INST_NUM_TIMES)
        .append(".\n")
        .append("Current has scaled ")
        .append(scalingInstNumTimes)
        .append(" times.\n")
        .append("Max merging num is ")
        .append(maxMergingSplitNum)
        .append(" which can be set by flag ")
        .append("odps.sql.session.max.merging.split.num").append(".\n")
        .append("Current merging num is ")
        .append(mergingSplitsNum)
        .append(" . \n")
        .toString();
    logger.info(errorMsg);
    if (isRtModeTask()) {
      ContextHelper.setRTTaskWarnings(context, errorMsg);
    }
    // In service mode "all" the failure is wrapped as a rerun request; otherwise it is a plain SQL
    // task error. Both cases are wrapped in OdpsSessionException.
    if ("all".equals(context.getSettingsManager().getValueByKey("odps" +
        ".service.mode"))) {
      throw new OdpsSessionException(
          new OdpsNeedRerunForServiceModeException(errorMsg));
    }
    throw new OdpsSessionException(new OdpsSqlTaskException(errorMsg));
  }

  /**
   * Session (RT) mode means a non-empty odps.sql.session.id.
   */
  private boolean isRtModeTask() {
    return !StringUtils.isNullOrEmpty(context.getSettingsManager().get("odps.sql.session" +
        ".id"));
  }

  /**
   * Session tasks use the session worker count, and all others use the online job worker count. A
   * missing value yields 0.
   */
  private int getTotalWorkerNumForAutoScaling() {
    if (isRtModeTask()) {
      String sessionWorkerNumStr =
          context.getSettingsManager().get("odps.sql.session.worker.count");
      int sessionWorkerNum = StringUtils.isNullOrEmpty(sessionWorkerNumStr) ? 0 :
          Integer.parseInt(sessionWorkerNumStr);
      logger.info("Get session worker num: ", sessionWorkerNumStr);
      return sessionWorkerNum;
    } else {
      String workerNumStr =
          context.getSettingsManager().get("odps.sql.online.job.worker.count");
      int workerNum =
          StringUtils.isNullOrEmpty(workerNumStr) ? 0 : Integer.parseInt(workerNumStr);
      logger.info("Get online job worker num: ", workerNumStr);
      return workerNum;
    }
  }

  /**
   * Service mode must be set and not "off", and HBO must not be applied. If the auto-scaling flag
   * is set, it must parse as true, since Boolean.parseBoolean gives false for anything but "true"
   * in any case. Outside session mode the flag must also be set, so scaling is on by default only
   * for session tasks.
   */
  private boolean applyAutoScaling() {
    // only online enable, and not applied hbo, and not disabled auto scaling
    if (StringUtils.isNullOrEmpty(
        context.getSettingsManager().get("odps.service.mode"))
        ||
        context.getSettingsManager().get("odps.service.mode").equalsIgnoreCase("off")) {
      return false;
    }
    if (settings.isAppliedHbo()) {
      return false;
    }
    if (!StringUtils
        .isNullOrEmpty(
            context.getSettingsManager().get("odps.sql.session.auto.scaling")) &&
        !Boolean.parseBoolean(
            context.getSettingsManager().get("odps.sql.session.auto.scaling"))) {
      return false;
    }
    if (!isRtModeTask() && StringUtils
        .isNullOrEmpty(
            context.getSettingsManager().get("odps.sql.session.auto.scaling"))) {
      return false;
    }
    return true;
  }

  /**
   * Order matters here: saveJobIO writes its JSON files and adds them to tarFiles, and the other
   * entries are appended, all before createJobDataTarGz packs the list. The JobIO from saveJobIO
   * is returned to run.
   */
  private SqlTaskUtil.JobIO tarExecutionFiles() {
    GenerationHelper.saveJobInfo(jobDesc, settings,
                                 context.getTaskId() + "_" + planId + "_" + jobName,
                                 getLocalDir());
    tarFiles.addAll(GenerationHelper.generateTarCmdOfSplitting(getLocalDir()));
    SqlTaskUtil.JobIO jobIO = saveJobIO();
    tarFiles.add(GenerationHelper.saveUserModules(getLocalDir(), jobDesc));
    addOtherTarFiles();
    TarGz.createJobDataTarGz(getLocalDir(), tarFiles, logger);
    GenerationHelper.saveDistcacheItem(getLocalDir());
    return jobIO;
  }

  /**
   * Pattern lookup is by task name; a map task with no entry receives null, which AddCommonPipes
   * later treats like a dummy input.
   */
  private void SplitInput() {
    Map<String, List<String>> patterns =
        GenerationHelper.loadPatterns(jobDesc.getTaskDescList(), getLocalDir());
    for (TaskDesc desc : jobDesc.getTaskDescList().values()) {
      if (desc instanceof MapTaskDesc) {
        ((MapTaskDesc) desc).setInputPattern(patterns.get(desc.getTaskName()));
      }
    }
  }

  /**
   * A map task whose loaded machine-to-instance map is empty keeps no static schedule plan.
   */
  private void fillStaticSchedulePlan() {
    String localDir = getLocalDir();
    jobDesc.getTaskDescList().values().stream()
        .filter(task -> (task instanceof MapTaskDesc))
        .forEach(task -> {
          Map<String, List<Integer>> machineInstanceInfo = GenerationHelper
              .loadMachineInstanceInfo(((MapTaskDesc) task), localDir);
          if (machineInstanceInfo.size() == 0) {
            return;
          }
          ((MapTaskDesc) task).setStaticSchedulerPlan(machineInstanceInfo);
        });
  }

  /**
   * The limit is checked on the calculated counts before the tree-aggregate override below.
   */
  private void CalculateInstanceCount() {
    for (TaskDesc desc : jobDesc.getTaskDescList().values()) {
      desc.calcInstNum();
      if (desc.instCount > TASK_MAX_INST_COUNT) {
        throw new RuntimeException(
            "instance count exceeds limit " + String.valueOf(TASK_MAX_INST_COUNT)
            + ": task " + desc.name + " instance count " + String.valueOf(desc.instCount));
      }
    }

    // for tree shuffle, the aggregate task uses the instance count of the destination task
    for (PipeDesc p : jobDesc.getPipes()) {
      if (p instanceof Pipeline) {
        Pipeline pl = (Pipeline) p;
        if (pl.recursiveShuffleInfo != null) {
          // This overwrites any count computed for the aggregate task, so the destination task's
          // count always wins for tree shuffles.
          int inst = jobDesc.getTaskDescList().get(pl.getDstTask()).instCount;
          jobDesc.getTaskDescList()
              .get(pl.recursiveShuffleInfo.getTreeAggrId()).instCount = inst;
        }
      }
    }
  }

  // output pipe 的 instance count 取源 task 的 instance count
  private void CalculatePipeCount() {
    for (PipeDesc pd : jobDesc.getPipes()) {
      if (pd instanceof OutputPipe) {
        OutputPipe oPipe = (OutputPipe) pd;
        String srcTask = oPipe.getSrcTask();
        // The source task id must be registered in jobDesc, or get returns null here.
        oPipe.setInstNum(jobDesc.getTaskDescList().get(srcTask).instCount);
      }
    }
  }

  /**
   * Replaces any existing pipe list, so it must run before AddCommonPipes appends input and output
   * pipes.
   */
  private void AddShufflePipes(Pot.ExecutionPlan pot, Map<String, Pot.Task> id2Task) {
    jobDesc.setPipes(new ArrayList<>());

    for (Pot.TaskTree.Pipes pipe : pot.getPot().getPipesList()) {
      // 需要知道上游是partition还是aggregate
      GenerationHelper.PipeMode pipeMode = GenerationHelper.getPipeMode(id2Task.get(pipe.getSource().getTaskId()),
                                  pipe.getSource().getOperatorId(), settings);

      boolean isDependentPipe = false;
      boolean useLegacyFuxi = !jobDesc.getSettings().isUsingDag20();
      // Broadcast writes always use the PANGU carrier and the "broadcast" shuffle type, whatever
      // the temp-file shuffle setting. Other pipes use TEMP_FILE only when temp-file shuffle is
      // on.
      boolean isHashJoin = sw2Broadcast(id2Task.get(pipe.getSource().getTaskId()),
          pipe.getSource().getOperatorId());
      String srcOp =  pipe.getSource().getOperatorId();

      boolean useTempFile = jobDesc.getSettings().useTempFileShuffle();
      String cMode = useTempFile ? "CARRIERMODE_TEMP_FILE" : "CARRIERMODE_PANGU";
      cMode = isHashJoin ? "CARRIERMODE_PANGU" : cMode;
      String shuffleType = isHashJoin ? "broadcast" : "common";

      // Dependent pipes exist only under DAG 2.0; with legacy Fuxi the plan's DEPENDENT mode is
      // ignored.
      if (!useLegacyFuxi && Pot.TaskTree.Pipes.Mode.DEPENDENT.equals(pipe.getMode())) {
        isDependentPipe = true;
      }
      Pipeline
          pipeline =
          new Pipeline(pipe.getSource().getTaskId(), srcOp, pipe.getDestination().getTaskId(),
                       pipe.getDestination().getOperatorId(), pipeMode, cMode, shuffleType, isDependentPipe);

      // Only the first aggregate mode is read. Its SR and SW hints name the read and write
      // operators of the intermediate aggregate task.
      if (pipe.getAggregateModeCount() > 0) {
        String srId = null, swId = null;
        boolean isAddedForDag2Constaint = false;
        for (KeyValuePropertyProtos.KeyValueProperty it : pipe.getAggregateMode(0).getHintsList()) {
          if (it.getKey().equals("SR")) {
            srId = it.getValue();
          } else if (it.getKey().equals("SW")) {
            swId = it.getValue();
          } else if (it.getKey().equals("RECURSSIVE_SHUFFLE_IS_ADDED_FOR_DAG2_CONSTAINT")) {
            isAddedForDag2Constaint = Boolean.parseBoolean(it.getValue());
          }
        }
        pipeline.recursiveShuffleInfo =
            new Pipeline.RecursiveShuffleInfo(pipe.getAggregateMode(0).getId(), isAddedForDag2Constaint);

        // Enforced only when assertions are enabled.
        assert (srId != null && swId != null);
        // 需要有一个中间Aggregate Task
        TaskDesc
            desc =
            GenerationHelper.getTaskDesc(jobDesc,
                                         id2Task.get(pipeline.recursiveShuffleInfo.getTreeAggrId()),
                                         Collections.<String>singletonList(pipe.getSource()
                                                                               .getTaskId()));
        // The intermediate aggregate task depends only on the pipe's source task and is added
        // after the sorted tasks.
        jobDesc.addTask(desc);

        String treeAggrId = pipeline.recursiveShuffleInfo.getTreeAggrId();
        // Two extra pipes route source → aggregate and aggregate → destination, neither marked
        // dependent. The direct pipeline carrying recursiveShuffleInfo is added as well, and
        // CalculateInstanceCount uses it to size the aggregate task.
        jobDesc.addPipeline(new Pipeline(pipe.getSource().getTaskId(),
                                   srcOp, treeAggrId, srId,
                                   pipeMode, cMode, shuffleType, false));
        jobDesc.addPipeline(new Pipeline(treeAggrId, swId,
                                         pipe.getDestination().getTaskId(),
                                         pipe.getDestination().getOperatorId(),
                                         pipeMode, cMode, shuffleType, false));
      }
      jobDesc.addPipeline(pipeline);
    }
  }

  private void updatePipeModeForSLX() {
    boolean compatibleShuffle =
        settings.getBoolOrDefaultVal("odps.sql.runtime.flag.fuxi_job_UseCompatibleShuffle", false);
    // SLX rewriting applies only to SLX jobs with temp-file shuffle and without compatible
    // shuffle.
    if (!settings.isSLX() || !settings.useTempFileShuffle() || compatibleShuffle) {
      return;
    }

    int limit = settings.getIntOrDefaultVal("odps.sql.executionengine.slx.inscount.limit", 5001);
    int topnLimit =
        settings.getIntOrDefaultVal("odps.sql.executionengine.slx.topn.limit", 100 * 1024);
    boolean enableAll =
        settings.getBoolOrDefaultVal("odps.sql.executionengine.streamlinex.enable.all", false);
    int slxInstRatio =
        settings.getIntOrDefaultVal("odps.sql.executionengine.slx.inscount.ratio", 10);

    // The blacklist is read only when HBO is applied; its entries have the form "srcTask-dstTask".
    List<String> blackList = new ArrayList<>();
    if (settings.isAppliedHbo()) {
      String str = settings.getStrOrDefaultVal("odps.sql.executionengine.streamlinex.black.list", "");
      blackList = Arrays.asList(StringUtils.split(str, ','));
    }
    for (PipeDesc p : jobDesc.getPipes()) {
      if (!(p instanceof Pipeline)) {
        continue;
      }
      Pipeline pipe = (Pipeline) p;
      // Destination tasks with instance counts at or above the limit (default 5001) stay off SLX.
      boolean less = jobDesc.getTaskDescList().get(pipe.getDstTask()).instCount < limit;
      boolean
          ratioCheck =
          checkTaskInstRatio(pipe, p.getSrcTask(), p.getDstTask(), topnLimit, slxInstRatio);

      // Pipes with a range parameter never switch. In service mode every other pipe switches.
      // Otherwise a pipe needs a non-common mode, a small enough destination, no blacklist entry
      // (unless enableAll), a topn that is absent or below the limit, and either a positive topn
      // or a passing ratio check.
      if (pipe.rangePara == null &&
          (isServiceMode ||
              (!pipe.mode.equalsIgnoreCase("MODE_COMMON") && less &&
              (enableAll || ! blackList.contains(pipe.getSrcTask() + "-" + pipe.getDstTask())) &&
              (pipe.topn == null || (pipe.topn != null && pipe.topn < topnLimit)) &&
              ((pipe.topn != null && pipe.topn > 0L) || ratioCheck)))) {
        pipe.mode = "MODE_SLX";
      }
    }
  }

  /**
   * Input pipes are created for table scans and output pipes for ad hoc and table sinks; their
   * temporary directories come from pangu_tmp_dirs in the plan config.
   */
  private void AddCommonPipes(Pot.ExecutionPlan pot) {
    Map<String, TaskDesc> tasks = jobDesc.getTaskDescList();
    for (Pot.Task task : pot.getPot().getTasksList()) {
      for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        if (op.hasDataSource()) {
          DataSourceProtos.DataSource ds = op.getDataSource();
          if (ds.hasTableScan()) {
            if (ds.getTableScan().getParametersList().stream()
                .anyMatch(kv -> kv.getKey().equals("EXTERNAL") && kv.getValue().equalsIgnoreCase("TRUE"))) {
              continue;
            }
            // A task that scans a table is expected to be a MapTaskDesc; the cast relies on that.
            MapTaskDesc md = (MapTaskDesc) tasks.get(task.getId());
            int mapInstCount = md.instCount;
            // With no real input pattern, the instance count can be overridden by
            // odps.sql.mapper.instances.
            if (md.getInputPattern() == null || md.getInputPattern()
                .equalsIgnoreCase("pangu://dummy_input")) {
              mapInstCount = settings.getIntOrDefaultVal("odps.sql.mapper.instances", mapInstCount);
            }
            jobDesc.addInputPipe(new InputPipe(md.getInputPattern(), task.getId(), ds.getId(),
                                               mapInstCount));
          }
        } else if (op.hasDataSink()) {
          DataSinkProtos.DataSink ds = op.getDataSink();
          if (ds.hasAdhocSink()) {
            String
                tmpDir =
                conf.get("pangu_tmp_dirs").getAsJsonObject().get(ds.getId()).getAsString();
            jobDesc
                .addOutputPipe(new OutputPipe(tmpDir, task.getId(), ds.getId(),
                                              tasks.get(task.getId()).instCount));
          } else if (ds.hasTableSink()) {
            Tablesink.TableSink ts = ds.getTableSink();
            // Table sink directories are keyed as sinkId.project.table, while ad hoc sinks are
            // keyed by sink id alone.
            String key = ds.getId() + "." + ts.getProject() + "." + ts.getTable();
            String
                tmpDir =
                conf.get("pangu_tmp_dirs").getAsJsonObject().get(key).getAsString();
            jobDesc
                .addOutputPipe(new OutputPipe(tmpDir, task.getId(), ds.getId(),
                                              tasks.get(task.getId()).instCount));
          }
        }
      }
    }
  }

  private void addOtherTarFiles() {
    tarFiles.add(scratchDir.getPlanScratchDir() + "/RESOURCES/.udf_java_policy");
    tarFiles.add(scratchDir.getPlanScratchDir() + File.separator + "pot.pb");
    // Takes the part of the scratch dir before the first "scratchdir"; if that text is absent,
    // split returns the whole path.
    String path = scratchDir.getScratchDir().split("scratchdir")[0];
    tarFiles.add(path + File.separator + "java.keystore");

    for (String type : Arrays.asList("input", "output")) {
      String
          filePath =
          String.format("%s/job.volume.%s.desc", scratchDir.getScratchResourceDir(), type);
      // Volume descriptor files are added only when they exist on disk.
      if (Files.exists(Paths.get(filePath))) {
        tarFiles.add(filePath);
      }
    }

    // Any failure while collecting range files, including a null from listFiles, is only logged,
    // so packing still goes ahead.
    try {
      //add range cluster pb to tgz
      File rangeDir = new File(scratchDir.getPlanScratchJobPath(jobName) + "/../../range/");
      if (rangeDir.exists()) {
        File[] files = rangeDir.listFiles();
        for (File f : files) {
          if (f.isFile()) {
            tarFiles.add(f.getPath());
          }
        }
      }
    } catch (Throwable e) {
      logger.info("failed to tar range cluster pb." + OdpsSqlTaskException.debugString(e));
    }
  }

  /**
   * Builds the IO summary and the operator descriptor. It writes these files plus one location
   * file per input operator, and adds each file it writes to tarFiles.
   */
  private SqlTaskUtil.JobIO saveJobIO() {
    SqlTaskUtil.JobIO io = new SqlTaskUtil.JobIO();
    io.inputPaths = new ArrayList<>();
    io.externalOutputs = new HashMap<>();
    io.outputPaths = new HashMap<>();

    if (conf.has("pangu_tmp_dirs")) {
      JsonObject js = conf.get("pangu_tmp_dirs").getAsJsonObject();
      Map<String, String> dirs = new Gson().fromJson(js, Map.class);
      for (Map.Entry entry : dirs.entrySet()) {
        String key = entry.getKey().toString();
        // For example, key "s1.proj.tbl" is stored as "s1". Keys with the same prefix overwrite
        // each other in outputPaths.
        key = key.split("\\.")[0];  // tableSink key FORMAT: sinkId.project.table
        String val = entry.getValue().toString();
        io.outputPaths.put(key, val);
        try {
          // Each output directory is created up front; an IOException is only logged as a warning.
          DependencyProvider.getDependencyFactory().getPanguFileSystem().mkdirs(new Path(val));
        } catch (IOException e) {
          logger.warning("Path is already exists", val);
        }
      }
    }
    // map_join_tmp_dir.base_dir must be present in the plan config, unlike pangu_tmp_dirs, which
    // is optional.
    io.outputPaths.put("map_join_tmp_dir",
                       conf.get("map_join_tmp_dir").getAsJsonObject().get("base_dir").getAsString());

    Map<String, Object> opDesc = new HashMap<>();
    opDesc.put("odps_iid", settings.getStrOrDefaultVal("odps.task.instance.name", "odps"));
    opDesc.put("counters_dynamic_limit",
               settings.getBoolOrDefaultVal("odps.sql.counters.dynamic.limit", false));
    // Must follow the counters_dynamic_limit entry, since it reads that flag back from opDesc.
    resolveDynamicCounterLimit(opDesc);

    opDesc.put("odps_project", settings.currProject);
    opDesc.put("job_name", jobName);
    Map<String, Object> tasks = new LinkedHashMap<>();
    String localDir = getLocalDir();
    for (TaskDesc desc : jobDesc.getTaskDescList().values()) {
      Set<String> udfs = new HashSet<>();
      // A name used by both a Java and a Python UDF appears only once in the set.
      udfs.addAll(desc.getJavaUdfs().keySet());
      udfs.addAll(desc.getPyUdfs().keySet());

      Map<String, Object> task = new HashMap<>();
      task.put("parameters", GenerationHelper.getJniEnv(desc, settings));
      task.put("has_python", !desc.getPyUdfs().isEmpty());
      task.put("has_jni", desc.hasJni());
      // User counters default to enabled unless odps.sql.udf.counters says otherwise.
      task.put("has_user_counters", settings.getBoolOrDefaultVal("odps.sql.udf.counters", true));
      task.put("udfs", udfs);

      if (desc instanceof MapTaskDesc) {
        MapTaskDesc md = (MapTaskDesc) desc;
        Map<String, Object> op2tbl = new HashMap<>();
        for (MapTaskDesc.OpInputInfo info : md.getOpInputs()) {
          Map<String, Object> loc2pt = new HashMap<>();
          Map<String, Object> tblPtLoc = new HashMap<>();

          Map<String, Object> tbl = new LinkedHashMap<>();
          // Partitioned input: each partition path maps to a one-element list holding its values.
          if (!info.parts.isEmpty()) {
            for (String partPath : info.parts.keySet()) {
              List<List<String>> part = new ArrayList<>();
              part.add(info.parts.get(partPath));
              loc2pt.put(partPath, part);
              tblPtLoc.put(partPath, info.parts.get(partPath));
            }
            tbl.put("pt_names", md.getPartColName());
            //如果location >1 个，则输入路径使用分区 location 列表
            if (info.parts.size() == 1) {
              io.inputPaths.addAll(info.parts.keySet());
            } else {
              io.inputPaths.addAll(md.getPartLocationList());
            }
            tbl.put("location2values", tblPtLoc);
          }
          else {
            // Unpartitioned input maps the table path to [[]], one empty value row, so readers see
            // the same nesting as for partitions.
            JsonArray ja = new JsonArray();
            ja.add(new JsonArray());
            loc2pt.put(info.tblPath,ja);

            tblPtLoc.put(info.tblPath, new ArrayList<>());
            tbl.put("location2values", new HashMap<>());
            tbl.put("pt_names", new ArrayList<>());

            io.inputPaths.add(info.tblPath);
          }

          String name = info.opId + "_location2pt.json";
          GenerationHelper.saveLocalFile(localDir + name,
                                         new GsonBuilder().disableHtmlEscaping().create().toJson(loc2pt)
                                             .getBytes());
          tarFiles.add(localDir + name);
          tbl.put("table", info.tblName);
          op2tbl.put(info.opId, tbl);
          task.put("table_info", op2tbl);
        }
      }
      tasks.put(desc.getTaskName(), task);
    }
    // A non-null static Ip2RegionPath is appended as an extra input for every job.
    if (GenerationHelper.Ip2RegionPath != null) {
      io.inputPaths.add(GenerationHelper.Ip2RegionPath);
    }

    String name = "inputs_outputs.json";
    String ioStr = new GsonBuilder().disableHtmlEscaping().create().toJson(io);
    GenerationHelper.saveLocalFile(localDir + name, ioStr.getBytes());
    tarFiles.add(localDir + name);

    opDesc.put("tasks", tasks);
    name = "op_desc.json";
    GenerationHelper.saveLocalFile(localDir + name,
                                   new GsonBuilder().disableHtmlEscaping().create().toJson(opDesc)
                                       .getBytes());
    tarFiles.add(localDir + name);

    return io;
  }

  /**
   * Finds the StreamlineWrite whose id matches swId in any case; the first match decides, and it
   * counts as broadcast only if its distribution is explicitly BROADCAST.
   */
  private boolean sw2Broadcast(Pot.Task task, String swId) {
    for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
      if (!op.hasStreamlineWrite()) {
        continue;
      }
      Streamlinewrite.StreamlineWrite sw = op.getStreamlineWrite();
      if (! sw.getId().equalsIgnoreCase(swId)) {
        continue;
      }

      if (sw.hasDist()) {
        return sw.getDist() == Streamlinewrite.StreamlineWrite.Distribution.BROADCAST;
      }
      return false;
    }

    return false;
  }

  /**
   * Drops any prefix up to the first dot of the table name, then keeps each location up to and
   * including "/data/" and appends that name and a slash. For example, "prj.t1" with
   * ".../data/prj/t1/p=1" gives ".../data/t1/".
   */
  private Set<String> unifyLocation(Set<String> locs, String tbl) {
    String tName = tbl;
    if (tbl.contains(".")) {
      tName = tbl.substring(tbl.indexOf(".") + 1);
    }

    Set<String> ret = new HashSet<>();
    String pattern = "/data/";
    for (String loc : locs) {
      String path = loc.substring(0, loc.indexOf(pattern) + pattern.length()) + tName;
      ret.add(path + "/");
    }
    return ret;
  }

  /**
   * Limit = max(64, min(256, 64 × maxInstanceCount / totalInstances)). For example, with 99999 and
   * 50000 this gives 127, and 10000 instances hit the 256 cap. Only positive task counts are
   * summed, and a total of 0 keeps 64.
   */
  private void resolveDynamicCounterLimit(Map<String, Object> opDesc) {
    if (! (boolean) opDesc.getOrDefault("counters_dynamic_limit", false)) {
      return;
    }

    final int defaultCountersLimit = 64;
    final int maxCountersLimit = 256;
    int maxInstanceCount = TASK_MAX_INST_COUNT;
    String maxInstanceCountSetting =
        Context.getInstance().getSettingsManager().get(isServiceMode ?
            "odps.sql.service.mode.max.instance.count"
            : "odps.sql.fuxi.max.instance.count");
    if (maxInstanceCountSetting != null && !maxInstanceCountSetting.isEmpty()) {
      maxInstanceCount = Integer.parseInt(maxInstanceCountSetting);
    }

    int user_counters_limit = defaultCountersLimit;
    Map<String, TaskDesc> taskMap = jobDesc.getTaskDescList();
    if (taskMap != null && !taskMap.isEmpty()) {
      int total_instances_count = 0;
      for (TaskDesc taskDesc : taskMap.values()) {
        if (taskDesc != null && taskDesc.getInstNum( ) > 0) {
          total_instances_count += taskDesc.getInstNum( );
        }
      }
      if (total_instances_count != 0) {
        user_counters_limit = Math.max(
            Math.min(maxCountersLimit,
                defaultCountersLimit * maxInstanceCount
                    /total_instances_count),
            defaultCountersLimit);
      }
    }

    // Stored as a string, unlike the boolean flag stored before it.
    opDesc.put("user_counters_limit", String.valueOf(user_counters_limit));
  }

  /**
   * Passes at once for MODE_MAP_REDUCE_NOSORT, a topn below the limit, or any control task.
   * Otherwise the ratio of source to destination instances must be below slxInstRatio. For
   * example, 500/40 = 12.5 fails at the default 10.
   */
  private boolean checkTaskInstRatio(Pipeline pipe, String srcTask, String destTask, int topLimit,
      int slxInstRatio) {
    if (pipe.getMode().equalsIgnoreCase("MODE_MAP_REDUCE_NOSORT") ||
        (pipe.topn != null && pipe.topn < topLimit)) {
      return true;
    }

    Map<String, TaskDesc> tasks = jobDesc.getTaskDescList();
    TaskDesc src = tasks.get(srcTask);
    TaskDesc dest = tasks.get(destTask);
    if (src instanceof ControlTaskDesc || dest instanceof ControlTaskDesc) {
      // 包含 ControlTaskDesc 就不做判断，保留 SLX
      return true;
    }

    Integer parent = tasks.get(srcTask).instCount;
    Integer child = tasks.get(destTask).instCount;
    // Floating-point division: a destination count of 0 gives Infinity or NaN, which fails the
    // check instead of throwing.
    Double ratio = Double.valueOf(parent) / child;
    if (ratio < slxInstRatio) {
      return true;
    }

    logger.info("SrcTask", srcTask, "Inst",  String.valueOf(parent),
                "DestTask", destTask, "Inst", String.valueOf(child),
                "Ratio", String.valueOf(ratio.intValue()));
    return false;
  }
}
