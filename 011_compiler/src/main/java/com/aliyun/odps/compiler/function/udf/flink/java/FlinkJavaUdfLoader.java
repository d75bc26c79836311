/*
 * Turns a Java class extending one of Flink's scalar, aggregate or table function base classes
 * into a set of compiler function overloads. loadFunctions picks the loader by base class; each
 * loader first checks the class, reflects over its public methods, converts their Java types into
 * compiler types through the Java language extension and builds one function object per overload.
 * A failure in a single overload is kept as a warning in LoadedFunctions, while class-level
 * problems throw UdfResolveException. initialize must be called first, because it sets the
 * context, type conversion and language extension every loader uses.
 */
package com.aliyun.odps.compiler.function.udf.flink.java;

import com.aliyun.odps.compiler.JavaMethodUdfFunction;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionParameterInfo;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.JavaMethodFunction;
import com.aliyun.odps.compiler.function.SimpleFunctionParameterInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionSignature;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;
import com.aliyun.odps.compiler.function.udf.odps.java.JavaUdfLoader;
import com.aliyun.odps.compiler.function.udf.odps.java.LoadedFunctions;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.FunctionObject;
import com.aliyun.odps.compiler.type.AnyType;
import com.aliyun.odps.compiler.type.JavaLanguageExtension;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.table.functions.AggregateFunction;
import org.apache.flink.table.functions.ScalarFunction;
import org.apache.flink.table.functions.TableFunction;

public class FlinkJavaUdfLoader implements JavaUdfLoader {

  private FunctionExecutionContext context;
  private TypeConversion typeConversion;
  private JavaLanguageExtension java;

  @Override
  public LoadedFunctions<? extends JavaUdfFunction> loadFunctions(Class<?> clazz, Function metaFunction) {
    // The first matching base class wins; a class extending none of the three yields null.
    if (ScalarFunction.class.isAssignableFrom(clazz)) {
      return loadScalar(metaFunction, clazz);
    } else if (AggregateFunction.class.isAssignableFrom(clazz)) {
      return loadAggregator(metaFunction, clazz);
    } else if (TableFunction.class.isAssignableFrom(clazz)) {
      return loadTableValued(metaFunction, clazz);
    }
    return null;
  }

  private void checkClass(Class<?> clazz, Function metaFunction) {
    // A public no-argument constructor is required unless the meta function is a FunctionObject.
    if (!(metaFunction instanceof FunctionObject)) {
      try {
        clazz.getConstructor();
      } catch (NoSuchMethodException ex) {
        throw new UdfResolveException("function.udf.no.default.ctor", clazz.getName(), metaFunction.getName());
      }
    }

    if (Modifier.isAbstract(clazz.getModifiers())) {
      throw new UdfResolveException("udf.class.abstract", clazz.getName());
    }
  }

  private LoadedFunctions<FlinkUdf> loadScalar(Function metaFunction, Class<?> clazz) {
    checkClass(clazz, metaFunction);

    LoadedFunctions<FlinkUdf> overloads = new LoadedFunctions<>();
    for (Method method : clazz.getMethods()) {
      // Bridge methods are skipped so a generic eval is not loaded twice.
      if (method.getName().equals("eval") && !method.isBridge()) {
        if (Modifier.isStatic(method.getModifiers())) {
          // A static eval is recorded as a warning and not loaded.
          overloads.warn(new UdfResolveException("udf.static.eval", method.getName(),clazz.getCanonicalName()));
          continue;
        }
        try {
          FlinkUdf udf = new FlinkUdf(metaFunction, (Class) clazz, new JavaMethodUdfFunction(clazz, method, null));
          udf.initialize(context);
          overloads.add(udf);
        } catch (UdfResolveException ex) {
          overloads.warn(ex);
        }
      }
    }

    return overloads;
  }

