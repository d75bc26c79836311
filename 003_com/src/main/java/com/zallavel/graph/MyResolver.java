/*
 * Resolves the load-time changes for one key into a single new vertex that carries only the id of
 * the first added vertex, after printing the resolver's arguments.
 */
package com.zallavel.graph;

import com.aliyun.odps.graph.Vertex;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.graph.udf.LoadResolver;
import com.aliyun.odps.graph.udf.Message;
import com.aliyun.odps.graph.udf.ResolveContext;
import com.aliyun.odps.graph.udf.UDFProperties;
import com.aliyun.odps.graph.udf.UDFVertex;
import com.aliyun.odps.io.Text;

import java.util.Arrays;

class MyResolver extends LoadResolver {
  @Override
  public UDFVertex resolve(Text key, VertexChanges<Text, UDFProperties, UDFProperties, Message> vertexChanges, ResolveContext resolveContext) {
    System.out.println(Arrays.toString(resolveContext.getArguments()));
    UDFVertex vertex = resolveContext.createVertex();
    // Requires at least one added vertex; any further added vertices and all other changes are
    // dropped.
    vertex.setId((Text)((Vertex)vertexChanges.getAddedVertexList().get(0)).getId());
    return vertex;
  }
}
