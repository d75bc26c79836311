/*
 * Stand-in for the service SDK's scalar function base: subclasses declare public evaluate
 * methods; the runtime calls setup once, evaluate per row, close at the end.
 */
package com.aliyun.odps.udf;

public abstract class UDF {

  public void setup(ExecutionContext ctx) throws UDFException {
  }

  public void close() throws UDFException {
  }
}
