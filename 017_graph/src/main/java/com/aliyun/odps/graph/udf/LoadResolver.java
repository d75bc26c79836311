/*
 * Base for turning the changes gathered for one vertex id during loading into a final UDFVertex,
 * with a configure hook that does nothing unless overridden.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.io.Text;

import java.io.IOException;

public abstract class LoadResolver {

  public void configure(Configuration configuration) throws IOException {

  }

  /**
   * Resolve vertex
   */
  public abstract UDFVertex resolve(Text vertexId,
      VertexChanges<Text, UDFProperties, UDFProperties, Message> vertexChanges,ResolveContext resolveContext)
      throws IOException;

}
