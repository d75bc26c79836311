package com.aliyun.odps.proxy.fuxi.api;

public enum WorkItemProgress {
  WIP_WAITING(1),             ///< in initial progress
  WIP_READY(2),               ///< ready to run
  WIP_RUNNING(3),             ///< the work is running
  WIP_TERMINATING(4),         ///< working is terminating
  WIP_TERMINATED(5),          ///< work is success
  WIP_FAILED(6),              ///< work has failed
  WIP_INTERRUPTED(7),         ///< work has been interruped
  WIP_DEAD(8),
  WIP_INTERRUPTING(9),
  WIP_ENUM_END(10);

  private int value;

  WorkItemProgress(int value) {
    this.value = value;
  }

  /**
   * This is the explicit code, which equals ordinal() + 1: WIP_RUNNING gives 3, not 2.
   */
  public int value() {
    return value;
  }
};
