/*
 * Receives JobStatusWalker's events in document order: enter and exit for the job, each task and
 * each instance, field and instance values in between, and parseFailed for errors.
 */
package com.aliyun.odps.sqltask.job;

public interface JobStatusWalkerListener {
  void enterJob(String jobName);

  void enterTask(String name);

  void enterInstance(String name);

  void exitJob(String jobName);

  void exitTask(String name);

  void exitInstance(String name);

  void walkJobField(String fieldName, Object fileValue);

  void walkTaskField(String fieldName, Object fileValue);

  void walkInstance(JobStatus.Instance instance);

  void parseFailed(Exception e, String message);
}
