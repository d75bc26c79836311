/*
 * Contract for running a user-defined function on one row of argument values and returning its
 * result.
 */
package com.aliyun.odps.lot.cbo.udf;

public interface UDFEvaluator {

  Object evaluate(Object[] input);
}
