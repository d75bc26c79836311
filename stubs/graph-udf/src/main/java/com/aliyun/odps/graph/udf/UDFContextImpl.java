/*
 * Stand-in for the service's interactive graph runtime: the UDFContext of one worker during a
 * query, over the host's worker context. Collected items stay in the worker value; aggregation
 * goes to the query UDF's aggregators through UDFAggregator.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.counter.Counter;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.WorkerContext;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.List;

class UDFContextImpl implements UDFContext {

  private final WorkerContext context;
  private final UDFWorkerValue worker;
  private final List<String> args;

  UDFContextImpl(WorkerContext context, UDFWorkerValue worker) {
    this.context = context;
    this.worker = worker;
    this.args = UDFRuntime.args(context.getConfiguration());
  }

  private ComputeContext compute() {
    return (ComputeContext) context;
  }

  @Override
  public Configuration getConfiguration() {
    return context.getConfiguration();
  }

  @Override
  public int getWorkerId() {
    return context.getWorkerId();
  }

  @Override
  public int getNumWorkers() {
    return context.getNumWorkers();
  }

  @Override
  public long getSuperstep() {
    return context.getSuperstep();
  }

  @Override
  public long getWorkerNumVertices() {
    return context.getWorkerNumVertices();
  }

  @Override
  public long getWorkerNumEdges() {
    return context.getWorkerNumEdges();
  }

  @Override
  public long getTotalNumVertices() {
    return context.getTotalNumVertices();
  }

  @Override
  public long getTotalNumEdges() {
    return context.getTotalNumEdges();
  }

  @Override
  public Counter getCounter(Enum<?> counterName) {
    return context.getCounter(counterName);
  }

  @Override
  public Counter getCounter(String group, String name) {
    return context.getCounter(group, name);
  }

  @Override
  public void collect(Writable result) {
    worker.writables.add(result);
  }

  @Override
  public void collect(RawVertex vertex) {
    worker.vertices.add(vertex);
  }

  @Override
  public void collect(Edge edge) {
    worker.edges.add(edge);
  }

  @Override
  public List<String> getArgs() {
    return args;
  }

  @Override
  public void sendMessage(Text vertexId, Message message) throws IOException {
    compute().sendMessage(vertexId, message);
  }

  @Override
  public void sendMessageToNeighbors(UDFVertex vertex, Message message) throws IOException {
    compute().sendMessageToNeighbors((Vertex) vertex, message);
  }

  @Override
  public void aggregate(Object value) throws IOException {
    aggregate(0, value);
  }

  @Override
  public void aggregate(int i, Object value) throws IOException {
    compute().aggregate(0, new Object[] {i, value});
  }

  @Override
  public Writable getLastAggregatedValue(int i) {
    Tuple values = (Tuple) context.getLastAggregatedValue(0);
    return values == null ? null : values.get(i);
  }

  @Override
  public void write(Writable... values) throws IOException {
    context.write(values);
  }

  @Override
  public void write(String label, Writable... values) throws IOException {
    context.write(label, values);
  }
}
