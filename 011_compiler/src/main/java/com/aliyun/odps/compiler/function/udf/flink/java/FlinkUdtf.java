package com.aliyun.odps.compiler.function.udf.flink.java;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.TableFunction;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.function.udf.JavaUdfResolveSandbox;
import com.aliyun.odps.compiler.meta.Function;

/**
 * One eval overload of a Flink table function class; the row type is the class's type argument.
 */
public class FlinkUdtf extends JavaUdfFunction implements TableFunction {

  /**
   * Signature of this one eval overload, fixed at construction.
   */
  private final FunctionSignature sig;

  public FlinkUdtf(Function metaFunction, Class udfClass, FunctionSignature sig) {
    super(metaFunction, udfClass);
    this.sig = sig;
  }

  @Override
  public FunctionSignature getSignature() {
    return sig;
  }

  /**
   * Not evaluated in the compiler, so calling this throws.
   */
  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.TABLE_VALUED;
  }

  @Override
  protected JavaUdfResolveSandbox getResolveSandbox() {
    // Flink functions are typed from their Java methods, never by running user code.
    throw new UnsupportedOperationException();
  }
}
