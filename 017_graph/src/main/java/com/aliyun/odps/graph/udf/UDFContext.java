/*
 * Services that a running graph UDF uses on a worker: worker and graph statistics, counters,
 * sending messages, aggregation, collecting results and writing output.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.counter.Counter;
import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.io.IOException;
import java.util.List;

/**
 * Context for running graph udf.
 * 
 */
public interface UDFContext {

  Configuration getConfiguration();

  int getWorkerId();

  int getNumWorkers();

  /**
   * 获得当前执行的轮数
   */
  long getSuperstep();

  /**
   * 获得当前Worker上的Vertex总数
   */
  long getWorkerNumVertices();

  /**
   * 获得当前Worker上的Edge总数
   */
  long getWorkerNumEdges();

  /**
   * 获得当前Graph上的主顶点总数，该操作需要消耗若干CPU cycle
   */
  long getTotalNumVertices();

  /**
   * 获得当前Graph上的边总数，该操作需要消耗若干CPU cycle
   */
  long getTotalNumEdges();

  Counter getCounter(Enum<?> counterName);

  Counter getCounter(String group, String name);

  /**
   * The three collect overloads take the same three kinds of items that CollectedResult exposes as
   * lists.
   */
  void collect(Writable result) throws IOException;

  void collect(RawVertex vertex) throws IOException;

  void collect(Edge edge) throws IOException;


  List<String> getArgs();

  void sendMessage(Text vertexId, Message message) throws IOException;

  void sendMessageToNeighbors(UDFVertex vertex, Message message) throws IOException;

  void aggregate(Object value) throws IOException;

  /**
   * Takes an int index i with the value, and getLastAggregatedValue reads by the same kind of int
   * index.
   */
  void aggregate(int i,Object value) throws IOException;

  Writable getLastAggregatedValue(int i);
  
  /**
   * Both write forms take varargs, so any number of values, even none, may be passed, and the
   * second form also takes a label string.
   */
  public void write(Writable ...values) throws IOException;
  
  public void write(String label, Writable ...values) throws IOException;
}
