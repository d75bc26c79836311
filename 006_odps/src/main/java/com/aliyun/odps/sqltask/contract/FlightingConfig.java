/*
 * Carries flighting settings; initialize ignores its arguments and always returns OK, the only
 * ErrorCode value.
 */
package com.aliyun.odps.sqltask.contract;

import java.util.Map;

public class FlightingConfig {
  public boolean modeSwitchOn;
  public String originalProject;
  public String tableSinkPrefix;

  ErrorCode initialize(Map<String, String> settings, String submitterProj, String submitter) {
    return ErrorCode.OK;
  }

  enum ErrorCode {
    OK
  }
}
