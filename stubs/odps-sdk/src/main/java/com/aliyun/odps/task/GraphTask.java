/* Stand-in for the service SDK's graph job task: a name and its job settings, recorded on the instance. */
package com.aliyun.odps.task;

import com.aliyun.odps.Task;

public class GraphTask extends Task {

  private Task.Properties jobConf = new Task.Properties();

  public GraphTask(String name) {
    setName(name);
  }

  public void setJobConf(Task.Properties jobConf) {
    this.jobConf = jobConf;
  }

  public Task.Properties getJobConf() {
    return jobConf;
  }

  @Override
  public String getCommandText() {
    return jobConf.toString();
  }
}
