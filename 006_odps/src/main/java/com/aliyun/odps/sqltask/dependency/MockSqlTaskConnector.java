/*
 * Test double for the connector contract. It keeps the last job's plan, the warnings, a stop flag
 * and key/value information in memory. It reports job completion by checking how long ago each job
 * was registered with the shared MockJobMaster, not by asking a real scheduler. A job is removed
 * from the master's list once it is reported, so its status comes back from at most one call.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.job.Job;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockSqlTaskConnector implements SqlTaskNativeConnector {
  private List<String> warnings;
  private String dataTask;
  private boolean cancelled;
  public Map<String,String> information = new HashMap<>();
  public String getDataTask() {
    return dataTask;
  }

  @Override
  public void addJobInfo(Job jobInfo) {
    dataTask = jobInfo.plan;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  @Override
  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  @Override
  // 给mock使用：超过700毫秒的作业视为结束，返回其状态并从列表中移除
  public Map<String, String> getFuxiJobStatus() {
    JobMaster jobMaster = Context.getInstance().getDependencyFactory().getJobMaster();
    HashMap<String, String> ret = new HashMap<>();
    Date now = new Date();
    // The cast needs the context's dependency factory to supply a MockJobMaster; any other
    // JobMaster type throws ClassCastException.
    MockJobMaster jobMaster1 = (MockJobMaster) jobMaster;
    for (Map.Entry<String, Date> it : jobMaster1.jobsList.entrySet())
    {
      // Example: a job registered at 1000 ms and polled at 1500 ms is skipped; polled at 1800 ms
      // (800 > 700) it is reported.
      if (now.getTime() - it.getValue().getTime() > 700) {
        ret.put(it.getKey(), jobMaster1.isMakeJobFailed() ? "Failed" : "Success");
      }
    }
    // Removal runs in a second loop because removing from jobsList while iterating its entrySet
    // could throw ConcurrentModificationException.
    for (String key : ret.keySet()) {
      jobMaster1.jobsList.remove(key);
    }
    return ret;
  }

  @Override
  public boolean getStopFlag() {
    return cancelled;
  }

  public void setStopFlag(boolean stopFlag) {
    this.cancelled = stopFlag;
  }

  @Override
  public void setInformation(String key, String value) {
    information.put(key, value);
  }
}
