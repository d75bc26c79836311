/*
 * Loads rows in the format written by the random graph builder into vertices of whatever vertex
 * class the job configures, with long ids and long edge weights. setup must run before load,
 * because load builds each vertex by reflection from the stored configuration.
 */
package com.aliyun.odps.graph.benchmark;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.GraphLoader;
import com.aliyun.odps.graph.MutationContext;
import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.util.ReflectionUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class RandomGraphVertexReader extends
    GraphLoader<LongWritable, LongWritable, LongWritable, LongWritable> {

  private Configuration conf;
  private Vertex<LongWritable, LongWritable, LongWritable, LongWritable> vertex;

  public void setup(Configuration conf, int workerId, TableInfo inputTableInfo) {
    this.conf = conf;
  }

  @Override
  public void load(
      LongWritable recordNum,
      Record record,
      MutationContext<LongWritable, LongWritable, LongWritable, LongWritable> context)
      throws IOException {

    // A new instance is made for each row, so each addVertexRequest gets its own vertex. The class
    // comes from the job's configured vertex class key.
    vertex =
        (Vertex<LongWritable, LongWritable, LongWritable, LongWritable>) ReflectionUtils
            .newInstance(conf.getClass("odps.graph.vertex.class", null), conf);

    // read vertex
    vertex.setId((LongWritable) record.get(0));

    // read edge
    String edgeInfo = record.get(1).toString();

    // Blank or whitespace-only edge text yields a vertex without edges, which matches rows for
    // vertices drawn with zero edges.
    if (StringUtils.isNotEmpty(edgeInfo.trim())) {
      String[] edges = edgeInfo.split(",");

      for (int i = 0; i < edges.length; i++) {
        String[] item = edges[i].split(":");
        // Both sides of the colon are parsed, so every entry must have the dest:weight form.
        vertex.addEdge(new LongWritable(Long.parseLong(item[0])), new LongWritable(
            Long.parseLong(item[1])));
      }
    }

    context.addVertexRequest(vertex);
  }

}
