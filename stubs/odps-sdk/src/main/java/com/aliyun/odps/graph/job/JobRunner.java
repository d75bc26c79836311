/* Stand-in for the service SDK's graph job runner plug-in contract: submit a job and get its running handle. */
package com.aliyun.odps.graph.job;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.mapred.RunningJob;

public interface JobRunner {

  RunningJob submit() throws OdpsException;
}
