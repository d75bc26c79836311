/*
 * Callback used by JobInstance.waitForCompletion on each poll: getTaskNames picks the tasks to
 * query, and report receives their progress keyed by task name.
 */
package com.aliyun.openservices.odps.jobs;

import java.util.Map;

public interface ProgressListener {

    /**
     * 等待作业完成期间每次轮询时调用此接口，获得需要监测进度的任务名列表。
     * 
     */
    public Iterable<String> getTaskNames();

    /**
     * 每次获得任务进度之后调用此方法，将监测到的进度通知调用方。
     * 
     */
    public void report(Map<String, TaskProgress> progresses);

}
