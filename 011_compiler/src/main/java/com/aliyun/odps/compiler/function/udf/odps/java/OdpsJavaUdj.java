/*
 * Wraps a Java UDJ class as a user-defined join function for the compiler. When the class's
 * resolve annotation yields a signature, the base class's resolve uses it. Otherwise the signature
 * comes from running the user code through getSignatureFromUserCode; failures are collected into
 * matchErrors and null is returned. Execution through invoke is not supported.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionArgumentTypeException;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ResolveMethodInvokingException;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.UserDefinedJoinFunction;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.udf.UDJ;

import java.util.Collection;

public class OdpsJavaUdj extends OdpsJavaUdfFunction implements UserDefinedJoinFunction {
  FunctionSignature sig;

  OdpsJavaUdj(Function metaFunction, Class<? extends UDJ> implClass) {
    super(metaFunction, implClass);
    // May be null, and null is what sends resolve to the user-code path; getSignature then also
    // returns null.
    sig = getSigFromResolveAnno(false);
  }

  @Override
  public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
      Collection<FunctionResolveException> matchErrors) {
    if (sig != null) {
      return super.resolve(argumentsInfo, matchErrors);
    }

    int argIndex = 0;
    try {
      return getSignatureFromUserCode(this, metaFunction.getResources(), argumentsInfo);
    } catch (IllegalArgumentException ex) {
      ex.printStackTrace();
      // argIndex stays 0, so an IllegalArgumentException is reported as a mismatch on argument 1
      // when the call has arguments, and as an invoking error when it has none.
      if (argIndex < argumentsInfo.getArguments().size()) {
        matchErrors.add(new FunctionArgumentTypeException(argIndex + 1,
            PrimitiveTypes.ANY, argumentsInfo.getArguments().get(argIndex).getType()));
      } else {
        matchErrors.add(new ResolveMethodInvokingException(udfClass, ex));
      }
    } catch (Throwable ex) {
      // Any other failure, errors included, is recorded rather than thrown.
      matchErrors.add(new ResolveMethodInvokingException(udfClass, ex));
    }
    return null;
  }

  @Override
  public FunctionSignature getSignature() {
    return sig;
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.USER_DEFINED_JOIN;
  }
}
