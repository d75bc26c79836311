/*
 * Stand-in for the graph runtime's worker event hook, which 003's failover tests reach by
 * reflection: signalTerminate("RESTART", reason) asks for the calling worker to be restarted.
 * The local host records the request and interrupts the calling thread (so the test's wait for
 * the kill ends at once); it then runs the job again as its next attempt.
 */
package com.aliyun.odps.graph.node;

public class NodeEvent {

  private static final NodeEvent INSTANCE = new NodeEvent();

  private volatile String terminateType;

  public static NodeEvent getInstance() {
    return INSTANCE;
  }

  public void signalTerminate(String type, String reason) {
    terminateType = type;
    System.err.println("worker terminate requested: " + type + " (" + reason + ")");
    Thread.currentThread().interrupt();
  }

  /** The terminate type asked for since the last call, or null; clears it. */
  public String takeTerminateRequest() {
    String t = terminateType;
    terminateType = null;
    return t;
  }
}
