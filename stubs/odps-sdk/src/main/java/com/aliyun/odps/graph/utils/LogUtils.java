/* Stand-in for the service SDK's graph logging helpers: the stages a graph task reports. */
package com.aliyun.odps.graph.utils;

public class LogUtils {

  public enum GraphStage {
    GRAPH_STAGE_WAIT_SUBMIT
  }
}
