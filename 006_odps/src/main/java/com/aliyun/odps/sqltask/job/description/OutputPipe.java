/*
 * Describes a pipe that writes one source task operator's output to files: the constructor fixes
 * the mode to MODE_COMMON, stores the source access point, and lets setInstNum build the
 * destination file pattern.
 */
package com.aliyun.odps.sqltask.job.description;

public class OutputPipe extends PipeDesc {

  public transient String output;
  public transient String srcTask;
  public transient String srcOp;
  public transient int instNum;

  public OutputPipe(String output, String task, String op, int instNum) {
    this.output = output;
    srcTask = task;
    srcOp = op;
    mode = "MODE_COMMON";
    source.put("AccessPoint", getAccessPoint(srcTask, srcOp));
    setInstNum(instNum);
  }

  @Override
  public String getSrcTask() {
    return srcTask;
  }

  public String getSrcOp() {
    return srcOp;
  }

  public void setInstNum(int num) {
    instNum = num;

    // Output /o/ with op M1 and 4 instances gives /o/M1_{range_aligned(1, 4, 5)}; each call
    // replaces the earlier pattern.
    String tmpDir = output + srcOp + "_{range_aligned(1, " +String.valueOf(instNum) +", 5)}";
    dest.put("FilePattern", tmpDir);
  }

  public String getOutput() {
    return output;
  }
}
