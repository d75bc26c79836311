/*
 * Loads each record as a vertex whose id is the text of field 0, as TestLoadUDF does but without
 * printing arguments.
 */
package com.zallavel.graph;

import com.aliyun.odps.graph.udf.LoadAnnotation;
import com.aliyun.odps.graph.udf.LoadContext;
import com.aliyun.odps.graph.udf.LoadUDF;
import com.aliyun.odps.graph.udf.UDFVertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.WritableRecord;

import java.io.IOException;

/**
 * Binds MyPartitioner and MyResolver to this loader, so requested vertices are routed by key hash
 * and the requests for one key are resolved into one vertex.
 */
@LoadAnnotation(partitioner=MyPartitioner.class, resolver=MyResolver.class)
public class TestLoadUDFAnnotation extends LoadUDF {

  @Override
  public void process(LongWritable key, WritableRecord values, LoadContext context) throws IOException {
    UDFVertex vertex = context.createVertex();
    vertex.setId(new Text(values.get(0).toString()));
    context.addVertexRequest(vertex);
  }

}
