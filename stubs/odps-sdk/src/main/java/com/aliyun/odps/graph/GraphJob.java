/*
 * Stand-in for the service SDK's graph job. The service's graph runtime runs jobs on its own
 * machines and can't be had: run() runs the job in this JVM over the warehouse stand-in (see
 * LocalGraphRunner) and returns when it has ended, throwing an IOException when it failed.
 */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.conf.Configuration;

public class GraphJob extends JobConf {

  public GraphJob() {
  }

  public GraphJob(Configuration conf) {
    super(conf);
  }

  public void run() throws IOException {
    new LocalGraphRunner(this).run();
  }
}
