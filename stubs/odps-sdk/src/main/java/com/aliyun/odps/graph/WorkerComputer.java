/*
 * Stand-in for the service SDK's per-worker hooks: setup before the first superstep, with the
 * worker value (a new instance of the class's type argument, else NullWritable), and cleanup
 * after the last.
 */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.io.Writable;

public class WorkerComputer<VALUE extends Writable> {

  public void setup(WorkerContext context, VALUE workerValue) throws IOException {
  }

  public void cleanup(WorkerContext context) throws IOException {
  }
}
