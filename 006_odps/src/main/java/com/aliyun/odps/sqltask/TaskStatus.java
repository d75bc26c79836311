/*
 * Lists task lifecycle and rerun states, each carrying a fixed integer code from 0 to 15 that
 * value() returns.
 */
package com.aliyun.odps.sqltask;

enum TaskStatus {
  Ready(0), Waiting(1), Running(2), Suspended(3),
  Failed(4), Terminated(5), Cancelled(6), Failover(7),
  NeedReRunForData(8), NeedReRunForServiceMode(9), NeedReRunForJobMaster(10),
  NotEnoughFuxiQuota(11), NetworkAbnormal(12), UnKnowned(13), Terminating(14), NeedReRunForLOT(15);
  private final int value;

  TaskStatus(int type) {
    this.value = type;
  }

  public int value() {
    return this.value;
  }
}
