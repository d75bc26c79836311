/*
 * Settles a vertex's pending load-time changes by handing them to DefaultLoadingVertexResolver,
 * typed for Text ids, UDFProperties values and Message.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.DefaultLoadingVertexResolver;
import com.aliyun.odps.graph.VertexChanges;
import com.aliyun.odps.io.Text;

import java.io.IOException;

public class DefaultLoadResolver extends LoadResolver {
  
  private final DefaultLoadingVertexResolver<Text, UDFProperties, UDFProperties, Message> __vertexResolver 
    = new DefaultLoadingVertexResolver<Text, UDFProperties, UDFProperties, Message>();

  @Override
  public UDFVertex resolve(Text vertexId,
      VertexChanges<Text, UDFProperties, UDFProperties, Message> vertexChanges,
      ResolveContext resolveContext) throws IOException {

    // The result is cast to UDFVertex, so any other vertex type throws ClassCastException here,
    // and the resolve context is not passed on.
    return (UDFVertex) __vertexResolver.resolve(vertexId, null, vertexChanges, false);
  }
  
}
