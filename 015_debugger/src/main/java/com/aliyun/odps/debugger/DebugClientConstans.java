/*
 * Holds the proxy addresses for the two environments and the mutable local port range that
 * DebugClient scans.
 */
package com.aliyun.odps.debugger;

public class DebugClientConstans {

  public static final String PROXY_VIP_DEV = "100.67.77.21";
  public static final int PROXY_VIP_DEV_PORT = 9999;

  public static final String PROXY_VIP_PRD = "debug.proxy.example";
  public static final int PROXY_VIP_PRD_PORT = 5007;

  /** 用户可以自己修改Debug的 可用的端口范围. **/
  private static final String DEFAULT_CLIENT_LOCAL_PORT_RANGE = "5006";
  /**
   * Public and non-final so that callers can set their own range before the setup method runs; the
   * default is the single port 5006.
   */
  public static String clientLocalPortRange = DEFAULT_CLIENT_LOCAL_PORT_RANGE;

}
