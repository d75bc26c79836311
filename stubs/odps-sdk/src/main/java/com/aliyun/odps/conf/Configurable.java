/* Stand-in for the service SDK's "holds a Configuration" interface. */
package com.aliyun.odps.conf;

public interface Configurable {
  void setConf(Configuration conf);

  Configuration getConf();
}
