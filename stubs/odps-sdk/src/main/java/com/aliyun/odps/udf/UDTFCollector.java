/* Stand-in for the service SDK's sink of the rows a UDTF forwards. */
package com.aliyun.odps.udf;

public interface UDTFCollector {

  void collect(Object[] row) throws UDFException;
}
