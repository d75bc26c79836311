/*
 * Shared constants: proxy port numbers, heartbeat interval and timeout in milliseconds, and the
 * port lock folder name.
 */
package com.aliyun.odps.debugger;

public class CommonConstants {
  public static final int PROXY_FRONTEND_PORT = 5007;
  public static final int PROXY_BACKEND_PORT = 5008;
  public static final int HEART_BEAT_INTERVAL = 3*100*1000 + 1000;
  public static final int HEART_BEAT_TIMEOUT = 601000;
  public static final String PORT_LOCK_FOLDER_NAME = "portLocks";
}
