/*
 * Runs a physical execution plan in-process. buildOperations turns every operator of every task
 * into a DataOperation and records which task owns it. Once all operations exist, it wires the
 * parent-to-child links and creates the LocalRunStatus, so it must return 0 before processing
 * starts. setupLocalRunData then makes repeated passes setting up every operation that reports it
 * is ready, and processAllOperations does the same for processing while reporting each operation
 * to the status tracker. Failures and the final outcome are written as a JSON status file by
 * dumpJobStatus, and a static registry lets runners be looked up by instance id and job suffix.
 */
package com.aliyun.odps.sqltask.localrun;

import alsario.odps.pot.ApplyProtos;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.FilterProtos;
import alsario.odps.pot.HashAggregateProtos;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.LimitProtos;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SelectProtos;
import alsario.odps.pot.Sortby;
import alsario.odps.pot.Streamedaggregate;
import alsario.odps.pot.Streamlineread;
import alsario.odps.pot.Streamlinewrite;
import alsario.odps.pot.Unionall;
import alsario.odps.pot.ValuesProtos;
import alsario.odps.pot.WindowProtos;

import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.job.ErrorMessageCollector;
import com.aliyun.odps.sqltask.localrun.operation.DataApply;
import com.aliyun.odps.sqltask.localrun.operation.DataFilter;
import com.aliyun.odps.sqltask.localrun.operation.DataHashAggregate;
import com.aliyun.odps.sqltask.localrun.operation.DataLimit;
import com.aliyun.odps.sqltask.localrun.operation.DataOperation;
import com.aliyun.odps.sqltask.localrun.operation.DataSelect;
import com.aliyun.odps.sqltask.localrun.operation.DataSink;
import com.aliyun.odps.sqltask.localrun.operation.DataSortBy;
import com.aliyun.odps.sqltask.localrun.operation.DataSource;
import com.aliyun.odps.sqltask.localrun.operation.DataUnionAll;
import com.aliyun.odps.sqltask.localrun.operation.DataValues;
import com.aliyun.odps.sqltask.localrun.operation.StreamLineRead;
import com.aliyun.odps.sqltask.localrun.operation.StreamLineWrite;
import com.aliyun.odps.sqltask.localrun.operation.StreamedAggregate;
import com.aliyun.odps.sqltask.localrun.operation.WindowOperation;
import com.aliyun.odps.sqltask.localrun.operation.join.JoinOperation;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class LocalRunner {
    /**
     * Maps instance id to the runners registered for it, in registration order.
     */
    public static ConcurrentMap<String, List<LocalRunner>> localRunners = new ConcurrentHashMap<>();

    public static LocalRunner getLocalRunner(String instanceId) {
        List<LocalRunner> runners = getLocalRunners(instanceId);
        if (runners == null) {
            return null;
        }
        // Returns the first runner registered for the instance.
        return runners.get(0);
    }

    public static List<LocalRunner> getLocalRunners(String instanceId) {
        return localRunners.get(instanceId);
    }

    public static LocalRunner getLocalRunner(String instanceId, String jobSuffix) {
        List<LocalRunner> runners = getLocalRunners(instanceId);
        // Expects the instance to be registered: with no list, runners is null and the loop throws
        // NullPointerException. A runner reached here without a "job.suffix" setting also throws,
        // because equals is called on null.
        for (LocalRunner runner : runners) {
            if (runner.getSetting("job.suffix").equals(jobSuffix)) {
                return runner;
            }
        }
        return null;
    }

    public static void registerLocalRunner(String instanceId, LocalRunner localRunner) {
        // Creates the list on the first registration for an instance, then appends to it.
        List<LocalRunner> runners = getLocalRunners(instanceId);
        if (runners == null) {
            runners = new ArrayList<>();
            localRunners.put(instanceId, runners);
        }
        runners.add(localRunner);
    }

    public static Logger logger = ConsoleLogger.createLogger();

    protected Pot.ExecutionPlan pot;
    protected Map<String, String> settings;
    /**
     * Keeps insertion order, which is plan order, so every setup and processing pass visits
     * operations in that order.
     */
    protected Map<String, DataOperation> operations = new LinkedHashMap<>();
    /**
     * Maps operation id to owning task id; the same map object becomes the LocalRunStatus map.
     */
    protected Map<String, String> opTaskMap = new HashMap<>();
    /**
     * Stays null until buildOperations reaches its end.
     */
    private LocalRunStatus status;

    public LocalRunner(Pot.ExecutionPlan pot, Map<String, String> settings) {
        this.pot = pot;
        this.settings = settings;
    }

    @Deprecated
    public LocalRunner(Pot.ExecutionPlan pot) {
        // Runs with an empty settings map, so every getSetting lookup returns null.
        this(pot, new HashMap<>());
    }

    public Map<String, DataOperation> getOperations() {
        return operations;
    }
    /**
     * Returns 0 on success and -1 when fewer operations were created than the plan has operators.
     */
    public int buildOperations() {
        Pot.TaskTree taskTree = pot.getPot();

        int sumOp = 0;
        List<ImmutablePair<String, String>> arcs = new ArrayList<>();
        for (int i =0; i < taskTree.getTasksList().size(); i++) {
            Pot.Task task = taskTree.getTasks(i);
            sumOp += task.getOperatorTreeCount();
            for (int j = 0; j < task.getOperatorTreeCount(); j++) {
                Pot.PhysicalOperator operator = task.getOperatorTree(j);
                // Each operator gets its own copy of the runner settings, plus its task id, its
                // protobuf under a key specific to its kind, and "operator.id".
                Map<String, Object> opSettings = new HashMap<>();
                opSettings.putAll(settings);
                opSettings.put("task.id", task.getId());
                DataOperation dataOp = null;
                String operationId = null;
                String parentId = null;

                // The kind checks are separate ifs, not else-ifs: if several matched, each would
                // add an operation and the last one would decide dataOp, operationId and parentId.
                // Values and DataSource set no parent, so they add no arc.
                if (operator.hasValues()) {
                    ValuesProtos.Values values = operator.getValues();
                    opSettings.put("data.values", values);
                    operationId = values.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataValues(opSettings);
                    operations.put(operationId, dataOp);
                }

                if (operator.hasUnionAll()) {
                    Unionall.UnionAll values = operator.getUnionAll();
                    opSettings.put("data.unionAll", values);
                    operationId = values.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataUnionAll(opSettings);
                    operations.put(operationId, dataOp);

                    // A union has several parents, so it queues one arc per parent directly
                    // instead of setting parentId.
                    for (String parent : values.getParentIdsList()) {
                        arcs.add(new ImmutablePair<String, String>(parent, operationId));
                    }
                }

                if (operator.hasSelect()) {
                    SelectProtos.Select select = operator.getSelect();
                    opSettings.put("data.select", select);
                    operationId = select.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataSelect(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = select.getParentId();
                }

                if (operator.hasDataSource()) {
                    DataSourceProtos.DataSource dataSource = operator.getDataSource();
                    opSettings.put("data.source", dataSource);
                    operationId = dataSource.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataSource(opSettings);
                    operations.put(operationId, dataOp);
                }

                if (operator.hasDataSink()) {
                    DataSinkProtos.DataSink dataSink = operator.getDataSink();
                    opSettings.put("data.sink", dataSink);
                    operationId = dataSink.getId();
                    opSettings.put("instance.id", settings.get("instance.id"));
                    opSettings.put("job.suffix", settings.get("job.suffix"));
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataSink(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = dataSink.getParentId();
                }

                if (operator.hasFilter()) {
                    FilterProtos.Filter filter = operator.getFilter();
                    opSettings.put("data.filter", filter);
                    operationId = filter.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataFilter(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = filter.getParentId();
                }

                if (operator.hasStreamlineWrite()) {
                    Streamlinewrite.StreamlineWrite write = operator.getStreamlineWrite();
                    opSettings.put("data.stream.write", write);
                    operationId = write.getId();
                    opSettings.put("operator.id", operationId);
                    opSettings.put("num.splits", settings.get("num.splits"));
                    dataOp = new StreamLineWrite(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = write.getParentId();
                }

                if (operator.hasStreamlineRead()) {
                    Streamlineread.StreamlineRead read = operator.getStreamlineRead();
                    opSettings.put("data.stream.read", read);
                    operationId = read.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new StreamLineRead(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = read.getParentId();
                }

                if (operator.hasMergeJoin()) {
                    MergeJoinProtos.MergeJoin mergeJoin = operator.getMergeJoin();
                    opSettings.put("data.merge.join", mergeJoin);
                    operationId = mergeJoin.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = JoinOperation.createJoinOperation(opSettings);
                    operations.put(operationId, dataOp);

                    // A merge join's parents are its left-most parent plus one parent per join
                    // item, and each becomes an arc into the join.
                    String leftParent = mergeJoin.getLeftMostParent().getParentId();
                    arcs.add(new ImmutablePair<>(leftParent, mergeJoin.getId()));

                    for (MergeJoinProtos.MergeJoin.JoinItems item : mergeJoin.getJoinItemsList()) {
                        String joinParent = item.getParentId();
                        arcs.add(new ImmutablePair<>(joinParent, mergeJoin.getId()));
                    }
                }

                if (operator.hasHashJoin()) {
                    HashJoinProtos.HashJoin hashJoin = operator.getHashJoin();
                    opSettings.put("data.hash.join", hashJoin);
                    operationId = hashJoin.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = JoinOperation.createJoinOperation(opSettings);
                    operations.put(operationId, dataOp);

                    // Uses the same parent wiring as the merge join.
                    String leftParent = hashJoin.getLeftMostParent().getParentId();
                    arcs.add(new ImmutablePair<>(leftParent, hashJoin.getId()));

                    for (HashJoinProtos.HashJoin.JoinItems item : hashJoin.getJoinItemsList()) {
                        String joinParent = item.getParentId();
                        arcs.add(new ImmutablePair<>(joinParent, hashJoin.getId()));
                    }
                }

                if (operator.hasHashAggregate()) {
                    HashAggregateProtos.HashAggregate hashAggregate = operator.getHashAggregate();
                    opSettings.put("data.hash.aggregate", hashAggregate);
                    operationId = hashAggregate.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataHashAggregate(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = hashAggregate.getParentId();
                }

                if (operator.hasStreamedAggregate()) {
                    Streamedaggregate.StreamedAggregate streamedAggregate = operator.getStreamedAggregate();
                    opSettings.put("streamed.aggregate", streamedAggregate);
                    operationId = streamedAggregate.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new StreamedAggregate(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = streamedAggregate.getParentId();
                }

                if (operator.hasLimit()) {
                    LimitProtos.Limit limit = operator.getLimit();
                    opSettings.put("data.limit", limit);
                    operationId = limit.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataLimit(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = limit.getParentId();
                }

                if (operator.hasWindow()) {
                    WindowProtos.Window window = operator.getWindow();
                    opSettings.put("window", window);
                    operationId = window.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new WindowOperation(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = window.getParentId();
                }

                if (operator.hasApply()) {
                    ApplyProtos.Apply apply = operator.getApply();
                    opSettings.put("apply", apply);
                    operationId = apply.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataApply(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = apply.getParentId();
                }

                if (operator.hasSortBy()) {
                    Sortby.SortBy sortBy = operator.getSortBy();
                    opSettings.put("sortBy", sortBy);
                    operationId = sortBy.getId();
                    opSettings.put("operator.id", operationId);
                    dataOp = new DataSortBy(opSettings);
                    operations.put(operationId, dataOp);
                    parentId = sortBy.getParentId();
                }

                // An operator of no recognised kind is logged and skipped, which later makes the
                // size check fail.
                if (dataOp == null) {
                    logger.logError("Failed to generate operator for: " + operator);
                }

                // Only the single-parent kinds set parentId; its arc is queued alongside the
                // multi-parent arcs.
                if (dataOp != null && operationId != null) {
                    opTaskMap.put(operationId, task.getId());
                    if (parentId != null) {
                        arcs.add(new ImmutablePair<>(parentId, operationId));
                    }
                }
            }
        }

        // Catches unrecognised operators and also duplicate ids, since a duplicate overwrites its
        // map entry. Example: tasks with 3 and 2 operators give sumOp 5; if one operator is
        // unrecognised, operations holds 4 and the method returns -1 with status still null.
        if (operations.size() < sumOp) {
            logger.logError("buildOperations operations size not equals operator num in taskTree!");
            return -1;
        }

        // Links are applied only after every task is scanned, because an arc may name a parent
        // created later in the plan and addOperationDependency needs both ends present in
        // operations.
        arcs.forEach(arc -> addOperationDependency(arc.getLeft(), arc.getRight()));
        // The tracker is built from the completed opTaskMap, marking every operation Created.
        status = new LocalRunStatus(opTaskMap);
        return 0;
    }

    protected void addOperationDependency(String fromId, String toId) {
        // Null ends are ignored without logging, and unknown ids are logged and skipped, so a bad
        // arc does not stop the build.
        if (fromId == null || toId == null) {
            return;
        }

        DataOperation fromOp = operations.get(fromId);
        DataOperation toOp = operations.get(toId);

        if (fromOp == null || toOp == null) {
            logger.logError("LocalRunner addOperationDependency error, fromOp or toOp is null");
            return;
        }

        logger.logInfo("operaton dependency: " + fromId + " -> " + toId);
        // Links both directions, each keyed by the other end's id, so an operation can walk both
        // upstream and downstream.
        fromOp.addNextOperation(toId, toOp);
        toOp.addPrevOperation(fromId, fromOp);
    }

    public int setupLocalRunData() {
        long unFinishCount;
        // Each pass sets up every operation that is not yet set up and reports readyToSetup, so an
        // operation that becomes ready only after a later one is set up waits for the next pass.
        // There is no pass limit: the loop ends only when every operation reports set up, or when
        // one fails.
        do {
            for (Map.Entry<String, DataOperation> entry : operations.entrySet()) {
                DataOperation op = entry.getValue();
                if (!op.isDataSetup() && op.readyToSetup()) {
                    int ret = 0;
                    try {
                        op.setupLocalRunData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Writes the failure into the job status file before the method returns
                        // -1.
                        dumpJobStatus(e);
                        ret = -1;
                    }
                    if (ret != 0) {
                        logger.logError("Failed to set up for data operation: " + entry.getKey());
                        return ret;
                    }
                    logger.logInfo("Successfully set up for data operation: " + entry.getKey());
                }
            }

            unFinishCount = operations.values().stream().filter(op -> !op.isDataSetup()).count();
            logger.logInfo("There are " + unFinishCount + " operations not set up yet.");
        } while (unFinishCount != 0);

        logger.logInfo("All operations set up.");
        // 配置对应的Sink算子
        List<DataSink> allSinks = operations.values().stream().filter(op -> op instanceof DataSink).map(op -> (DataSink)op).collect(Collectors.toList());
        // Every sink receives the same list of all sinks, which is built only after all setup has
        // succeeded.
        allSinks.forEach(sink -> sink.setAllDataSinks(allSinks));
        return 0;
    }

    public int processAllOperations() {
        long unSuccessCount;
        do {
            for (Map.Entry<String, DataOperation> entry : operations.entrySet()) {
                DataOperation op = entry.getValue();
                // Follows the same pass structure as setup: an operation runs once readyToProcess
                // is true, and stops being picked once isProcessSuccess holds.
                if (!op.isProcessSuccess() && op.readyToProcess()) {
                    int ret = 0;

                    try {
                        // Marking the start first registers the operation's stats with the
                        // tracker; the finish callbacks later fold those stats into the task
                        // totals.
                        status.onOperationStart(op);
                        ret = op.process();
                    } catch (Exception e) {
                        e.printStackTrace();
                        dumpJobStatus(e);
                        ret = -1;
                    } finally {
                        // The finally block turns both a nonzero return code and an exception (ret
                        // set to -1 in catch) into Failed and an immediate return, so later
                        // operations in the pass are not attempted.
                        if (ret != 0) {
                            status.onOperationFailed(op);
                            logger.logError("Failed to process data operation: "
                                    + entry.getKey() + " with error code: " + ret);
                            return ret;
                        }

                        // Reached only when ret is 0.
                        status.onOperationSuccess(op);
                        logger.logInfo("Successfully processed data operation: " + entry.getKey());
                    }
                }
            }
            // The loop ends when the tracker has no Created, Setup or Running operation left; each
            // failure path has already returned before this point.
            unSuccessCount = status.getUnFinshedOpCount();
            logger.logInfo("There are " + unSuccessCount + " operations not finished yet.");
        } while (unSuccessCount != 0);

        logger.logInfo("All operations finished.");
        operations.values().forEach(op -> logger.logInfo(op.stats.toString()));
        // Logs one aggregate per distinct task, after every operation has been folded in.
        opTaskMap.values().stream().distinct().forEach(taskId -> logger.logInfo(status.getTaskStats(taskId).toString()));
        // A null exception writes a status file with no failure cause.
        dumpJobStatus(null);
        return 0;
    }

    public LocalRunStatus getStatus() {
        return status;
    }

    public String getSetting(String key) {
        return settings.get(key);
    }

    protected void dumpJobStatus(Exception e) {
        // Both settings are required; a null "job.suffix" throws NullPointerException on indexOf.
        String scratchDir = settings.get("scratch.dir");
        String jobSuffix = settings.get("job.suffix");

        // job suffix is split on '_': the part after the first is the plan id, the rest after the second is the job name
        int sIdx = jobSuffix.indexOf('_');
        int eIdx = jobSuffix.indexOf('_', sIdx + 1);
        // Example: "x_p1_my_job" gives sIdx 1 and eIdx 4, so planId is "p1" and jobName is
        // "my_job". A suffix with fewer than two underscores makes one of these substring calls
        // throw StringIndexOutOfBoundsException.
        String planId = jobSuffix.substring(sIdx + 1, eIdx);
        String jobName = jobSuffix.substring(eIdx + 1);
        ScratchDirManager scratchDirManager = new ScratchDirManager(scratchDir, planId);
        String statusFilePath = scratchDirManager.getJobStatusPath(jobName);
        ErrorMessageCollector msg = new ErrorMessageCollector();
        // Failure fields are filled only when an exception is given, from its message and from the
        // exception itself.
        if (e != null) {
            msg.walkJobField("jobFailCause", e.getMessage());
            msg.parseFailed(e, e.getMessage());
        }
        File statusDir = new File(statusFilePath).getParentFile();
        // Creates any missing parent directories so that PrintWriter can create the file.
        if (!statusDir.exists()) {
            statusDir.mkdirs();
        }

        // Serialises the whole collector with Gson and overwrites any earlier status file. If the
        // file still cannot be opened, the exception is only printed, so callers keep their own
        // return value.
        try (PrintWriter writer = new PrintWriter(statusFilePath)) {
            Gson gson = new Gson();
            String content = gson.toJson(msg);
            writer.print(content);
        } catch (FileNotFoundException ee) {
            ee.printStackTrace();
        }
    }

    public Pot.ExecutionPlan getPot() {
        return pot;
    }
}
