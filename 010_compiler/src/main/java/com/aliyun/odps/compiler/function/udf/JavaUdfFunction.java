/*
 * Wraps a user's Java UDF class as a compiler function that takes its name from the metadata,
 * reports language JAVA and is never built-in. initialize must run before resolve, because it
 * captures the type conversion, settings and context that resolve and getSignatureFromUserCode
 * rely on. A repeated initialize returns early once typeConversion is set, so the parent's
 * signature validation runs only once. resolve checks call arguments against the declared
 * signature. getSignatureFromUserCode instead asks a subclass-supplied sandbox to run the user
 * class and report the return type.
 */
package com.aliyun.odps.compiler.function.udf;

import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentTypeException;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.FunctionUtil;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedFunctionSignature;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.util.TypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public abstract class JavaUdfFunction extends UdfFunction {

  protected String                  functionName;
  protected Class                   udfClass;
  protected TypeConversion          typeConversion;
  protected Properties              settings;
  protected FunctionExecutionContext      context;

  public JavaUdfFunction(Function metaFunction, Class udfClass) {
    super(metaFunction);
    this.functionName = metaFunction.getName();
    this.udfClass = udfClass;
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    // typeConversion doubles as the initialized marker; it is assigned only here, so a repeat call
    // skips both the reassignment and super.initialize.
    if (typeConversion != null) {
      // already initialized
      return;
    }
    typeConversion = context.getTypeConversion();
    settings = context.getProperties();
    this.context = context;
    // super.initialize validates the signature and comes last, after the fields this class needs
    // are in place.
    super.initialize(context);
  }

  @Override
  public String getName() {
    return functionName;
  }

  @Override
  public boolean isBuiltIn() {
    return false;
  }

  @Override
  public String getLanguage() {
    return "JAVA";
  }

  /**
   * Argument types are taken exactly as the caller supplied them, without coercion. The return
   * type comes from running the user class through the sandbox, and any failure there propagates
   * as an exception.
   */
  protected ResolvedFunctionSignature getSignatureFromUserCode(
      com.aliyun.odps.compiler.function.Function function,
      List<Resource> resources,
      FunctionArgumentsInfo argumentsInfo) throws Exception {

    List<Type> argumentType = new ArrayList<Type>();
    for (int argIndex = 0; argIndex < argumentsInfo.getArguments().size(); argIndex++) {
      argumentType.add(argumentsInfo.getArguments().get(argIndex).getType());
    }

    JavaUdfResolveSandbox resolveSandbox = getResolveSandbox();
    // The sandbox needs the context first so it has a logger before invoke writes its diagnostics.
    resolveSandbox.initialize(context);
    Type returnType = resolveSandbox.invoke(udfClass, resources, argumentsInfo,
                                            settings);
    return new SimpleResolvedFunctionSignature(function, argumentType,
                                               returnType);
  }

  @Override
  public ResolvedFunctionSignature resolve(
      FunctionArgumentsInfo argumentsInfo,
      Collection<FunctionResolveException> matchErrors) {

    // Problems are collected into matchErrors rather than thrown, and a signature is returned even
    // when errors were added.
    FunctionSignature sig = getSignature();
    Type returnType = sig.getReturnType().getType();
    returnType = resolveDecimalType(returnType);

    FunctionUtil.checkArgumentCount(sig.getParametersInfo(), argumentsInfo,
                                    matchErrors);
    // On an argument-count mismatch, the signature carries null argument types and only the
    // declared return type.
    if (!matchErrors.isEmpty()) {
      return new SimpleResolvedFunctionSignature(this, null, returnType);
    }

    List<? extends FunctionArgumentInfo> arguments = argumentsInfo
        .getArguments();
    int numOfArgs = arguments.size();
    List<FunctionParameterInfo> parameters = getSignature().getParametersInfo()
        .getParameters();
    int numOfParams = parameters.size();
    List<Type> argumentTypes = new ArrayList<Type>(numOfArgs);
    for (int i = 0; i < numOfArgs; i++) {
      Type argType = arguments.get(i).getType();
      // Arguments beyond the last parameter reuse the last parameter's type. For example, with
      // parameters (string, bigint), a third and a fourth argument are both checked against
      // bigint.
      Type paramType = parameters
          .get(i > numOfParams - 1 ? numOfParams - 1 : i).getType();

      // A mismatch is recorded and the loop continues, so each bad argument gets its own error.
      if (!typeConversion.canAssignTo(argType, paramType)) {
        matchErrors.add(new FunctionArgumentTypeException(i, paramType,
            argType));
      }

      // An ANY parameter takes on the caller's argument type; for example, ANY receiving bigint
      // resolves to bigint.
      Type targetType = paramType == PrimitiveTypes.ANY ? argType : paramType;
      targetType = resolveDecimalType(targetType);
      argumentTypes.add(targetType);
    }

    return new SimpleResolvedFunctionSignature(this, argumentTypes, returnType);
  }

  /**
   * Passes the type and the conversion's default decimal type to TypeUtil.fixDecimalType, and
   * keeps the original type when that returns null.
   */
  private Type resolveDecimalType(Type type) {
    Type fixed = TypeUtil.fixDecimalType(type, typeConversion.getDefaultDecimalType());
    return fixed == null ? type : fixed;
  }

  protected abstract JavaUdfResolveSandbox getResolveSandbox();

  @Override
  public String toString() {
    FunctionSignature signature = getSignature();
    // Until a signature exists, prints the name with the UDF class name, as in f[pkg.MyUdf].
    if (signature == null) {
      return this.functionName + "[" + this.udfClass.getName() + "]";
    }
    return signature.toString();
  }
}
