/*
 * Tracks the state and statistics of each operation in a local run, grouped by task. The
 * constructor receives the operation-to-task map and marks every listed operation Created under
 * its task. The runner then reports each operation through onOperationStart, followed by
 * onOperationSuccess or onOperationFailed. Start registers the operation's live stats object, and
 * both finish callbacks fold that object into the task's aggregate through updateTaskStats. The
 * counting methods all read the same status map, and LocalRunner loops on getUnFinshedOpCount
 * until it reaches zero.
 */
package com.aliyun.odps.sqltask.localrun;

import com.aliyun.odps.sqltask.localrun.operation.DataOperation;
import com.aliyun.odps.sqltask.localrun.operation.OperationStats;

import java.util.HashMap;
import java.util.Map;

public class LocalRunStatus {
    /**
     * Success and Failed count as finished in every counter below; the other three states count as
     * unfinished.
     */
    public enum OperationStatus {
        Created,
        Setup,
        Running,
        Success,
        Failed
    }

    /**
     * Maps task id to a map of operation id to state; it is filled once in the constructor, so an
     * operation absent from opTaskMap has no entry here.
     */
    private Map<String, Map<String, OperationStatus>> status;

    /**
     * Maps operation id to task id; this is the same map object the caller passed in, and every
     * callback resolves its task through it.
     */
    private Map<String, String> opTaskMap;

    /**
     * Holds aggregated statistics per task id, updated only when an operation finishes.
     */
    private Map<String, OperationStats> taskStats;
    /**
     * Maps task id to a map of operation id to that operation's own stats object; it is filled
     * lazily as operations start.
     */
    private Map<String, Map<String, OperationStats>> operationStats;

    public LocalRunStatus(Map<String, String> opTaskMap) {
        status = new HashMap<>();
        taskStats = new HashMap<>();
        operationStats = new HashMap<>();
        this.opTaskMap = opTaskMap;

        // Groups operations by task, creating the inner map on the first operation seen for a
        // task. Example: {a:T1, b:T1, c:T2} gives T1 -> {a:Created, b:Created} and T2 ->
        // {c:Created}.
        opTaskMap.entrySet().forEach(entry -> {
            String opId = entry.getKey();
            String taskId = entry.getValue();
            Map<String, OperationStatus> taskStatus = status.get(taskId);
            if (taskStatus == null) {
                taskStatus = new HashMap<String, OperationStatus>();
                status.put(taskId, taskStatus);
            }
            taskStatus.put(opId, OperationStatus.Created);

            // The inner map is keyed by operation id, so this check looks for an operation whose
            // id equals the task id; when there is none, a fresh OperationStats is put under the
            // task id, replacing any earlier one.
            if (!taskStatus.containsKey(taskId)) {
                taskStats.put(taskId, new OperationStats(taskId));
            }
        });
    }

    public void onOperationStart(DataOperation dataOp) {
        String operationId = dataOp.getOperationId();
        // An operation missing from opTaskMap yields a null task id and a null taskStatus, and the
        // put then throws NullPointerException; the same holds in the finish callbacks.
        String taskId = opTaskMap.get(operationId);
        Map<String, OperationStatus> taskStatus = status.get(taskId);
        taskStatus.put(operationId, OperationStatus.Running);

        Map<String, OperationStats> statsMap = operationStats.get(taskId);
        if (statsMap == null) {
            statsMap = new HashMap<>();
            operationStats.put(taskId, statsMap);
        }
        // Stores a reference to the operation's stats object, so changes the operation makes later
        // stay visible through getAllStatsInTask.
        statsMap.put(operationId, dataOp.stats);
    }

    public void onOperationSuccess(DataOperation dataOp) {
        String operationId = dataOp.getOperationId();
        String taskId = opTaskMap.get(operationId);
        Map<String, OperationStatus> taskStatus = status.get(taskId);
        taskStatus.put(operationId, OperationStatus.Success);

        updateTaskStats(dataOp);
    }

    public void onOperationFailed(DataOperation dataOp) {
        String operationId = dataOp.getOperationId();
        String taskId = opTaskMap.get(operationId);
        Map<String, OperationStatus> taskStatus = status.get(taskId);
        taskStatus.put(operationId, OperationStatus.Failed);

        // Failed operations also add their times and row counts to the task totals.
        updateTaskStats(dataOp);
    }

