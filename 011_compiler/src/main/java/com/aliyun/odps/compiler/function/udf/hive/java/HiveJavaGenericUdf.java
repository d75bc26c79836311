/*
 * Tags a Hive scalar function class with the SCALAR category; signature resolution and all other
 * behavior are inherited from the Hive function base class.
 */
package com.aliyun.odps.compiler.function.udf.hive.java;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.ScalarFunction;
import com.aliyun.odps.compiler.meta.Function;

/**
 * A Hive UDF or GenericUDF class.
 */
public class HiveJavaGenericUdf extends HiveJavaUdfFunction implements ScalarFunction {

  public HiveJavaGenericUdf(Function metaFunction, Class udfClass) {
    super(metaFunction, udfClass);
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.SCALAR;
  }
}