  private LoadedFunctions<FlinkUdaf> loadAggregator(Function metaFunction, Class<?> clazz) {
    checkClass(clazz, metaFunction);

    List<Type[]> inputTypes = new ArrayList<>();
    Type returnType = null;
    Type intermediate = null;
    for (Method method : clazz.getMethods()) {
      if (method.isBridge()) {
        continue;
      }

      // Declaring getResultType on the class itself rejects the whole class.
      if (method.getName().equals("getResultType") && method.getDeclaringClass() == clazz) {
        throw new UdfResolveException("udf.invoke.not.supported", clazz.getCanonicalName());
      }
      // If several methods share this name, the last one seen wins, and getMethods gives no fixed
      // order.
      if (method.getName().equals("createAccumulator")) {
        intermediate = method.getGenericReturnType();
      }

      if (method.getName().equals("getValue")) {
        returnType = method.getGenericReturnType();
      }

      if (method.getName().equals("accumulate")) {
        // the first parameter of accumulate is the accumulator
        Type[] params = method.getGenericParameterTypes();
        // For accumulate(Acc, String, Long) the recorded input types are [String, Long].
        inputTypes.add(Arrays.copyOfRange(params, 1, params.length));
      }
    }

    // Checked only when assertions are enabled.
    assert returnType != null && intermediate != null;
    // A class with no accumulate method is rejected as a whole.
    if (inputTypes.isEmpty()) {
      throw new UdfResolveException("function.udf.invalid.overloads", metaFunction.getName(), clazz.getCanonicalName());
    }

    LoadedFunctions<FlinkUdaf> overloads = new LoadedFunctions<>();
    for (Type[] inputType : inputTypes) {
      try {
        List<FunctionParameterInfo> params = new ArrayList<>(inputType.length);
        for (int i = 0; i < inputType.length; i++) {
          // Aggregate parameters are named from p0, so two inputs give p0 and p1.
          params.add(getParameterInfo(i, inputType[i]));
        }

        FlinkUdaf udf = new FlinkUdaf(metaFunction, (Class) clazz,
            new SimpleFunctionSignature(metaFunction.getName(), params, getParameterInfo(0, returnType)),
            getParameterInfo(0, intermediate).getType());
        udf.initialize(context);
        overloads.add(udf);
      } catch (UdfResolveException ex) {
        overloads.warn(ex);
      }
    }

    return overloads;
  }

  private LoadedFunctions<FlinkUdtf> loadTableValued(Function metaFunction, Class<?> clazz) {
    checkClass(clazz, metaFunction);

    // The output type comes from the type argument T of the class's TableFunction<T> supertype,
    // for example String for TableFunction<String>.
    com.aliyun.odps.compiler.type.Type tableFunc = java.resolveType(clazz);
    com.aliyun.odps.compiler.type.Type type = java.getSuperTypeOfClass(tableFunc,
        TableFunction.class).getTypeArguments().get(0);
    com.aliyun.odps.compiler.type.Type returnType = java.getBuiltinType(type);
    // An unusable output type rejects the class before any eval is examined.
    validateType(returnType);

    LoadedFunctions<FlinkUdtf> overloads = new LoadedFunctions<>();
    for (Method method : clazz.getMethods()) {
      // A getResultType declared on the class throws even after some eval overloads were already
      // built, discarding them.
      if (method.getName().equals("getResultType") && method.getDeclaringClass() == clazz) {
        throw new UdfResolveException("udf.invoke.not.supported", clazz.getCanonicalName());
      }

      if (method.getName().equals("eval")) {
        // A static eval is warned about here but, unlike in loadScalar, is still loaded.
        if (Modifier.isStatic(method.getModifiers())) {
          overloads.warn(new UdfResolveException("udf.static.eval", method.getName(),clazz.getCanonicalName()));
        }

        try {
          List<FunctionParameterInfo> params = new ArrayList<>(method.getParameterCount());
          int i = 0;
          for (Type t : method.getGenericParameterTypes()) {
            // Pre-increment names table-function parameters from p1, unlike the p0 start in
            // loadAggregator.
            params.add(getParameterInfo(++i, t));
          }

          FlinkUdtf udf = new FlinkUdtf(metaFunction, (Class) clazz,
              new SimpleFunctionSignature(metaFunction.getName(), params,
                  new SimpleFunctionParameterInfo("ret", returnType)));
          udf.initialize(context);
          overloads.add(udf);
        } catch (UdfResolveException ex) {
          overloads.warn(ex);
        }
      }
    }

    return overloads;
  }

  private void validateType(com.aliyun.odps.compiler.type.Type returnType) {
    // Null, ANY, type parameters and UDT types are rejected first, then any type the type
    // conversion has not enabled.
    if (returnType == null || returnType == AnyType.ANY || returnType.isTypeParameter() || returnType.isUdtType()) {
      throw new UdfResolveException("function.udf.load.type", returnType);
    }

    if (!typeConversion.isEnabled(returnType)) {
      throw new UdfResolveException("function.udf.load.type.enabled", returnType);
    }
  }

  private FunctionParameterInfo getParameterInfo(int i, Type type) {
    // Each converted type is validated, so one unsupported parameter fails the whole overload.
    com.aliyun.odps.compiler.type.Type argument = java.resolveType(type);
    validateType(argument);
    return new SimpleFunctionParameterInfo("p" + i, argument);
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    this.context = context;
    this.typeConversion = context.getTypeConversion();
    // The JAVA language extension is cast to JavaLanguageExtension, which the loaders need for
    // resolveType, getSuperTypeOfClass and getBuiltinType.
    java = (JavaLanguageExtension) typeConversion.getLanguageExtension(TypeConversion.Language.JAVA);
  }
}
