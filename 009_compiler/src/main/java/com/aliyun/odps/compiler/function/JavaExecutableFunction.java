package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.LanguageExtension;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.TypeParameter;
import com.aliyun.odps.compiler.util.TypeUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A SQL function given by a Java method (or constructor): its signature comes from the Java
 * parameter and return types, a call is matched against it, and it is evaluated by invoking the
 * method on boxed SQL values. An instance method is invoked on the instance the resolved
 * signature carries, else on one instance of its class created at initialization; a leading
 * compiler-Type parameter receives the resolved return type.
 */
public abstract class JavaExecutableFunction implements Function {

  protected final Class clazz;
  protected final Executable method;
  protected final boolean isBuiltIn;
  protected final boolean deterministic;
  protected Map<ModifierType, RequirementLevel> modifiers;

  protected FunctionExecutionContext ctx;
  protected TypeConversion typeConversion;
  protected LanguageExtension extension;
  protected JavaExecutableFunctionSignature sig;
  protected Object instance;
  protected java.util.function.Function<FunctionArgumentsInfo, Type> typeResolver;

  public JavaExecutableFunction(Class clazz, Executable method, boolean isBuiltIn,
                                boolean deterministic,
                                Map<ModifierType, RequirementLevel> modifiers) {
    this.clazz = clazz;
    this.method = method;
    this.isBuiltIn = isBuiltIn;
    this.deterministic = deterministic;
    this.modifiers = modifiers;
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    this.ctx = context;
    this.typeConversion = context.getTypeConversion();
    this.extension = typeConversion.getLanguageExtension(TypeConversion.Language.JAVA);
    // The instance is made before the type resolver, because an inner-class resolver gets it as
    // its enclosing instance.
    try {
      TypeResolver anno = method.getAnnotation(TypeResolver.class);
      // A non-static inner resolver class needs an enclosing object even when the method itself is
      // static.
      boolean resolverNeedsInstance = anno != null && anno.value().getEnclosingClass() != null
                                      && !Modifier.isStatic(anno.value().getModifiers());
      if (!Modifier.isStatic(method.getModifiers()) || resolverNeedsInstance) {
        try {
          instance = newInstance(clazz, null, context);
        } catch (NoSuchMethodException | InstantiationException e) {
          // no default instance (e.g. a user-defined type): the resolved signature brings one
          instance = null;
        }
      }
      if (anno != null) {
        // A class that is not a java.util.function.Function fails here. Wrong type arguments are
        // unchecked and fail only when applied.
        typeResolver = (java.util.function.Function<FunctionArgumentsInfo, Type>) newInstance(
            anno.value(), instance, context);
      }
    } catch (ReflectiveOperationException e) {
      // Any other reflective failure (no access, the constructor threw) makes the function
      // unusable.
      throw new IllegalStateException("cannot instantiate " + clazz.getName(), e);
    }
    sig = createSignature();
  }

  /**
   * Creates the class, passing the enclosing instance to an inner class, and hands the context
   * (when given) to it when it wants one.
   */
  static Object newInstance(Class<?> c, Object enclosing, FunctionExecutionContext context)
      throws ReflectiveOperationException {
    Object o;
    // A non-static inner class has a hidden first constructor parameter for its enclosing
    // instance, which here may be null.
    if (c.getEnclosingClass() != null && !Modifier.isStatic(c.getModifiers())) {
      Constructor<?> ctor = c.getDeclaredConstructor(c.getEnclosingClass());
      // Lets private and package-private constructors be used.
      ctor.setAccessible(true);
      o = ctor.newInstance(enclosing);
    } else {
      Constructor<?> ctor = c.getDeclaredConstructor();
      ctor.setAccessible(true);
      o = ctor.newInstance();
    }
    // With a null context the object is returned without being initialized.
    if (context != null && o instanceof FunctionExecutionContextInsider) {
      ((FunctionExecutionContextInsider) o).initialize(context);
    }
    return o;
  }

  @Override
  public String getName() {
    return method.getName();
  }

