/*
 * Listens to a job-status walk and records, per task, the summed running time of its instances,
 * plus the earliest worker start and latest worker end seen. enterTask resets the per-task sum,
 * walkInstance adds to it, and exitTask stores it under the task name. Calls must therefore nest
 * as enter, instances, exit. A parse failure is kept in e instead of being thrown.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.job.JobStatus;
import com.aliyun.odps.sqltask.job.JobStatusWalkerListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class MeteringCollector implements JobStatusWalkerListener {
    public Exception e;
    private long currentTaskAccumalatedRunningTime;
    /**
     * Keeps insertion order. A repeated task name overwrites the earlier sum.
     */
    private Map<String, Long> accumalatedRunningTime = new LinkedHashMap<>();

    private long startTime = Long.MAX_VALUE;
    /**
     * Starts at 0, so it stays 0 if no instance reports a later end.
     */
    private long endTime = 0;

    private boolean isValid;

    public MeteringCollector() {
        isValid = false;
    }

    public Map<String, Long> getAccumalatedRunningTime() {
        return accumalatedRunningTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public void enterJob(String fieldName) {
        // Becomes true once any job is entered and is never cleared.
        isValid = true;
    }

    @Override
    public void enterTask(String fieldName) {
        currentTaskAccumalatedRunningTime = 0;
    }

    @Override
    public void enterInstance(String fieldName) {

    }

    @Override
    public void exitJob(String fieldName) {

    }

    @Override
    public void exitTask(String fieldName) {
        accumalatedRunningTime.put(fieldName,
                currentTaskAccumalatedRunningTime);
    }

    @Override
    public void exitInstance(String fieldName) {

    }

    @Override
    public void walkJobField(String JobfieldName, Object fieldValue) {
    }

    @Override
    public void walkTaskField(String TaskfieldName, Object fieldValue) {
    }

    @Override
    public void walkInstance(JobStatus.Instance instance) {
        JobStatus.History history =
                instance.getLastHistory();
        // Start times of 0 or below are ignored when tracking the earliest start.
        if (history.iStartTimeOnWorker > 0 && history.iStartTimeOnWorker < startTime) {
            startTime = history.iStartTimeOnWorker;
        }
        if (history.iEndTimeOnWorker > endTime) {
            endTime = history.iEndTimeOnWorker;
        }

        long instanceRunningTime;
        // Every instance counts at least 1. End 0, or start after end, counts 1; start 100 and end
        // 105 count 5; start equal to end counts 1.
        if ((history.iEndTimeOnWorker == 0) || (history.iStartTimeOnWorker > history.iEndTimeOnWorker)) {
            // 运行中或者不合法tsk,跑1s
            instanceRunningTime = 1;
        } else {
            instanceRunningTime =
                    history.iEndTimeOnWorker - history.iStartTimeOnWorker;
            if (instanceRunningTime == 0) { //0 的instance只有1s, 上面已经做了检测
                instanceRunningTime = 1;
            }
        }

        currentTaskAccumalatedRunningTime += instanceRunningTime;
    }

    @Override
    public void parseFailed(Exception e1, String text) {
        // Only the latest failure is kept. The message is the cause's message directly followed by
        // the text.
        e = new RuntimeException(e1.getMessage() + text, e1);
    }

}
