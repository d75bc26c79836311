/* Stand-in for the service SDK's XLib Matrix algorithm task: a method and its settings, recorded on the instance. */
package com.aliyun.odps.task;

import com.aliyun.odps.Task;

public class MatrixTask extends Task {

  private String method;
  private Task.Properties xlibProperties = new Task.Properties();

  public MatrixTask(String name) {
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
