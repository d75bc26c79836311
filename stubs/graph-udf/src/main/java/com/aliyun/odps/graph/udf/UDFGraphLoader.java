/*
 * Stand-in for the service's interactive graph runtime: the graph loader of GLOAD. Per worker and
 * input it creates the load UDF and calls its setup, then its process per record, with a
 * LoadContext whose requests go to the host's loading.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.counter.Counter;
import com.aliyun.odps.counter.Counters;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.JobConf;
import com.aliyun.odps.graph.LocalInteractiveGraphs;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.WritableRecord;

import java.io.IOException;
import java.util.List;

public class UDFGraphLoader extends GraphLoader<Text, UDFProperties, UDFProperties, Message>
    implements LoadContext {

  private static final Counters COUNTERS = new Counters();

  private Configuration conf;
  private int workerId;
  private TableInfo input;
  private LoadUDF udf;
  private MutationContext<Text, UDFProperties, UDFProperties, Message> mutations;

  @Override
  public void setup(Configuration conf, int workerId, com.aliyun.odps.io.TableInfo tableInfo)
      throws IOException {
    this.conf = conf;
    this.workerId = workerId;
    this.input = TableInfo.builder().projectName(tableInfo.getProjectName())
        .tableName(tableInfo.getTableName()).partSpec(tableInfo.getPartSpecMap()).build();
    udf = UDFRuntime.create(UDFRuntime.udfClass(conf, LocalInteractiveGraphs.LOAD_UDF));
    udf.setup(this);
  }

  @Override
  public void load(LongWritable recordNum, WritableRecord record,
      MutationContext<Text, UDFProperties, UDFProperties, Message> context) throws IOException {
    mutations = context;
    udf.process(recordNum, record, this);
  }

  @Override
  public TableInfo getInputTableInfo() {
    return input;
  }

  @Override
  public int getWorkerId() {
    return workerId;
  }

  @Override
  public List<String> getArgs() {
    return UDFRuntime.args(conf);
  }

  @Override
  public UDFVertex createVertex() {
    return new UDFVertexImpl();
  }

  @Override
  public UDFProperties createProperties() {
    return new UDFPropertiesImpl();
  }

  @Override
  public int getNumWorkers() {
    return conf.getInt(JobConf.WORKER_NUM, 1);
  }

  @Override
  public Configuration getConfiguration() {
    return conf;
  }

  @Override
  public void addVertexRequest(UDFVertex vertex) throws IOException {
    mutations.addVertexRequest((Vertex<Text, UDFProperties, UDFProperties, Message>) vertex);
  }

  @Override
  public void removeVertexRequest(Text vertexId) throws IOException {
    throw new IOException("ODPS-0730001: Vertices are not removed while loading a graph");
  }

  @Override
  public void addEdgeRequest(Text sourceId, Edge<Text, UDFProperties> edge) throws IOException {
    mutations.addEdgeRequest(sourceId, edge);
  }

  @Override
  public void removeEdgeRequest(Text sourceId, Text destId) throws IOException {
    throw new IOException("ODPS-0730001: Edges are not removed while loading a graph");
  }

  @Override
  public Counter getCounter(Enum<?> counterName) {
    return COUNTERS.findCounter(counterName);
  }

  @Override
  public Counter getCounter(String group, String name) {
    return COUNTERS.findCounter(group, name);
  }
}
