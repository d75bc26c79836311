/*
 * Turns each concrete evaluator class nested in an aggregation class into one function overload.
 * loadFunctions creates one aggregation instance per evaluator, and initialize must run before
 * getSignature or resolve give a result. initialize walks the evaluator's superclasses to bind
 * JavaAggregationEvaluator's type variables, finds iterate and reads the traits annotation. It
 * then builds an EvaluatorSignature whose parameters drop iterate's buffer and whose return is the
 * first type variable. resolve matches the call's arguments through FunctionUtil, substitutes the
 * bindings into the return and partial types, and fills unknown decimal precision with the
 * context's default.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.JavaLanguageExtension;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.TypeParameter;
import com.aliyun.odps.compiler.util.TypeUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A built-in aggregation, written as a class (named as the function) whose public member
 * classes extending JavaAggregationEvaluator are its overloads: the parameters of an evaluator's
 * iterate method after the buffer are the function's parameters, its result type R is the
 * return type and its partial type P (a class of public fields) the partial result's struct.
 */
public abstract class BuiltInJavaAggregationFunction implements AggregationFunction {

  /**
   * Set by initialize; resolve reads the type conversion from it.
   */
  protected FunctionExecutionContext context;

  /**
   * Package-private so that loadFunctions can set it right after creating the instance; initialize
   * needs it to be non-null.
   */
  Class<?> evaluatorClass;
  /**
   * Filled by collectActuals; both the signature's parameter types and the partial type resolve
   * type variables through this map.
   */
  private final Map<TypeVariable<?>, java.lang.reflect.Type> actuals = new HashMap<>();
  private JavaExecutableFunctionSignature sig;
  private Type partialType;
  /**
   * Stays true unless a traits annotation is found.
   */
  private boolean deterministic = true;

  /**
   * One instance of the aggregation class per evaluator class it holds. An inner aggregation
   * class is created on the provider instance.
   */
  public static List<BuiltInJavaAggregationFunction> loadFunctions(Object provider,
                                                                   Class<?> aggregationClass)
      throws ReflectiveOperationException {
    List<BuiltInJavaAggregationFunction> result = new ArrayList<>();
    // getClasses returns public member classes, including inherited ones. Each concrete
    // JavaAggregationEvaluator subtype yields one function object, so an aggregation class with
    // three evaluators yields three overloads of the same name.
    for (Class<?> c : aggregationClass.getClasses()) {
      if (!JavaAggregationEvaluator.class.isAssignableFrom(c)
          || Modifier.isAbstract(c.getModifiers())) {
        continue;
      }
      // A new aggregation instance per evaluator, so each one keeps its own evaluatorClass,
      // signature and bindings.
      BuiltInJavaAggregationFunction f = (BuiltInJavaAggregationFunction)
          JavaExecutableFunction.newInstance(aggregationClass, provider, null);
      f.evaluatorClass = c;
      result.add(f);
    }
    return result;
  }

  public Class<?> getEvaluatorClass() {
    return evaluatorClass;
  }

  @Override
  public void initialize(FunctionExecutionContext ctx) {
    this.context = ctx;
    collectActuals(evaluatorClass);
    Method iterate = findIterate(evaluatorClass);
    // Without iterate there are no parameters to build a signature from.
    if (iterate == null) {
      throw new UdfResolveException("function.udaf.no.iterate", evaluatorClass.getName());
    }
    AggregationFunctionTraits traits = evaluatorClass.getAnnotation(AggregationFunctionTraits.class);
    // The evaluator's own annotation wins; the aggregation class's annotation covers those of its
    // evaluators that have none.
    if (traits == null) {
      traits = getClass().getAnnotation(AggregationFunctionTraits.class);
    }
    // Null stays when no annotation is found, meaning the signature states no modifier
    // requirements of its own.
    Map<ModifierType, RequirementLevel> modifiers = null;
    if (traits != null) {
      modifiers = new EnumMap<>(ModifierType.class);
      modifiers.put(ModifierType.DISTINCT, traits.distinct());
      modifiers.put(ModifierType.STAR, traits.star());
      deterministic = traits.isDeterministic();
    }
    TypeConversion typeConversion = ctx.getTypeConversion();
    sig = new EvaluatorSignature(typeConversion, iterate, modifiers);
    // The third type variable of JavaAggregationEvaluator is the partial type. Resolving it
    // through actuals gives the concrete type the evaluator chose for its partial result.
    java.lang.reflect.Type partial = JavaAggregationEvaluator.class.getTypeParameters()[2];
    partialType = extension(typeConversion).resolveType(partial, actuals);
  }

  private static JavaLanguageExtension extension(TypeConversion typeConversion) {
    return (JavaLanguageExtension) typeConversion.getLanguageExtension(TypeConversion.Language.JAVA);
  }