    public double getTaskProgress(String taskId) {
        Map<String, OperationStatus> taskStatus = status.get(taskId);
        // A task with no operations counts as complete; an unknown task id makes status.get return
        // null, and this line throws.
        if (taskStatus.size() == 0) {
            return 1.0;
        }
        long finishCount = taskStatus.values().stream()
                        .filter(s -> s == OperationStatus.Success|| s == OperationStatus.Failed).count();
        // Example: three operations, one Success and one Failed, give 2/3, about 0.667.
        return (double)finishCount / (double)taskStatus.size();
    }

    public double getProgress() {
        int totalCount = opTaskMap.size();
        long finishedCount = status.values().stream()
                        .mapToLong(taskStatus ->
                                taskStatus.values().stream()
                                .filter(s -> s == OperationStatus.Success || s == OperationStatus.Failed).count())
                        .sum();
        // Divides by the total across all tasks rather than averaging the per-task ratios: tasks
        // of 1 and 3 operations with 2 finished overall give 0.5. With no operations at all this
        // is 0.0/0.0, which is NaN.
        return (double)finishedCount / (double)totalCount;
    }

    public int getUnFinshedOpCount(String taskId) {
        Map<String, OperationStatus> taskStatus = status.get(taskId);
        long unFinishCount = taskStatus.values().stream()
                        .filter(s -> s != OperationStatus.Success && s != OperationStatus.Failed).count();
        return (int)unFinishCount;
    }

    public int getUnFinshedOpCount() {
        // Sums over every task; LocalRunner.processAllOperations repeats its passes until this
        // returns 0.
        return status.keySet().stream().mapToInt(k -> getUnFinshedOpCount(k)).sum();
    }

    public int getFailedOpCount(String taskId) {
        Map<String, OperationStatus> taskStatus = status.get(taskId);
        long failedCount = taskStatus.values().stream().filter(s -> s == OperationStatus.Failed).count();
        return (int)failedCount;
    }

    public int getFailedOpCount() {
        return status.keySet().stream().mapToInt(k -> getFailedOpCount(k)).sum();
    }

    /**
     * Returns the live internal map, so changes a caller makes alter what the counters report.
     */
    public Map<String, Map<String, OperationStatus>> getStatusMap() {
        return status;
    }

    /**
     * Times and process time always merge into the task totals, but rows are counted only at the
     * task's boundaries, so rows handed between operations of the same task are not added twice.
     */
    public void updateTaskStats(DataOperation dataOp){
        String operationId = dataOp.getOperationId();
        String taskId = opTaskMap.get(operationId);
        OperationStats opStats = dataOp.stats;
        OperationStats tStats = taskStats.get(taskId);

        tStats.updateStartTime(opStats.getStartTime());
        tStats.updateEndTime(opStats.getEndTime());
        tStats.incProcessTime(opStats.getProcessTime());

        DataOperation prevOp = dataOp.getPrevOperation();
        String prevTaskId = null;
        if (prevOp != null) {
            String prevOpId = prevOp.getOperationId();
            prevTaskId = opTaskMap.get(prevOpId);
        }
        // Input rows count only when there is no previous operation or the previous one belongs to
        // another task. Example: with a->b in T1 and b->c where c is in T2, a's input and b's
        // output are added to T1, while a's output and b's input are not.
        if (prevOp == null || !prevTaskId.equals(taskId)) {
            tStats.incInputRowCount(opStats.getInputRowCount());
        }

        DataOperation nextOp = dataOp.getNextOperation();
        String nextTaskId = null;
        if (nextOp != null) {
            String nextOpId = nextOp.getOperationId();
            nextTaskId = opTaskMap.get(nextOpId);
        }
        // Applies the same rule at the downstream edge; an operation with no next operation
        // supplies the task's output.
        if (nextOp == null || !nextTaskId.equals(taskId)) {
            tStats.incOutputRowCount(opStats.getOutputRowCount());
        }
    }

    public OperationStats getTaskStats(String taskId) {
        return taskStats.get(taskId);
    }

    /**
     * Returns null until some operation of the task has started.
     */
    public Map<String, OperationStats> getAllStatsInTask(String taskId) {
        return operationStats.get(taskId);
    }
}
