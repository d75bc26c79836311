/*
 * Turns a Java scalar UDF class into one compiler function per public evaluate overload, or into a
 * single resolve-method function when the class defines resolve(ObjectInspector[]). loadFunctions
 * checks the class and builds that list. Each resulting object wraps one evaluate method, reports
 * its signature and forwards invoke and initialize to it. Resolution wraps the inherited result so
 * that callers receive this function's lazily created UDF instance as the call target.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.JavaMethodUdfFunction;
import com.aliyun.odps.compiler.function.FunctionArgumentsInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.FunctionHint;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionSignature;
import com.aliyun.odps.compiler.function.InstanceMethodResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.JavaMethodFunction;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.ScalarFunction;
import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.function.udf.odps.ResolveAnnotationFunctionSignature;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.serde.objectinspector.ObjectInspector;
import com.aliyun.odps.udf.UDF;
import com.aliyun.odps.udf.annotation.Resolve;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OdpsJavaUdf extends OdpsJavaUdfFunction
    implements ScalarFunction {

  /**
   * The evaluate overload this object stands for; getSignature, invoke and initialize all go
   * through it.
   */
  JavaMethodFunction evalFun;
  /**
   * Records whether the loader found the class signed; this class only stores it and reports it
   * through isSigned.
   */
  boolean signed;
  /**
   * Created on the first getInstance call and then reused by every resolved signature of this
   * function.
   */
  UDF instance;

  private OdpsJavaUdf(
      Function metaFunction,
      Class<? extends UDF> udfClass,
      JavaMethodFunction evalFun,
      boolean signed) {
    super(metaFunction, udfClass);
    this.evalFun = evalFun;
    this.signed = signed;
  }

  static List<OdpsJavaUdfFunction> loadFunctions(
      Function metaFunction,
      Class<? extends UDF> udfClass,
      boolean isSigned) {

    // first check class modifiers
    if (Modifier.isAbstract(udfClass.getModifiers())) {
      throw new UdfResolveException("udf.class.abstract",
                                    new Object[] { udfClass.getName() });
    }
    // check resolve annotation
    Resolve resolve = getDeclaredAnnotation(udfClass, Resolve.class);
    ResolveAnnotationFunctionSignature resolvedSig = null;
    // An annotation with zero or several strings leaves resolvedSig null, and so does a parse
    // failure. In both cases the evaluate methods are wrapped without annotation info.
    if (resolve != null && resolve.value().length == 1) {
      try {
        resolvedSig = ResolveAnnotationFunctionSignature.parse(
            metaFunction.getName(), resolve.value()[0], false);
      }
      catch (Exception e) {
        // ignore
      }
    }

    // ok, generate JavaMethodUdfFunction
    ArrayList<OdpsJavaUdfFunction> funs = new ArrayList<>();
    // getMethods lists public methods, inherited ones included, so an inherited evaluate also
    // yields a function.
    for (Method method : udfClass.getMethods()) {
      if (method.getName().equals("evaluate")) {
        if (Modifier.isStatic(method.getModifiers())
            || method.isBridge()) {
          continue; // skip static, bridge methods
        }
        JavaMethodFunction evalFun = new JavaMethodUdfFunction(udfClass, method, resolvedSig);
        OdpsJavaUdfFunction fun = new OdpsJavaUdf(metaFunction, udfClass, evalFun, isSigned);
        funs.add(fun);
      }
      // A public resolve taking a single ObjectInspector[] takes over. The evaluate functions
      // collected so far are dropped and the loop stops, so the result holds only the
      // resolve-method function.
      if (method.getName().equals("resolve") && method.getParameterTypes().length == 1
          && method.getParameterTypes()[0].isArray()
          && method.getParameterTypes()[0].getComponentType() == ObjectInspector.class) {
        funs.clear();
        funs.add(new OdpsJavaResolveMethodUdf(metaFunction, udfClass));
        break;
      }
    }

    // The list is empty here when the class has neither a usable evaluate method nor such a
    // resolve method.
    if (funs.isEmpty()) {
      throw new UdfResolveException("function.udf.no.eval.method",
                                    new Object[] { udfClass.getName(), metaFunction.getName() });
    }

    try {
      // getConstructor finds only a public no-argument constructor, which getInstance needs in
      // order to build the object.
      udfClass.getConstructor();
    }
    catch (NoSuchMethodException nsme) {
      throw new UdfResolveException("function.udf.no.default.ctor",
                                    new Object[] { udfClass.getName(), metaFunction.getName() });
    }

    return funs;
  }

  @Override
  public FunctionSignature getSignature() {
    return evalFun.getSignature();
  }

  public Object getInstance() {
    // If construction throws either reflective exception, the stack trace is printed, instance
    // stays null and null is returned; the next call tries again.
    if (instance == null) {
      try {
        instance = (UDF) udfClass.newInstance();
      }
      catch (InstantiationException e) {
        e.printStackTrace();
      }
      catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
    return instance;
  }

  @Override
  public ResolvedFunctionSignature resolve(FunctionArgumentsInfo argumentsInfo, Collection<FunctionResolveException> matchErrors) {
    ResolvedFunctionSignature resolvedSig = super.resolve(argumentsInfo, matchErrors);

    // Every method except getInstance and setInstance delegates to the inherited result, and
    // setReturnType writes through to it.
    return new InstanceMethodResolvedFunctionSignature() {
      public Object getInstance() {
        // All resolved signatures share this function's single lazily built instance.
        return OdpsJavaUdf.this.getInstance();
      }

      @Override
      public void setInstance(Object instance) {
        assert false;
      }

      @Override
      public com.aliyun.odps.compiler.function.Function getTarget() {
        return resolvedSig.getTarget();
      }

      @Override
      public List<Type> getExpectedArgumentTypes() {
        return resolvedSig.getExpectedArgumentTypes();
      }

      @Override
      public Type getReturnType() {
        return resolvedSig.getReturnType();
      }

      @Override
      public void setReturnType(Type returnType) {
        resolvedSig.setReturnType(returnType);
      }

      @Override
      public String toString() {
        return resolvedSig.toString();
      }
    };
  }

  @Override
  public Object invoke(ResolvedFunctionSignature resolvedSig, Object[] args) {
    return evalFun.invoke(resolvedSig, args);
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.SCALAR;
  }

  @Override
  public boolean isDeterministic() {
    // A hint taken from @UdfProperty decides when present: the answer is true only if its value
    // equals "true", ignoring case. Without the hint the inherited answer is used.
    FunctionHint hint = this.getHints() == null ? null:
        this.getHints().get("odps.udf.hint.IsDeterministic");
    if (hint != null) {
      return hint.getValue().equalsIgnoreCase("true");
    }
    return super.isDeterministic();
  }

  @Override
  public void initialize(FunctionExecutionContext context) {
    // The wrapped evaluate method is initialized with the context before the inherited
    // initialization runs.
    evalFun.initialize(context);
    super.initialize(context);
  }

  protected boolean allowAnyType() {
    return false;
  }

  public JavaMethodFunction getEvalFun() {
    return this.evalFun;
  }

  public boolean isSigned() {
    return signed;
  }
}
