/*
 * Each input record becomes verticesPerRecord vertices on the loading worker; this count comes
 * from vertices.per.record and defaults to 1000. Every vertex links to all vertices that each
 * lower-numbered worker made from the same record number. In superstep 0, each vertex sends
 * messages.per.destvertex messages (default 10000) to every neighbor, and the job stops after two
 * iterations.
 */
package com.aliyun.odps.graph.examples.functiontest.failover;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.ComputeContext;
import com.aliyun.odps.graph.GraphJob;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.graph.VertexResolver;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.Text;

import java.io.IOException;

/**
 * 构造大量顶点、边和消息的图作业。
 */
public class TestOOM {

  public static class OOMLoader extends GraphLoader<Text, Text, Text, Text> {

    private int workerId;
    private int verticesPerRecord;
    @Override
    public void setup(Configuration conf, int workerId, TableInfo graphTableInfo) {
      this.workerId = workerId;
      this.verticesPerRecord = conf.getInt("vertices.per.record", 1000);
    }

    @Override
    public void load(LongWritable recordNum, Record record,
                     MutationContext<Text, Text, Text, Text> mutationContext) throws IOException {

      for (int i = 0; i < verticesPerRecord; i++) {
        OOMVertex vertex = new OOMVertex();
        // Ids and values use '-' separators; for example, worker 1, record 4, index 7 gives
        // "1-4-7".
        vertex.setId(new Text(workerId + "-" + recordNum + "-" + i));
        vertex.setValue(new Text(workerId + "-" + recordNum + "-" + i));
        //连到workerId更小的各worker上同一记录生成的所有顶点
        for (int m = 0; m < workerId; m++) {
          for (int n = 0; n < verticesPerRecord; n++) {
            // Each edge value is its target id. Targets are named by record number, so they match
            // loaded vertices only where worker m read a record with the same number.
            vertex.addEdge(new Text(m + "-" + recordNum + "-" + n), new Text(m + "-" + recordNum + "-" + n));
          }
        }
        mutationContext.addVertexRequest(vertex);
      }
    }
  }

  public static class OOMVertex
      extends Vertex<Text, Text, Text, Text> {

    @Override
    public void compute(ComputeContext<Text, Text, Text, Text> context,
                        Iterable<Text> messages) throws IOException {
      if (context.getSuperstep() == 0) {
        //超步0向所有邻居发送若干条消息
        int msgCountPerPerVertex = context.getConfiguration().getInt("messages.per.destvertex", 10000);
        for (int i = 0; i < msgCountPerPerVertex; i++) {
          // Each call sends one message per edge, so a vertex with 2000 edges and the default of
          // 10000 sends 20,000,000 messages.
          context.sendMessageToNeighbors(this, new Text(this.getValue().toString() + "-" + i));
        }
      }
    }
  }

  public static class OOMVertexResolver extends
      VertexResolver<Text, Text, Text, Text> {

    @Override
    public Vertex<Text, Text, Text, Text> resolve(Text id,
                                                  Vertex<Text, Text, Text, Text> vertex,
                                                  VertexChanges<Text, Text, Text, Text> vertexChanges,
                                                  boolean hasMessages) throws IOException {
      // Resolved vertices also get their id as their value, so compute can build message text from
      // getValue for them as well.
      OOMVertex v = new OOMVertex();
      v.setId(id);
      v.setValue(new Text(id.toString()));
      return v;
    }
  }

  /**
   * Arguments are not checked; args[0] must name the input table.
   */
  public static void main(String[] args) throws IOException {

    GraphJob job = new GraphJob();
    //set graph loaders
    job.setGraphLoaderClass(OOMLoader.class);
    //set vertex class
    job.setVertexClass(OOMVertex.class);
    job.setComputingVertexResolverClass(OOMVertexResolver.class);
    //set inputs
    job.addInput(new TableInfo(args[0]));
    // Two iterations: superstep 0 sends the messages, and superstep 1 receives them without acting
    // on them.
    job.setMaxIteration(2);
    job.run();
  }
}
