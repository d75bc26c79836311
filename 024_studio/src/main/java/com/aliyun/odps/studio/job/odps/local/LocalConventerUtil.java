/*
 * Converts collections between the interface types that job callers use and the local-run types.
 * The toLocal methods cast each element and fail if any element is not the local class; the other
 * methods copy into a new mutable ArrayList or HashMap.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.odps.TaskEx;
import com.aliyun.odps.studio.job.odps.TaskStatusEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalConventerUtil {
    /**
     * Every element must be a LocalTask, otherwise toArray throws ArrayStoreException; the list is
     * fixed-size and backed by the array, so add or remove throws UnsupportedOperationException.
     */
    public static List<LocalTask> toLocalTaskList(List<TaskEx> tasks){
        LocalTask[] tmpArray = new LocalTask[0];
        LocalTask[] localArray = tasks.toArray(tmpArray);
        return Arrays.asList(localArray);
    }

    public static List<TaskEx> toTaskExList(List<LocalTask> localTasks){
        List<TaskEx> tasks = new ArrayList<>();
        tasks.addAll(localTasks);
        return tasks;
    }

    public static Map<String,LocalResult> toLocalResultMap(Map<String,ResultEx> results){
        Map<String,LocalResult> localResults = new HashMap<>();
        results.forEach((k,v)->{
            // The cast throws ClassCastException at the first value that is not a LocalResult, and
            // the conversion stops there.
            LocalResult result = localResults.put(k,(LocalResult) v);
        });
        return localResults;
    }

    public static Map<String,ResultEx> toResultExMap(Map<String,LocalResult> localResults){
        Map<String,ResultEx> results = new HashMap<>();
        results.putAll(localResults);
        return results;
    }

    public static Map<String,LocalTaskStatus> toLocalTaskStatusMap(Map<String,TaskStatusEx> status){
        Map<String,LocalTaskStatus> locals = new HashMap<>();
        status.forEach((k,v)->{
            // Same rule as for results: every status must already be a LocalTaskStatus.
            LocalTaskStatus previous = locals.put(k,(LocalTaskStatus) v);
        });
        return locals;
    }

    public static Map<String,TaskStatusEx> toTaskStatusExMap(Map<String,LocalTaskStatus> locals){
        Map<String,TaskStatusEx> taskStatusMap = new HashMap<>();
        taskStatusMap.putAll(locals);
        return taskStatusMap;
    }

    /**
     * Same fixed-size result and ArrayStoreException rule as toLocalTaskList.
     */
    public static List<LocalStageProgress> toLocalProgressList(List<StageProgressEx> progresses){
        LocalStageProgress[] tmpArray = new LocalStageProgress[0];
        LocalStageProgress[] localArray = progresses.toArray(tmpArray);
        return Arrays.asList(localArray);
    }

    public static List<StageProgressEx> toProgressExList(List<LocalStageProgress> locals){
        List<StageProgressEx> progresses = new ArrayList<>();
        progresses.addAll(locals);
        return progresses;
    }
}
