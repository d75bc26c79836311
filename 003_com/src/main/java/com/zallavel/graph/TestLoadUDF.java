/*
 * Turns each loaded record into an add-vertex request whose id is the text of field 0, then prints
 * each argument from the load context.
 */
package com.zallavel.graph;

import com.aliyun.odps.graph.udf.LoadContext;
import com.aliyun.odps.graph.udf.LoadUDF;
import com.aliyun.odps.graph.udf.UDFVertex;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.WritableRecord;

import java.io.IOException;

public class TestLoadUDF extends LoadUDF {
  @Override
  public void process(LongWritable key, WritableRecord values, LoadContext context) throws IOException {
    UDFVertex vertex = context.createVertex();
    // Converting field 0 with toString lets a field of any Writable type serve as the id.
    vertex.setId(new Text(values.get(0).toString()));
    context.addVertexRequest(vertex);
    for (String arg : context.getArgs()) {
        System.out.println(arg);
    }
  }
}
