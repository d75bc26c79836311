/*
 * Lazily created shared native client: the first getInstance call loads the
 * planner_pangu_file_system library, and list is then served by native code.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl.pangu;

public class JniSwiftPanguClient {

  private static JniSwiftPanguClient INSTANCE = null;
  private static Object locker = new Object();

  private JniSwiftPanguClient() {
    System.loadLibrary("planner_pangu_file_system");
  }

  public native EntryStatus[] list(String path);

  public static JniSwiftPanguClient getInstance() {
    if (INSTANCE == null) {
      synchronized (locker) {
        if (INSTANCE == null) {
          INSTANCE = new JniSwiftPanguClient();
        }
      }
    }
    return INSTANCE;
  }
}
