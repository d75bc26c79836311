/*
 * Implements the native connector so that job info, warnings and information are accepted and
 * discarded. It reports no job status (null, not an empty map) and never signals a stop.
 */
package com.aliyun.odps.sqltask.dependency.cupid;

import com.aliyun.odps.sqltask.dependency.SqlTaskNativeConnector;
import com.aliyun.odps.sqltask.job.Job;

import java.util.List;
import java.util.Map;

public class CupidSqlTaskConnector implements SqlTaskNativeConnector {
  @Override
  public void addJobInfo(Job jobInfo) {
    //do nothing now
  }

  @Override
  public void setWarnings(List<String> warnings) {

  }

  @Override
  public Map<String, String> getFuxiJobStatus() {
    return null;
  }

  @Override
  public boolean getStopFlag() {
    return false;
  }

  @Override
  public void setInformation(String key, String value) {

  }
}