  /**
   * Maps the type variables of the evaluator's superclasses to the types its subclasses give.
   */
  private void collectActuals(Class<?> c) {
    // Walks from the evaluator up to Object, and a superclass that is not parameterized adds
    // nothing. For example, Sum extends Base<Long> records Base's variable T as Long, and Base<T>
    // extends JavaAggregationEvaluator<T, ...> then records the evaluator's first variable as T.
    for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
      java.lang.reflect.Type sup = k.getGenericSuperclass();
      if (sup instanceof ParameterizedType) {
        ParameterizedType pt = (ParameterizedType) sup;
        // Pairs the raw class's declared variables with the actual arguments by position.
        TypeVariable<?>[] vars = ((Class<?>) pt.getRawType()).getTypeParameters();
        java.lang.reflect.Type[] args = pt.getActualTypeArguments();
        for (int i = 0; i < vars.length; i++) {
          actuals.put(vars[i], args[i]);
        }
      }
    }
  }

  /**
   * The most derived concrete iterate method.
   */
  private static Method findIterate(Class<?> c) {
    // The subclass is searched before its superclasses, so an override wins. Bridge and synthetic
    // copies, which generic overrides produce, are skipped so that the method with the real
    // parameter types is taken.
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Method m : k.getDeclaredMethods()) {
        if (m.getName().equals("iterate") && !m.isBridge() && !m.isSynthetic()
            && !Modifier.isAbstract(m.getModifiers())) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * An inner class so it can read actuals and the enclosing function's name.
   */
  private class EvaluatorSignature extends JavaExecutableFunctionSignature {

    EvaluatorSignature(TypeConversion typeConversion, Method iterate,
                       Map<ModifierType, RequirementLevel> modifiers) {
      super(typeConversion, iterate, modifiers);
    }

    @Override
    public String getName() {
      return BuiltInJavaAggregationFunction.this.getName();
    }

    /**
     * The buffer, the first parameter of iterate, is not a function parameter.
     */
    @Override
    List<FunctionParameterInfo> getMethodParameters(TypeConversion typeConversion,
                                                    Executable method) {
      // Drops element 0, the buffer, so an iterate with only a buffer gives a function with no
      // parameters. The copy detaches the result from the subList view.
      List<FunctionParameterInfo> params = super.getMethodParameters(typeConversion, method);
      return new ArrayList<>(params.subList(1, params.size()));
    }

    @Override
    protected FunctionParameterInfo createParameterInfoForArgument(
        TypeConversion typeConversion, int argIndex, java.lang.reflect.Type genericJavaType,
        Annotation[] annotations, boolean isVararg) {
      // The buffer gets a plain ANY placeholder instead of a resolved Java type;
      // getMethodParameters removes it anyway.
      if (argIndex == 0) {
        return new SimpleFunctionParameterInfo("buffer", PrimitiveTypes.ANY, null);
      }
      return super.createParameterInfoForArgument(typeConversion, argIndex, genericJavaType,
                                                  annotations, isVararg);
    }

    @Override
    protected Type getParamterType(TypeConversion typeConversion,
                                   java.lang.reflect.Type genericJavaType,
                                   Annotation[] annotations) {
      // Resolving through actuals lets a parameter declared with a superclass's type variable get
      // the concrete type a subclass gave it.
      return extension(typeConversion).resolveType(genericJavaType, actuals);
    }

    @Override
    protected FunctionParameterInfo getMethodReturnType(TypeConversion typeConversion,
                                                        Executable method) {
      // The return type comes from the first type variable of JavaAggregationEvaluator, not from
      // iterate's own return type.
      return createParameterInfo(typeConversion,
                                 JavaAggregationEvaluator.class.getTypeParameters()[0], null,
                                 "_ret_", false);
    }
  }

  @Override
  public String getName() {
    // The aggregation class's simple name, so every evaluator of one class shares a name and the
    // evaluators become overloads of each other.
    return getClass().getSimpleName();
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.AGGREGATOR;
  }

  @Override
  public boolean isBuiltIn() {
    return true;
  }

  @Override
  public boolean isDeterministic() {
    return deterministic;
  }

  @Override
  public JavaExecutableFunctionSignature getSignature() {
    return sig;
  }

  /**
   * Matches the arguments as a scalar function does; return and partial types get the type
   * parameters' bindings, and decimals of unknown precision the default decimal type.
   */
  @Override
  public ResolvedAggregationFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                                      Collection<FunctionResolveException> errors) {
    // context is null until initialize has run.
    TypeConversion typeConversion = context.getTypeConversion();
    Map<TypeParameter, Type> bindings = FunctionUtil.newBindings();
    // expected is null when the arguments do not match. The errors then say why, and the signature
    // below is still built with that null list.
    List<Type> expected = FunctionUtil.matchArguments(sig, argumentsInfo, typeConversion,
                                                      bindings, errors);
    DecimalType decimal = typeConversion.getDefaultDecimalType();
    // Type parameters bound during matching are replaced in the return type; unbound ones remain.
    Type returnType = FunctionUtil.substitute(sig.getReturnType().getType(), bindings);
    Type partial = FunctionUtil.substitute(partialType, bindings);
    // When fixDecimalType returns null, the unfixed type is used in the result instead.
    Type fixedReturn = TypeUtil.fixDecimalType(returnType, decimal);
    // The null check is needed because substitute passes a null partial type through unchanged.
    Type fixedPartial = partial == null ? null : TypeUtil.fixDecimalType(partial, decimal);
    return new SimpleResolvedAggregationFunctionSignature(
        this, expected, fixedReturn != null ? fixedReturn : returnType,
        fixedPartial != null ? fixedPartial : partial);
  }

  @Override
  public String toString() {
    // Before initialize, sig is null and only the name is shown.
    return sig != null ? sig.toString() : getName();
  }
}
