/*
 * A Python scalar function: its signature and argument-count resolution come from the base class,
 * and it reports only the SCALAR category.
 */
package com.aliyun.odps.compiler.function.udf.odps.python;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.meta.Function;

/**
 * A Python scalar function.
 */
public class OdpsPythonUdf extends OdpsPythonUdfFunction {

  OdpsPythonUdf(Function metaFunction, FunctionSignature sig) {
    super(metaFunction, sig);
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.SCALAR;
  }
}
