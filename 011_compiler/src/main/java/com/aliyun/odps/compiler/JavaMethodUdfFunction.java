/*
 * Scalar function backed by a method of a user's Java class, passed to the superclass as not
 * built-in and not deterministic. Its signature normally comes from the method's Java types. When
 * an annotation signature is given, createSignature swaps in the annotated parameter types by
 * position and the annotated return type.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.JavaExecutableFunctionSignature;
import com.aliyun.odps.compiler.function.JavaMethodFunction;
import com.aliyun.odps.compiler.function.JavaMethodFunctionSignature;
import com.aliyun.odps.compiler.function.ScalarFunction;
import com.aliyun.odps.compiler.function.udf.odps.ResolveAnnotationFunctionSignature;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The evaluate method of a user's Java function class, run on an instance of that class. When the
 * class carries a @Resolve annotation, the SQL types it states stand for the Java parameter and
 * return types.
 */
public class JavaMethodUdfFunction extends JavaMethodFunction implements ScalarFunction {

  /**
   * Null when the class has no annotation; createSignature then falls back to the superclass's
   * reflection-based signature.
   */
  private final ResolveAnnotationFunctionSignature annotationSig;

  public JavaMethodUdfFunction(Class clazz, Method method,
                               ResolveAnnotationFunctionSignature annotationSig) {
    super(clazz, method, false, false);
    this.annotationSig = annotationSig;
  }

  @Override
  protected JavaExecutableFunctionSignature createSignature() {
    if (annotationSig == null) {
      return super.createSignature();
    }
    // Read once here and captured by the anonymous signature below.
    final List<FunctionParameterInfo> annotated =
        annotationSig.getParametersInfo().getParameters();
    return new JavaMethodFunctionSignature(typeConversion, (Method) method, modifiers) {
      @Override
      protected FunctionParameterInfo createParameterInfoForArgument(
          TypeConversion typeConversion, int argIndex, Type genericJavaType,
          Annotation[] annotations, boolean isVararg) {
        // Arguments past the annotated list keep the type derived from their Java parameter; with
        // two annotated types, index 2 onward falls to super.
        return argIndex < annotated.size() ? annotated.get(argIndex)
            : super.createParameterInfoForArgument(typeConversion, argIndex, genericJavaType,
                                                   annotations, isVararg);
      }

      @Override
      protected FunctionParameterInfo getMethodReturnType(TypeConversion typeConversion,
                                                          Executable method) {
        // The return type always comes from the annotation, whatever the Java method declares.
        return annotationSig.getReturnType();
      }
    };
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.SCALAR;
  }
}
