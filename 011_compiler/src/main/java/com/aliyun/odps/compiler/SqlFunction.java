/*
 * Adapts a SQL function definition of the script to the scalar-function interface as a
 * user-defined, deterministic function named after that definition. getSignature is rebuilt on
 * every call from the types stored on the definition's parameter type nodes and on the definition
 * node itself. resolve matches call arguments against that signature using the type conversion
 * that initialize stores, so initialize must run before resolve.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.FunctionUtil;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.ScalarFunction;
import com.aliyun.odps.compiler.function.SimpleFunctionParameterInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionParametersInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedFunctionSignature;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A function written in SQL (a script's function definition or a view): its signature comes from
 * the types the type checker gave the definition's parameters and return variable. A call is inlined
 * or folded through its body, never invoked.
 */
public class SqlFunction implements ScalarFunction {
  final FunctionDefinition def;
  /**
   * Null until initialize runs; resolve reads it.
   */
  private TypeConversion typeConversion;

  public SqlFunction(FunctionDefinition def) {
    this.def = def;
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    typeConversion = context.getTypeConversion();
  }

  @Override
  public String getName() {
    return def.getName().toString();
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.SCALAR;
  }

  @Override
  public boolean isBuiltIn() {
    return false;
  }

  @Override
  public boolean isDeterministic() {
    return true;
  }

  @Override
  public FunctionSignature getSignature() {
    // Each parameter becomes its variable's name paired with the type of its declared type node; a
    // definition with a null parameter list gives a signature with no parameters.
    List<FunctionParameterInfo> params = new ArrayList<>();
    if (def.getParameters() != null) {
      for (ParameterDefinition p : def.getParameters()) {
        params.add(new SimpleFunctionParameterInfo(p.getVariable().getName(),
            TreeExt.type(p.getType()), Collections.emptyList()));
      }
    }
    // The return type is the type stored on the definition node itself, not on any body
    // expression.
    return new SimpleFunctionSignature(getName(), new SimpleFunctionParametersInfo(params, null),
        new SimpleFunctionParameterInfo(null, TreeExt.type(def),
            Collections.emptyList()));
  }

  @Override
  public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                           Collection<FunctionResolveException> errors) {
    FunctionSignature sig = getSignature();
    // A fresh map goes to each match, so nothing carries over between calls, and matching problems
    // are added to the caller's errors collection.
    List<Type> expected = FunctionUtil.matchArguments(sig, argumentsInfo, typeConversion,
        new HashMap<>(), errors);
    // The resolved signature pairs the argument types matching returned with the declared return
    // type.
    return new SimpleResolvedFunctionSignature(this, expected, sig.getReturnType().getType());
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    // Always throws, with the function name as the message.
    throw new UnsupportedOperationException(getName());
  }

  @Override
  public String toString() {
    // Prints the signature freshly built from the definition's current types.
    return getSignature().toString();
  }
}
