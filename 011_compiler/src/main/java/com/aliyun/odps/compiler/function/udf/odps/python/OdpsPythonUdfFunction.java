package com.aliyun.odps.compiler.function.udf.odps.python;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.FunctionUtil;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.udf.UdfFunction;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the Python UDF kinds: the signature comes from the script (its resolve annotation or
 * its eval method); the function runs only in the service, never in the compiler.
 */
public abstract class OdpsPythonUdfFunction extends UdfFunction {

  /**
   * Package-visible so the subclasses in this package read it directly; it is never reassigned
   * after construction.
   */
  final FunctionSignature sig;

  OdpsPythonUdfFunction(Function metaFunction, FunctionSignature sig) {
    super(metaFunction);
    this.sig = sig;
  }

  @Override
  public String getLanguage() {
    return "python";
  }

  @Override
  public String getName() {
    // The name is taken from the metadata, not from sig.
    return metaFunction.getName();
  }

  @Override
  public boolean isBuiltIn() {
    return false;
  }

  @Override
  public FunctionSignature getSignature() {
    return sig;
  }

  /**
   * Checks the argument count; the arguments keep their types and the declared return type is
   * the result's.
   */
  @Override
  public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                           Collection<FunctionResolveException> errors) {
    // Null means the argument count did not match, so callers must expect null.
    if (!FunctionUtil.checkArgumentCount(sig.getParametersInfo(), argumentsInfo, errors)) {
      return null;
    }
    // No conversion: each argument keeps its own type in the resolved signature.
    List<Type> argTypes = new ArrayList<Type>();
    for (int i = 0; i < argumentsInfo.getArguments().size(); i++) {
      argTypes.add(argumentsInfo.getArguments().get(i).getType());
    }
    // The declared return type is the result of every call, whatever the argument types.
    return new SimpleResolvedFunctionSignature(this, argTypes, sig.getReturnType().getType());
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    // Never evaluated in the compiler; the message carries the function's name.
    throw new UnsupportedOperationException(getName());
  }
}
