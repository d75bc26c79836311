/* Stand-in for the service SDK's kinds of worker logs. */
package com.aliyun.odps;

public enum LogType {
  STDOUT, STDERR, WATERFALL_SUMMARY, COREINFO, HS_ERR_LOG
}
