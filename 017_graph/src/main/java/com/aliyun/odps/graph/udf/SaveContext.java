package com.aliyun.odps.graph.udf;

import com.aliyun.odps.io.Writable;

import java.io.IOException;

/**
 * Context handed to {@link SaveUDF#save}: writes one output row per call.
 */
public interface SaveContext {

  /**
   * Each call writes one row made of the given values, in the order given.
   */
  void write(Writable... values) throws IOException;
}
