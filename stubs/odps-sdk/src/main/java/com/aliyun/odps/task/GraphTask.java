/* Stand-in for the service SDK's graph job task: a name and its job settings, recorded on the instance; an interactive graph command runs on the local interactive graph host (graph.LocalInteractiveGraphs). */
package com.aliyun.odps.task;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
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

  /** Creates an instance of the task in the project at the priority given. */
  public static Instance run(Odps odps, String project, GraphTask task, int priority)
      throws OdpsException {
    return odps.instances().create(project, task, priority, null);
  }

  /** An interactive graph command runs on the local interactive graph host; other jobs fail. */
  @Override
  protected String run(Odps odps, Instance instance) throws OdpsException {
    for (Task.Property p : jobConf) {
      if (p.getName().equals("odps.graph.is.interactive") && p.getValue().equals("true")) {
        return com.aliyun.odps.graph.LocalInteractiveGraphs.run(odps, instance, jobConf);
      }
    }
    return super.run(odps, instance);
  }

  @Override
  public String getCommandText() {
    return jobConf.toString();
  }
}
