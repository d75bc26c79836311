/*
 * Tags a Hive table-generating class with the TABLE_VALUED category; signature resolution and all
 * other behavior are inherited from the Hive function base class.
 */
package com.aliyun.odps.compiler.function.udf.hive.java;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.TableFunction;
import com.aliyun.odps.compiler.meta.Function;

/**
 * A Hive GenericUDTF class.
 */
public class HiveJavaGenericUdtf extends HiveJavaUdfFunction implements TableFunction {

  public HiveJavaGenericUdtf(Function metaFunction, Class udfClass) {
    super(metaFunction, udfClass);
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.TABLE_VALUED;
  }
}
