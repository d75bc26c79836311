package com.aliyun.odps.compiler.function.udf.odps.python;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.TableFunction;
import com.aliyun.odps.compiler.meta.Function;

/**
 * A Python table function; its signature always comes from its resolve annotation.
 */
public class OdpsPythonUdtf extends OdpsPythonUdfFunction implements TableFunction {

  OdpsPythonUdtf(Function metaFunction, FunctionSignature sig) {
    super(metaFunction, sig);
  }

  /**
   * Typing and the signature are inherited from the Python base; only the category sets this kind
   * apart.
   */
  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.TABLE_VALUED;
  }
}
