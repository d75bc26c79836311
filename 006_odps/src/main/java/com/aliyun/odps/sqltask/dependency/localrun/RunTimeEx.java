/*
 * Declares a deprecated runtime view that reports instance id, job info, and task status, results,
 * details, summary and progress as maps.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import java.util.Map;

@Deprecated
public interface RunTimeEx {
    String getInstanceId();
    Map<String, String> getTaskStatus();
    Map<String, String> getCommonInfo();
    String getJobInfo ();

    Map<String, String> getTaskResultWithFormat();
    Map<String, String> getTaskDetailJson2();
    Map<String, String> getTaskSummary();
    Map<String, Double> getTaskProgress();

}
