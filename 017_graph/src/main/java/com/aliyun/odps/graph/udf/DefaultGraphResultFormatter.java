/*
 * Builds the default graph result from the collected vertices alone, so collected writables and
 * edges are dropped.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.analysis.GraphResult;
import com.aliyun.odps.graph.analysis.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DefaultGraphResultFormatter extends GraphResultFormatter{

  @Override
  public Result format(UDFResultContext context, CollectedResult results)
      throws IOException {
    List<RawVertex> vertexs = results.getCollectedVertices();
    // A null vertex list becomes an empty one, so GraphResult never gets null from here.
    if (vertexs == null) {
      vertexs = new ArrayList<RawVertex>();
    }
    
    return new GraphResult(vertexs);
  }

}
