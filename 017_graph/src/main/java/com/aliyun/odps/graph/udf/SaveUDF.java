package com.aliyun.odps.graph.udf;

import java.io.IOException;

/**
 * Saves the vertices of a loaded graph: save is called once per vertex and writes rows through
 * the context.
 */
public abstract class SaveUDF {

  /**
   * Called once for each vertex; its rows go out only through the context.
   */
  public abstract void save(UDFVertex vertex, SaveContext context) throws IOException;
}
