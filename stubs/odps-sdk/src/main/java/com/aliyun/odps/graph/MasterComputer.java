/*
 * Stand-in for the service's graph master computer, as the local interactive graph host
 * (LocalInteractiveGraphs) calls it: after a query's last superstep it gets the worker values of
 * all workers and returns the query's result text.
 */
package com.aliyun.odps.graph;

import java.io.IOException;
import java.util.List;

import com.aliyun.odps.io.Writable;

public abstract class MasterComputer {

  public abstract String compute(MasterContext context, List<Writable> workerValues)
      throws IOException;
}
