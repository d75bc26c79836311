/*
 * Wraps a Java UDTF class as a table-valued function for the compiler and records whether the
 * class declares PreferWritable. When the class's resolve annotation yields a signature, the base
 * class's resolve uses it. Otherwise the signature comes from running the user code through
 * getSignatureFromUserCode; failures are collected into matchErrors and null is returned.
 * Execution through invoke is not supported.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionArgumentTypeException;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.ResolveMethodInvokingException;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.TableFunction;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.udf.UDTF;
import com.aliyun.odps.udf.annotation.PreferWritable;

import java.util.Collection;

public class OdpsJavaUdtf extends OdpsJavaUdfFunction implements TableFunction {

  FunctionSignature sig;
  boolean preferWritable;

  OdpsJavaUdtf(Function metaFunction, Class<? extends UDTF> implClass) {
    super(metaFunction, implClass);
    // May be null, and null is what sends resolve to the user-code path; getSignature then also
    // returns null.
    sig = getSigFromResolveAnno(true);
    // Set from the annotation declared on implClass itself, as looked up by getDeclaredAnnotation.
    preferWritable = getDeclaredAnnotation(implClass, PreferWritable.class) != null;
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


  public boolean isPreferWritable() {
    return preferWritable;
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    // The compiler resolves types only, so any attempt to run the function here throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.TABLE_VALUED;
  }
}
