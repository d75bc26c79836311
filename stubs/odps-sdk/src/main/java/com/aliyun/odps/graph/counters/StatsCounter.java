/* Stand-in for the service SDK's graph task statistics counters; a task summary keys them by this class's name. */
package com.aliyun.odps.graph.counters;

public enum StatsCounter {
  FINAL_STAGE
}
