/*
 * Stand-in for the service SDK's table-valued function base: the runtime sets a collector, calls
 * setup once, process per input row and close at the end; forward hands an output row to the
 * collector. The resolve forms let a UDTF without @Resolve name its output types.
 */
package com.aliyun.odps.udf;

import java.io.IOException;

import com.aliyun.odps.type.TypeInfo;

public abstract class UDTF {

  private UDTFCollector collector;

  public void setCollector(UDTFCollector collector) {
    this.collector = collector;
  }

  public void setup(ExecutionContext ctx) throws UDFException {
  }

  public abstract void process(Object[] args) throws UDFException, IOException;

  public void close() throws UDFException {
  }

  public void forward(Object... outs) throws UDFException {
    if (collector == null) {
      throw new UDFException("No collector set for " + getClass().getName());
    }
    collector.collect(outs);
  }

  /** Output types for the given input types; null when this form is not implemented. */
  public TypeInfo[] resolve(TypeInfo[] inputTypes) throws UDFException {
    return null;
  }

  public OdpsType[] resolve(OdpsType[] inputTypes) throws UDFException {
    throw new UDFException(getClass().getName() + " declares no output types");
  }
}
