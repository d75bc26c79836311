/*
 * Connects the SQL task to the local-run executor. Job infos are queued in arrival order but not
 * read back here, and information and warnings are dropped. Fuxi job status is read from the
 * LocalRunExecutor registered for the current context's instance id, and the stop flag is always
 * false.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.SqlTaskNativeConnector;
import com.aliyun.odps.sqltask.dependency.localrun.execute.LocalRunExecutor;
import com.aliyun.odps.sqltask.job.Job;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocalRunSqlTaskConnector implements SqlTaskNativeConnector {
  private Deque<Job> jobInfos = new LinkedList<>();

  public LocalRunSqlTaskConnector() {}

  @Override
  public void addJobInfo(Job jobInfo) {
    jobInfos.add(jobInfo);
  }

  @Override
  public void setInformation(String name, String value) {}

  @Override
  public void setWarnings(List<String> warnings) {}

  @Override
  public Map<String, String> getFuxiJobStatus() {
    String instanceId = Context.getInstance().getInstanceId();
    Map<String, String> ret = new HashMap<>();
    // The map holds exactly one entry, keyed by the current instance id, whose value is the
    // executor status in string form.
    ret.put(instanceId, LocalRunExecutor.getLocalRunExecutor(instanceId).getStatus().toString());
    return ret;
  }

  @Override
  public boolean getStopFlag() {
    return false;
  }

}
