package com.aliyun.odps.lot.cbo.monitor;

/**
 * The service's native counter library (absent here: creating or calling this class fails with
 * an Error, which its callers treat as "no native counters").
 */
public class ShenNongCounterJni {
  static {
    // This runs on first use of the class. A load failure throws UnsatisfiedLinkError there, and
    // later uses throw NoClassDefFoundError.
    System.loadLibrary("planner_shennong_counter");
  }

  public static native void constQpsCounter(String counterName, long counterValue);

  public static native void constSetCounter(String counterName, long counterValue);

  public static native void constLatencyCounter(String counterName, long counterValue);

  public static native void constAddCounter(String counterName, long counterValue);
}
