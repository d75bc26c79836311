/* Stand-in for the service SDK's MapReduce job states. */
package com.aliyun.odps.mapred;

public enum JobStatus {
  PREP, RUNNING, SUCCEEDED, FAILED, KILLED
}
