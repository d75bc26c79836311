/*
 * Shared base for the Java UDF kinds. At construction it reads @UdfProperty and @ColumnForwarding
 * from the class into a map of hints. It also offers helpers that parse a single @Resolve
 * signature and find annotations declared directly on the class. getSignatureFromUserCode computes
 * a return type by running the class inside a resolve sandbox, chosen by function name. A
 * public-mode setting restricts that path to names matching the mr2sql pattern.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionHint;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.function.udf.JavaUdfResolveSandbox;
import com.aliyun.odps.compiler.function.udf.SimpleFunctionHint;
import com.aliyun.odps.compiler.function.udf.odps.ColumnForwardingFunctionHint;
import com.aliyun.odps.compiler.function.udf.odps.ResolveAnnotationFunctionSignature;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.udf.annotation.ColumnForwarding;
import com.aliyun.odps.udf.annotation.Resolve;
import com.aliyun.odps.udf.annotation.UdfProperty;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class OdpsJavaUdfFunction extends JavaUdfFunction {

  /**
   * Keyed by hint name; the constructor fills it once and getHints returns it as is.
   */
  private Map<String, FunctionHint> hints = new HashMap<>();

  public OdpsJavaUdfFunction(Function metaFunction, Class udfClass) {
    super(metaFunction, udfClass);
    extractFunctionHintsFromAnno();
  }

  private void extractFunctionHintsFromAnno() {
    try {
      UdfProperty propertyAnno = getDeclaredAnnotation(udfClass, UdfProperty.class);
      if (propertyAnno != null) {
        // Stored under the key that OdpsJavaUdf.isDeterministic looks up.
        hints.put("odps.udf.hint.IsDeterministic", new SimpleFunctionHint("odps.udf.hint.IsDeterministic",
                                                                          propertyAnno.isDeterministic()));
      }
      ColumnForwarding passThroughAnno = getDeclaredAnnotation(udfClass, ColumnForwarding.class);
      if (passThroughAnno != null) {
        ColumnForwardingFunctionHint hint = ColumnForwardingFunctionHint.parse(
            passThroughAnno.forwardedColumns(),
            passThroughAnno.allColumns());
        hints.put("odps.udf.hint.ColumnForwarding", hint);
      }
    }
    catch (IllegalArgumentException iae) {
      throw new UdfResolveException("function.udf.invalid.anno",
                                             new Object[] { udfClass.getName(), functionName, iae.getMessage() });
    }
  }

  ResolveAnnotationFunctionSignature getSigFromResolveAnno(boolean allowVarSizeRetType) {
    Resolve resolveAnno = getDeclaredAnnotation(udfClass, Resolve.class);
    if (resolveAnno == null) {
      return null;
    }

    // check resolve anno
    String[] signatureStrs = resolveAnno.value();
    // Exactly one signature string is accepted and zero or several throw, whereas
    // OdpsJavaUdf.loadFunctions silently ignores such annotations.
    if (signatureStrs.length != 1) {
      throw new UdfResolveException("function.udf.anno.count.error",
                                             new Object[] { udfClass.getName(), functionName });
    }
    try {
      return ResolveAnnotationFunctionSignature.parse(
          functionName, signatureStrs[0], allowVarSizeRetType);
    }
    catch (IllegalArgumentException iae) {
      throw new UdfResolveException("function.udf.invalid.anno",
                                             new Object[] { udfClass.getName(), functionName, iae.getMessage() });
    }
  }

  static <T extends Annotation> T getDeclaredAnnotation(Class clazz, Class<T> annotationClass) {
    // Only annotations written on this class count, not those inherited from a superclass. The
    // first one whose type equals annotationClass is returned; otherwise the result is null.
    Annotation[] annos = clazz.getDeclaredAnnotations();
    for (Annotation anno : annos) {
      if (anno.annotationType().equals(annotationClass)) {
        return (T) anno;
      }
    }
    return null;
  }

  private Type resolveDecimalType(Type type) {
    Type fixed = TypeUtil.fixDecimalType(type, typeConversion.getDefaultDecimalType());
    return fixed == null ? type : fixed;
  }

  @Override
  public boolean isBuiltIn() {
    return false;
  }

  public String getLanguage() {
    return "JAVA";
  }

  protected ResolvedFunctionSignature getSignatureFromUserCode(
      com.aliyun.odps.compiler.function.Function function, List<Resource> resources,
      FunctionArgumentsInfo argumentsInfo) throws Exception {
    // With "alsario.odps.mode.public" set to "true", only names matching mr2sqlFuncPattern may run
    // user code here, and a null name is refused as well.
    if (settings.getProperty("alsario.odps.mode.public", "false").equals("true")
        && ( getName() == null || !mr2sqlFuncPattern.matcher(getName()).matches())) {
      throw new UnsupportedOperationException(
          "invoking user code without isolation is not supported, please use @Resolve annotation");
    }
    List<FunctionArgumentInfo> argInfos = argumentsInfo.getArguments();
    List<Type> argumentType = new ArrayList<>(argInfos.size());
    for (FunctionArgumentInfo argInfo : argInfos) {
      Type argType = argInfo.getType();
      // An argument already typed as an error stops resolution with null before any user code
      // runs.
      if (argType == ErrorType.Err) {
        return null;
      }
      argumentType.add(argType);
    }
    JavaUdfResolveSandbox resolveSandbox = getResolveSandbox();
    // The sandbox is initialized with this function's context before it runs the class to obtain
    // the return type.
    resolveSandbox.initialize(context);

    Type returnType = resolveSandbox.invoke(udfClass, resources, argumentsInfo, settings);

    return new SimpleResolvedFunctionSignature(function, argumentType, returnType);
  }

  /**
   * Matched against the whole name, ignoring case: "mr2sql_", then "mapper" or "reducer", then
   * "_", exactly 21 digits, then anything. So "MR2SQL_Reducer_" followed by 21 digits and "_x"
   * matches, while the same name with 20 digits does not.
   */
  private static Pattern mr2sqlFuncPattern = Pattern.compile("mr2sql_(mapper|reducer)_\\d{21}.*", Pattern.CASE_INSENSITIVE);

  protected JavaUdfResolveSandbox getResolveSandbox() {
    // Names matching the mr2sql pattern get the sandbox variant built with the function name;
    // every other name gets the plain sandbox.
    if (getName() != null && mr2sqlFuncPattern.matcher(getName()).matches()) {
      return new OdpsJavaUdfResolveSandbox4Mr(getName());
    }
    return new OdpsJavaUdfResolveSandbox();
  }

  public Map<String, FunctionHint> getHints() {
    return hints;
  }
}
