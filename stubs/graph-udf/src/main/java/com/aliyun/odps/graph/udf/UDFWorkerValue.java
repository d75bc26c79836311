/*
 * Stand-in for the service's interactive graph runtime: what one worker holds during a query (the
 * query's GraphUDF, its UDFContext and what it collected). It stays in the worker and is not
 * serialized.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.io.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

public class UDFWorkerValue implements Writable {

  GraphUDF udf;
  UDFContextImpl context;
  final List<Writable> writables = new ArrayList<>();
  final List<RawVertex> vertices = new ArrayList<>();
  final List<Edge> edges = new ArrayList<>();

  @Override
  public void write(DataOutput out) {
  }

  @Override
  public void readFields(DataInput in) {
  }
}
