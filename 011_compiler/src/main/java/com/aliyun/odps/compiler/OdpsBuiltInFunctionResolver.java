/*
 * Function resolver that serves only built-in functions, all loaded into an internal
 * SimpleFunctionResolver when initialize runs. Provider classes are chosen from the context:
 * Hive-compatible mode picks the Hive scalar and table providers, and legacy decimal mode picks
 * the legacy aggregation and window providers. Functions come by two routes. One turns annotated
 * Java methods into function objects through JavaMethodFunctionLoader; the other instantiates
 * public nested classes that implement Function by reflection. Lookups and listings go to the
 * cache; outside registration and removal are not supported.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.BuiltInJavaAggregationFunction;
import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionExecutionContextInsider;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.function.JavaMethodScalarFunction;
import com.aliyun.odps.compiler.function.TableFunctionTraits;
import com.aliyun.odps.compiler.function.WindowFunctionTraits;
import com.aliyun.odps.compiler.function.builtin.hive.HiveBuiltInDateTimeFunctions;
import com.aliyun.odps.compiler.function.builtin.hive.HiveBuiltInFunctions;
import com.aliyun.odps.compiler.function.builtin.hive.HiveBuiltInTableFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInTableFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.ODPSFunction;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInAggregationFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInDateTimeFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInLegacyAggregationFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInLegacyWindowFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInTableFunctions;
import com.aliyun.odps.compiler.function.builtin.odps.OdpsBuiltInWindowFunctions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OdpsBuiltInFunctionResolver implements FunctionResolver {

  FunctionExecutionContext context;
  /**
   * Replaced on every initialize. Before the first call it is a resolver that was never
   * initialized and holds nothing loaded by this class.
   */
  SimpleFunctionResolver cache = new SimpleFunctionResolver();
  /**
   * Project key under which every nested-class built-in is registered.
   */
  private final static String PROJECT = "";

  @Override
  public void initialize(FunctionExecutionContext context) {
    this.context = context;
    // A fresh cache means a second initialize starts over and drops whatever the earlier cache
    // held.
    this.cache = new SimpleFunctionResolver();
    cache.initialize(context);
    loadBuiltInFunctions(context, cache);
  }

  @Override
  public List<? extends Function> lookupFunction(String project, String name, FunctionCategory category) {
    // The caller's project is ignored: built-ins are looked up under a fixed project key whatever
    // project is asked for.
    return cache.lookupFunction("", name, category);
  }

  /**
   * With assertions enabled this fails; without them the call does nothing.
   */
  @Override
  public void registerFunction(String project, String name, List<? extends Function> overloads) {
    // should not call this
    assert false;
  }

  /**
   * With assertions enabled this fails; without them it returns null.
   */
  @Override
  public List<? extends Function> remove(String project, String name) {
    assert false;
    return null;
  }

  static final Class[] HIVE_BUILTIN_UDF_PROVIDERS = new Class[] {
    HiveBuiltInFunctions.class, HiveBuiltInDateTimeFunctions.class
  };

  static final Class[] ODPS_BUILTIN_UDF_PROVIDERS = new Class[] {
    OdpsBuiltInFunctions.class, OdpsBuiltInDateTimeFunctions.class
  };

  @SuppressWarnings("unchecked")
  private static void loadBuiltInFunctions(final FunctionExecutionContext ctx, FunctionResolver target) {

    // load bulitin functions in flatten mode
    Class clazz = BuiltInFunctions.class;

    Class[] builtInUdfProviders = ctx.isHiveCompatible() ? HIVE_BUILTIN_UDF_PROVIDERS : ODPS_BUILTIN_UDF_PROVIDERS;
    // Each method carrying ODPSFunction becomes a scalar function whose determinism and forced
    // folding come from the annotation; the third constructor argument is always true.
    for (Class providerClass : builtInUdfProviders) {
      JavaMethodFunctionLoader.load(target, providerClass, ODPSFunction.class,
          new JavaMethodFunctionLoader.FunctionFactory() {
        @Override
        public Function create(String fullName, Class clazz, Method method, Annotation traits) {
          ODPSFunction scalarTraits = (ODPSFunction) traits;
          return new JavaMethodScalarFunction(clazz, method, true,
            scalarTraits.isDeterministic(), scalarTraits.forceFold());
        }
      });
    }

    // load builtin function in old "innerClass" route
    registerInnerClassFunctions(BuiltInFunctions.class, ctx, target);

    // load builtin aggregation functions in flatten mode
    Class builtInAggregationFunctionProvider;
    Class builtInWindowFunctionProvider;

    // Legacy decimal mode swaps the aggregation and window providers together.
    if (ctx.usingLegacyDecimal()) {
      builtInAggregationFunctionProvider = OdpsBuiltInLegacyAggregationFunctions.class;
      builtInWindowFunctionProvider = OdpsBuiltInLegacyWindowFunctions.class;
    } else {
      builtInAggregationFunctionProvider = OdpsBuiltInAggregationFunctions.class;
      builtInWindowFunctionProvider = OdpsBuiltInWindowFunctions.class;
    }
    registerInnerClassFunctions(builtInAggregationFunctionProvider, ctx, target);
    // Each window function takes its distinct, star, ORDER BY, windowing, built-in and determinism
    // settings from its WindowFunctionTraits annotation.
    JavaMethodFunctionLoader.load(target, builtInWindowFunctionProvider, WindowFunctionTraits.class, new JavaMethodFunctionLoader.FunctionFactory() {
      @Override
      public Function create(String fullName, Class clazz, Method method, Annotation traitsAnno) {
        WindowFunctionTraits anno = (WindowFunctionTraits) traitsAnno;
        return new JavaMethodWindowFunction(
                clazz, method, anno.distinct(), anno.star(), anno.orderBy(),
                anno.windowing(), anno.isBuiltIn(), anno.isDeterministic());
      }
    });

    // Table functions come from the Hive provider or the native provider, chosen by the same
    // compatibility flag as the scalar functions.
    JavaMethodFunctionLoader.load(target, ctx.isHiveCompatible() ? HiveBuiltInTableFunctions.class :
        OdpsBuiltInTableFunctions.class, TableFunctionTraits.class, new JavaMethodFunctionLoader.FunctionFactory() {
      @Override
      public Function create(String fullName, Class clazz, Method method, Annotation traitsAnno) {
        TableFunctionTraits anno = (TableFunctionTraits) traitsAnno;
        return new JavaMethodTableFunction(clazz, method, anno.isBuiltIn(), anno.isDeterministic());
      }
    });

    registerInnerClassFunctions(BuiltInTableFunctions.class, ctx, target);

  }

  private static void registerInnerClassFunctions(Class providerClass, FunctionExecutionContext ctx,
                                                  FunctionResolver target) {
    // getClasses returns public member classes, including those inherited from superclasses and
    // interfaces.
    final Class[] innerClasses = providerClass.getClasses();

    Object provider = null;

    for (Class innerClass : innerClasses) {
      int modifier = innerClass.getModifiers();
      if (!Modifier.isPublic(modifier) || Modifier.isAbstract(modifier)) {
        continue;
      }

      if (!Function.class.isAssignableFrom(innerClass)) {
        continue;
      }

      boolean isStatic = Modifier.isStatic(modifier);

      try {
        // A non-static nested class needs an enclosing instance, so the provider is created lazily
        // for the first such class and shared by the rest. A provider that implements
        // FunctionExecutionContextInsider is given the context.
        if (!isStatic && provider == null) {
          // only allocate one instance
          provider = providerClass.newInstance();
          if (FunctionExecutionContextInsider.class.isAssignableFrom(providerClass)) {
            ((FunctionExecutionContextInsider) provider).initialize(ctx);
          }
        }

        if (BuiltInJavaAggregationFunction.class.isAssignableFrom(innerClass)) {
          // An aggregation class may yield several overloads. They are registered together under
          // the first one's name, and for a static class the provider passed in may still be null.
          List<BuiltInJavaAggregationFunction> aggs = BuiltInJavaAggregationFunction.loadFunctions(provider, innerClass);
          assert !aggs.isEmpty();
          target.registerFunction(PROJECT, aggs.get(0).getName(), aggs);
        } else {
          Function fun;
          if (!isStatic) {
            // A non-static nested constructor takes the enclosing provider as its first parameter.
            fun = (Function) innerClass.getDeclaredConstructor(providerClass).newInstance(provider);
          } else {
            fun = (Function) innerClass.newInstance();
          }
          fun.initialize(ctx);
          target.registerFunction(PROJECT, fun.getName(), Collections.singletonList(fun));
        }
      } catch (ReflectiveOperationException roe) {
        // Any reflection failure aborts loading with an unchecked exception; registrations already
        // made stay in place.
        throw new RuntimeException(roe);
      }
    }

  }

  @Override
  public Map<String, List<? extends Function>> getFunctions(FunctionCategory category) {
    return cache.getFunctions(category);
  }

}
