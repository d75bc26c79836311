/*
 * Saves each vertex as a one-column row holding only its id; vertex values and edges are not
 * written.
 */
package com.zallavel.graph;

import com.aliyun.odps.graph.udf.SaveContext;
import com.aliyun.odps.graph.udf.SaveUDF;
import com.aliyun.odps.graph.udf.UDFVertex;
import com.aliyun.odps.io.Writable;

import java.io.IOException;

public class TestSaveUDF extends SaveUDF {
  @Override
  public void save(UDFVertex vertex, SaveContext context) throws IOException {
    context.write(new Writable[]{vertex.getId()});
  }
}
