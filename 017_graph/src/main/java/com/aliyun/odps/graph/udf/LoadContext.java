package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.counter.Counter;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.io.Text;

import java.io.IOException;
import java.util.List;

/**
 * Passed to LoadUDF.setup and LoadUDF.process while input rows are loaded.
 */
public interface LoadContext {

  TableInfo getInputTableInfo();

  int getWorkerId();

  List<String> getArgs();

  UDFVertex createVertex();

  UDFProperties createProperties();

  int getNumWorkers();

  Configuration getConfiguration();

  /**
   * These calls only issue requests. The configured LoadResolver settles each vertex's final
   * topology.
   */
  void addVertexRequest(UDFVertex vertex) throws IOException;

  void removeVertexRequest(Text vertexId) throws IOException;

  void addEdgeRequest(Text sourceId, Edge<Text, UDFProperties> edge) throws IOException;

  /**
   * Send a request to remove an edge.
   * 
   * @param sourceId the source vertex id of the edge.
   * @param destId the target vertex id of the edge.
   * @throws IOException
   */
  void removeEdgeRequest(Text sourceId, Text destId) throws IOException;

  Counter getCounter(Enum<?> counterName);

  Counter getCounter(String group, String name);
}
