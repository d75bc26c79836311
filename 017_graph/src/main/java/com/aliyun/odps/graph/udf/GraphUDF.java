package com.aliyun.odps.graph.udf;

import java.io.IOException;

/**
 * setup and collect default to no-ops, so only process must be implemented. Incoming messages
 * arrive as an Iterable.
 */
public abstract class GraphUDF {

  /**
   * UDF 初始化
   * 
   * @param udfContext
   */
  public void setup(UDFContext udfContext) throws IOException {

  }

  /**
   * 处理
   * 
   * @param vertex
   * @param udfContext
   * @throws IOException
   */
  public abstract void process(UDFVertex vertex, UDFContext udfContext, Iterable<Message> _udfInMessages)
      throws IOException;

  /**
   * 最后运行完成的时候，调用此方法
   * 
   * @param vertex
   * @param graphContext
   * @throws IOException
   */
  public void collect(UDFVertex vertex, UDFContext graphContext) throws IOException {

  }

}
