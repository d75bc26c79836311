/* Stand-in for the service SDK's connection settings of a client (socket timeouts in seconds). */
package com.aliyun.odps.commons;

public class GeneralConfiguration {
  private int socketConnectTimeout = 180;
  private int socketTimeout = 300;

  public int getSocketConnectTimeout() {
    return socketConnectTimeout;
  }

  public void setSocketConnectTimeout(int seconds) {
    this.socketConnectTimeout = seconds;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public void setSocketTimeout(int seconds) {
    this.socketTimeout = seconds;
  }
}
