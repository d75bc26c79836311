/* Stand-in for the service SDK's XLib library task: a method, its parameters and tables, recorded on the instance. */
package com.aliyun.odps.task;

import com.aliyun.odps.Task;

public class XLibTask extends Task {

  private String method;
  private String parameters;
  private String inputTablenames;
  private String outputTablenames;

  public XLibTask(String name) {
    setName(name);
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public void setParameters(String parameters) {
    this.parameters = parameters;
  }

  public void setInputTablenames(String inputTablenames) {
    this.inputTablenames = inputTablenames;
  }

  public void setOutputTablenames(String outputTablenames) {
    this.outputTablenames = outputTablenames;
  }

  @Override
  public String getCommandText() {
    return "method=" + method + "\nparameters=" + parameters + "\ninput=" + inputTablenames
           + "\noutput=" + outputTablenames;
  }
}
