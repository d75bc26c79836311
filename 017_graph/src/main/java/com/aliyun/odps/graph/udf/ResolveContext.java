/*
 * Gives a load resolver its arguments, the worker count, the configuration and new vertices.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.conf.Configuration;

public interface ResolveContext {

  String[] getArguments();

  UDFVertex createVertex();

  int getNumWorkers();

  Configuration getConfiguration();
}
