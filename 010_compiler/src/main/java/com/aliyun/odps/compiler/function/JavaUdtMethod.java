/*
 * Exposes a method of a user-defined type class as a non-builtin, deterministic scalar function.
 * The signature is created lazily on the first getSignature call, after typeConversion and
 * extension are taken from ctx. An inner signature class then erases type parameters and generic
 * types, first with the class's eraser and then with this method's own. It also replaces an ANY
 * return type with its boxing type. invoke installs the context object as the receiver when one is
 * given.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.AnyType;
import com.aliyun.odps.compiler.type.JavaClassType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.compiler.type.TypeEraser;
import com.aliyun.odps.compiler.type.TypeParameter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

public class JavaUdtMethod extends JavaMethodFunction implements UdtMethod {

  private JavaClassType classType;
  private TypeParameter[] typeParameters;
  /**
   * Non-null only when the method is built with both type parameters and type arguments; it binds
   * the method's own type variables to those arguments.
   */
  private TypeEraser eraser;

  public JavaUdtMethod(JavaClassType classType, Method method, TypeParameter[] typeParameters) {
    this(classType, method, typeParameters, null);
  }

  public JavaUdtMethod(JavaClassType classType, Method method,
                       TypeParameter[] typeParameters, List<Type> typeArgs) {
    // The UDT's class object becomes the declaring class; builtin is false and deterministic is
    // true.
    super(classType.getJavaClassObject(), method, false, true);
    this.classType = classType;
    this.typeParameters = typeParameters;

    if (typeParameters != null && typeParameters.length > 0
        && typeArgs != null && typeArgs.size() > 0) {
      eraser = new TypeEraser(typeConversion.getLanguageExtension(TypeConversion.Language.JAVA),
                              typeArgs,
                              method.getTypeParameters());
    }
  }

  public Method getJavaMethod() {
    return (Method)method;
  }

  public TypeParameter[] getTypeParameters() {
    return this.typeParameters;
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.SCALAR;
  }

  @Override
  public Object invoke(InstanceMethodResolvedFunctionSignature resolvedSig, Object context, Object[] args) {
    // With no context the resolved signature keeps whatever instance it already had, which is how
    // static methods and previously bound receivers are called.
    if (context == null) {
      return super.invoke(resolvedSig, args);
    }
    resolvedSig.setInstance(context);
    return super.invoke(resolvedSig, args);
  }

  @Override
  public JavaExecutableFunctionSignature getSignature() {
    // typeConversion must be set before createSignature, because the inner signature constructor
    // reads JavaUdtMethod.this.typeConversion and resolves every parameter through it.
    if (sig == null) {
      typeConversion = ctx.getTypeConversion();
      extension = typeConversion.getLanguageExtension(TypeConversion.Language.JAVA);
      sig = createSignature();
    }
    return sig;
  }

  @Override
  public boolean isStatic() {
    // Tests the STATIC bit of the method's reflective modifiers.
    return (method.getModifiers() & Modifier.STATIC) == Modifier.STATIC;
  }

  @Override
  public void getProperties(Map<String, String> props) {
  }

  @Override
  public String getLanguage() {
    return "JAVA";
  }

  @Override
  public String getClassName() {
    return classType.getName();
  }

  @Override
  protected JavaExecutableFunctionSignature createSignature() {
    return new JavaUdtMethodFunctionSignature();
  }

  /**
   * Non-static inner class so the overrides can reach the outer classType, eraser, typeConversion
   * and modifiers.
   */
  private class JavaUdtMethodFunctionSignature extends JavaMethodFunctionSignature {

    JavaUdtMethodFunctionSignature() {
      super(JavaUdtMethod.this.typeConversion, (Method) JavaUdtMethod.this.method,
          JavaUdtMethod.this.modifiers);
    }

    @Override
    protected com.aliyun.odps.compiler.type.Type getParamterType(TypeConversion typeConversion,
        java.lang.reflect.Type genericJavaType, Annotation[] annotations) {
      Type type = super.getParamterType(typeConversion, genericJavaType, annotations);
      // Only type parameters and generic types are erased; the class-level eraser runs first and
      // the method-level eraser then works on its result.
      if (type.isTypeParameter() || type.isGenericType()) {
        if (classType.getTypeEraser() != null) {
          type = classType.getTypeEraser().erase(type, genericJavaType);
        }
        if (eraser != null) {
          type = eraser.erase(type, genericJavaType);
        }
      }
      return type;
    }

    @Override
    protected FunctionParameterInfo getMethodReturnType(TypeConversion typeConversion,
        Executable method) {
      Method javaMethod = (Method)method;
      java.lang.reflect.Type genericReturnType = javaMethod.getGenericReturnType();
      FunctionParameterInfo ret =
          createParameterInfo(typeConversion, genericReturnType, null, "_ret_", false);
      // An ANY return is replaced by the extension's boxing type; this constructor overload
      // receives no explicit min and max counts.
      if (ret.getType() == AnyType.ANY) {
        return new SimpleFunctionParameterInfo(ret.getName(),
            classType.getLanguageExtension().getBoxingType(ret.getType()),
            ret.getValueConstraints());
      }
      return ret;
    }

  }
}