  @Override
  public boolean isBuiltIn() {
    return isBuiltIn;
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
   * Matches the call's arguments (see FunctionUtil.matchArguments); the return type is the
   * declared one with type parameters bound, or what the method's @TypeResolver computes from the
   * converted argument types. A decimal of unknown precision becomes the caller's expected
   * decimal or the default one.
   */
  @Override
  public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo,
                                           Collection<FunctionResolveException> errors) {
    JavaExecutableFunctionSignature signature = getSignature();
    Map<TypeParameter, Type> bindings = FunctionUtil.newBindings();
    List<Type> expected = FunctionUtil.matchArguments(signature, argumentsInfo, typeConversion,
                                                      bindings, errors);
    // The errors are already in the collection; the returned signature carries only the target.
    if (expected == null) {
      return new JavaExecutableResolvedFunctionSignature(this);
    }
    Type returnType;
    if (typeResolver != null) {
      // The resolver sees the converted argument types, and ANY arguments keep their own.
      returnType = typeResolver.apply(FunctionUtil.withTypes(argumentsInfo, expected));
    } else {
      returnType = FunctionUtil.substitute(signature.getReturnType().getType(), bindings);
    }
    // Applies only when the caller states a decimal return type; SimpleFunctionArgumentsInfo
    // states none.
    if (returnType == DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE
        && argumentsInfo.getExpectedReturnType() instanceof DecimalType) {
      returnType = argumentsInfo.getExpectedReturnType();
    }
    // A null from fixDecimalType keeps the type as computed.
    Type fixed = TypeUtil.fixDecimalType(returnType, typeConversion.getDefaultDecimalType());
    return new JavaExecutableResolvedFunctionSignature(this, fixed == null ? returnType : fixed,
                                                       expected);
  }

  /**
   * Calls the method with the argument values (boxed SQL values of the expected argument types):
   * the resolved return type goes first when the method takes one, and the arguments of a vararg
   * parameter are packed into its array. The method's own exceptions are rethrown as they are.
   */
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    Object target = instance;
    // An instance on the resolved signature wins over the default one, which is null for a class
    // that cannot be created without arguments.
    if (resolvedSig instanceof InstanceMethodResolvedFunctionSignature
        && ((InstanceMethodResolvedFunctionSignature) resolvedSig).getInstance() != null) {
      target = ((InstanceMethodResolvedFunctionSignature) resolvedSig).getInstance();
    }
    List<Object> actual = new ArrayList<>();
    // The return type goes in ahead of the arguments and is counted in fixed below.
    if (sig.isHasReturnTypeParam()) {
      actual.add(resolvedSig.getReturnType());
    }
    Class<?>[] paramTypes = method.getParameterTypes();
    if (sig.isVarargs()) {
      // For a method (Type, int, String...) called with [1, "a", "b"]: 3 parameters, 1 already
      // added, so fixed = 1 and the array holds "a", "b".
      int fixed = paramTypes.length - 1 - actual.size();
      for (int i = 0; i < fixed; i++) {
        actual.add(args[i]);
      }
      Class<?> component = paramTypes[paramTypes.length - 1].getComponentType();
      // The array is empty when the call passes no vararg arguments; Array.set unboxes into a
      // primitive component array.
      Object rest = Array.newInstance(component, args.length - fixed);
      for (int i = fixed; i < args.length; i++) {
        Array.set(rest, i - fixed, args[i]);
      }
      actual.add(rest);
    } else {
      actual.addAll(java.util.Arrays.asList(args));
    }
    try {
      return invokeExecutable(target, actual.toArray());
    } catch (InvocationTargetException e) {
      // The method's own RuntimeException or Error goes out unwrapped; a checked one is wrapped in
      // RuntimeException.
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      throw new RuntimeException(cause);
    } catch (IllegalAccessException e) {
      // An access failure comes from the setup, not from the call's values.
      throw new IllegalStateException(e);
    }
  }

  protected abstract Object invokeExecutable(Object instance, Object[] args)
      throws InvocationTargetException, IllegalAccessException;

  protected abstract JavaExecutableFunctionSignature createSignature();

  @Override
  public String toString() {
    // There is no signature before initialize, so the class and method name are shown.
    return sig != null ? sig.toString() : clazz.getSimpleName() + "." + method.getName();
  }
}
