/* Stand-in for the service SDK's base class holding a Configuration. */
package com.aliyun.odps.conf;

public class Configured implements Configurable {
  private Configuration conf;

  public Configured() {
  }

  public Configured(Configuration conf) {
    this.conf = conf;
  }

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  public Configuration getConf() {
    return conf;
  }
}
