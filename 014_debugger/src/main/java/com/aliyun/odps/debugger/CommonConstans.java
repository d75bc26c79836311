/*
 * Constants shared across the debugger: two proxy port numbers, heartbeat timings in milliseconds,
 * and a port-lock folder name.
 */
package com.aliyun.odps.debugger;

public class CommonConstans {
  public static final int PROXY_FRONTEND_PORT = 5007;
  public static final int PROXY_BACKEND_PORT = 5008;
  /**
   * 301000 ms, five minutes plus one second.
   */
  public static final int HEART_BEAT_INTERVAL = 1 * 60 * 5 * 1000 + 1000;
  /**
   * 601000 ms, ten minutes plus one second.
   */
  public static final int HEART_BEAT_TIMEOUT = 2 * 60 * 5 * 1000 + 1000;
  public static final String PORT_LOCK_FOLDER_NAME = "portLocks";
}
