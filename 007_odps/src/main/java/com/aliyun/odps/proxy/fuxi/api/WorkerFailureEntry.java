/*
 * Mutable record of one worker failure, holding the worker name, pid, error code and an extra
 * message, each set and read through plain accessors. Fields never set keep Java defaults, so they
 * read as null or 0.
 */
package com.aliyun.odps.proxy.fuxi.api;

public class WorkerFailureEntry {
  private String workerName;
  private int pid;
  private int errorCode;
  private String extraMsg;

  public String getWorkerName() {
    return workerName;
  }

  public void setWorkerName(String workerName) {
    this.workerName = workerName;
  }

  public int getPid() {
    return pid;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public String getExtraMsg() {
    return extraMsg;
  }

  public void setExtraMsg(String extraMsg) {
    this.extraMsg = extraMsg;
  }

  @Override
  public String toString() {
    // Builds four lines in the order name, error code, message and pid, each ending in a newline;
    // a null string prints as null.
    return "workerName=>" + workerName + "\n" +
            "errorCode=>" + errorCode + "\n" +
            "extralMsg=>" + extraMsg + "\n" +
            "pid=>" + pid + "\n";
  }
}
