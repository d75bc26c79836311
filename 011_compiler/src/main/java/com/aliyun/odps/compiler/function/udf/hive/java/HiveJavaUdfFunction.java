package com.aliyun.odps.compiler.function.udf.hive.java;

import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ResolveMethodInvokingException;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.function.udf.JavaUdfResolveSandbox;
import com.aliyun.odps.compiler.function.udf.odps.java.OdpsJavaUdfResolveSandbox;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Hive function class: it declares no SQL signature, so each call is typed by running the class
 * in the resolve sandbox, and it is not evaluated in the compiler.
 */
public abstract class HiveJavaUdfFunction extends JavaUdfFunction {

  HiveJavaUdfFunction(Function metaFunction, Class udfClass) {
    super(metaFunction, udfClass);
  }

  /**
   * A failure of the user code is recorded as a match error, with a signature of no return type.
   */
  @Override
  public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                           Collection<FunctionResolveException> matchErrors) {
    // Argument types as given. They are used only for the fallback signature when the user code
    // fails.
    List<Type> argumentTypes = new ArrayList<>();
    for (FunctionArgumentInfo arg : argumentsInfo.getArguments()) {
      argumentTypes.add(arg.getType());
    }
    try {
      // The class runs with the function's resources to give the types of this particular call.
      return getSignatureFromUserCode(this, metaFunction.getResources(), argumentsInfo);
    } catch (Throwable e) {
      matchErrors.add(new ResolveMethodInvokingException(udfClass, e));
      // The fallback keeps the argument types and has a null return type.
      return new SimpleResolvedFunctionSignature(this, argumentTypes, null);
    }
  }

  @Override
  public FunctionSignature getSignature() {
    // Known only per call, through resolve.
    return null;
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected JavaUdfResolveSandbox getResolveSandbox() {
    // A new sandbox is made on every call; none is kept.
    return new OdpsJavaUdfResolveSandbox();
  }
}
