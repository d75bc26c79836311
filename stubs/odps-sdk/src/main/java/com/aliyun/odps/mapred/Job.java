/* Stand-in for the service SDK's MapReduce Job: a JobConf with its inputs, outputs and pipeline, which runs itself. */
package com.aliyun.odps.mapred;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.counter.Counters;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.aliyun.odps.pipeline.Pipeline;

public class Job extends JobConf {

  private Pipeline pipeline;
  private RunningJob rj;

  public Job() {
  }

  public Job(JobConf conf) {
    super(conf);
  }

  public void setPipeline(Pipeline pipeline) {
    this.pipeline = pipeline;
  }

  public Pipeline getPipeline() {
    return pipeline;
  }

  public void addInput(TableInfo table) {
    InputUtils.addTable(table, this);
  }

  public void addOutput(TableInfo table) {
    OutputUtils.addTable(table, this);
  }

  public void submit() throws OdpsException {
    rj = JobClient.submitJob(this);
  }

  public void waitForCompletion() throws OdpsException {
    if (rj == null) {
      submit();
    }
    rj.waitForCompletion();
  }

  /** Runs the job to its end: true when it succeeded. */
  public boolean run() throws OdpsException {
    waitForCompletion();
    return rj.isSuccessful();
  }

  public boolean isSuccessful() {
    return rj != null && rj.isSuccessful();
  }

  public Counters getCounters() {
    return rj == null ? null : rj.getCounters();
  }

  public String getInstanceID() {
    return rj == null ? null : rj.getInstanceID();
  }
}
