/*
 * Connector contract used by the SQL task: it accepts jobs, warnings and key/value information,
 * and reports job statuses keyed by name plus a stop flag.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.sqltask.job.Job;

import java.util.List;
import java.util.Map;

public interface SqlTaskNativeConnector {
  String JAVA_SQLTASK_SET_FLIGHTING_INFO = "java_sqltask_set_flighting_info";
  String JAVA_SQLTASK_SET_MIDLOT_INFO = "java_sqltask_set_midlot_info";
  String JAVA_SQLTASK_SET_POT_INFO = "java_sqltask_set_pot_info";

  void addJobInfo(Job jobInfo);

  void setWarnings(List<String> warnings);

  Map<String, String> getFuxiJobStatus();

  boolean getStopFlag();

  void setInformation(String key, String value);
}
