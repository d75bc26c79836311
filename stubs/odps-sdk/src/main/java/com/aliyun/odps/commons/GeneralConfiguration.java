/* Stand-in for the service SDK's connection settings of a client (socket timeouts in seconds). */
package com.aliyun.odps.commons;

public class GeneralConfiguration {
  private int socketConnectTimeout = 180;
  private int socketTimeout = 300;

  public void setSocketConnectTimeout(int seconds) {
    this.socketConnectTimeout = seconds;
  }

  public void setSocketTimeout(int seconds) {
    this.socketTimeout = seconds;
  }
}
