/*
 * Stand-in for the service SDK's aggregate function base: the runtime calls setup once, then per
 * group newBuffer, iterate per row (arguments as Writables), merge of partial buffers, terminate
 * for the result, and close at the end.
 */
package com.aliyun.odps.udf;

import com.aliyun.odps.io.Writable;

public abstract class Aggregator {

  public void setup(ExecutionContext ctx) throws UDFException {
  }

  public abstract Writable newBuffer();

  public abstract void iterate(Writable buffer, Writable[] args) throws UDFException;

  public abstract void merge(Writable buffer, Writable partial) throws UDFException;

  public abstract Writable terminate(Writable buffer) throws UDFException;

  public void close() throws UDFException {
  }
}
