/*
 * Adapts one eval method of a Flink scalar class to the compiler's function interface. Signature,
 * invocation and initialization go to the wrapped Java-method function, so it can both be typed
 * and run. Only the resolve sandbox is refused.
 */
package com.aliyun.odps.compiler.function.udf.flink.java;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.JavaMethodFunction;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.ScalarFunction;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.function.udf.JavaUdfResolveSandbox;
import com.aliyun.odps.compiler.meta.Function;

/**
 * One eval method of a Flink scalar function class; its types come from the Java method.
 */
public class FlinkUdf extends JavaUdfFunction implements ScalarFunction {

  private final JavaMethodFunction evalFun;

  public FlinkUdf(Function metaFunction, Class udfClass, JavaMethodFunction evalFun) {
    super(metaFunction, udfClass);
    this.evalFun = evalFun;
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    // Both the wrapped method function and the parent receive the same context, the wrapped one
    // first.
    evalFun.initialize(context);
    super.initialize(context);
  }

  @Override
  public FunctionSignature getSignature() {
    return evalFun.getSignature();
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    // Unlike FlinkUdaf and FlinkUdtf, which throw, this runs the eval method through the wrapper
    // with the resolved signature and arguments.
    return evalFun.invoke(resolvedSig, args);
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.SCALAR;
  }

  @Override
  protected JavaUdfResolveSandbox getResolveSandbox() {
    // Flink functions are typed from their Java methods, never by running user code.
    throw new UnsupportedOperationException();
  }
}
