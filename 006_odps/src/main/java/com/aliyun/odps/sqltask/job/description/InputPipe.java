/*
 * Describes a pipe that feeds an input file pattern into one operator of one task. The constructor
 * puts the pattern into the source map as FilePattern and the destination access point into the
 * dest map, and sets the mode to MODE_COMMON.
 */
package com.aliyun.odps.sqltask.job.description;

public class InputPipe extends PipeDesc {
  public transient String input;
  public transient String dstTask;
  public transient String dstOp;
  public transient int instNum;

  public InputPipe(String input, String task, String op, int instNum) {
    this.input = input;
    dstTask = task;
    dstOp = op;
    this.instNum = instNum;
    this.mode = "MODE_COMMON";
    source.put("FilePattern", this.input);
    dest.put("AccessPoint", getAccessPoint(dstTask, dstOp));
    mode = "MODE_COMMON";
  }

  @Override
  public String getDstTask() {
    return dstTask;
  }

  public String getDstOp() {
    return dstOp;
  }
}
