/*
 * Stand-in for the service SDK's worker context, which the graph host hands to setup/cleanup
 * hooks, aggregators and worker computers: job settings, worker and graph sizes, superstep,
 * aggregated values, counters, the job's resources, and writes to the job's output tables.
 */
package com.aliyun.odps.graph;

import java.io.IOException;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.counter.Counter;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.io.WritableComparable;

public abstract class WorkerContext<I extends WritableComparable, V extends Writable, E extends Writable, M extends Writable>
    extends WorkerResources {

  public abstract Configuration getConfiguration();

  public abstract int getWorkerId();

  public abstract int getNumWorkers();

  public abstract long getSuperstep();

  public abstract long getMaxIteration();

  public abstract long getTotalNumVertices();

  public abstract long getTotalNumEdges();

  public abstract long getWorkerNumVertices();

  public abstract long getWorkerNumEdges();

  public abstract Writable getWorkerValue();

  public abstract <VALUE extends Writable> VALUE getLastAggregatedValue(int aggregatorIndex);

  public abstract Counter getCounter(Enum<?> name);

  public abstract Counter getCounter(String group, String name);

  public abstract void write(Writable... fieldValues) throws IOException;

  public abstract void write(String label, Writable... fieldValues) throws IOException;
}
