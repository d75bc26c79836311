/*
 * Callback that receives each progress snapshot an instance run reports.
 */
package com.aliyun.openservices.odps.helper;

public interface IProgressReporter {
  void report(InstanceProgress progress);
}
