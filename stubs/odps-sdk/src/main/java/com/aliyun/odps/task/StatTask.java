/* Stand-in for the service SDK's XLib Stat algorithm task: a method and its settings, recorded on the instance. */
package com.aliyun.odps.task;

import com.aliyun.odps.Task;

public class StatTask extends Task {

  private String method;
  private Task.Properties xlibProperties = new Task.Properties();

  public StatTask(String name) {
    setName(name);
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public void setXLibProperties(Task.Properties properties) {
    this.xlibProperties = properties;
  }

  public Task.Properties getXLibProperties() {
    return xlibProperties;
  }

  @Override
  public String getCommandText() {
    return "method=" + method + "\n" + xlibProperties;
  }
}
