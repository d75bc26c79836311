/*
 * Wraps a reflected constructor of a Java UDT class as a scalar function that is called on the
 * class, not on an instance. invoke drops the context and passes the arguments to the inherited
 * two-argument invoke, and invokeExecutable builds the object with Constructor.newInstance,
 * ignoring its instance argument. The signature's return type is the class's instance type taken
 * from classType, because a constructor declares no return type of its own.
 */
package com.aliyun.odps.compiler.function;

import com.aliyun.odps.compiler.type.JavaClassType;
import com.aliyun.odps.compiler.type.TypeConversion;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Constructor of a Java UDT class, called as a function that returns a new instance of the class.
 */
public class JavaConstructor extends JavaExecutableFunction implements UdtExecutable {

  private final JavaClassType classType;

  public JavaConstructor(JavaClassType classType, Constructor<?> constructor) {
    super(classType.getJavaClassObject(), constructor, false, true, null);
    this.classType = classType;
  }

  @Override
  public FunctionCategory getCategory() {
    return FunctionCategory.SCALAR;
  }

  @Override
  public Object invoke(InstanceMethodResolvedFunctionSignature resolvedSig, Object context,
                       Object[] args) {
    return super.invoke(resolvedSig, args);
  }

  @Override
  protected Object invokeExecutable(Object instance, Object[] args)
      throws InvocationTargetException, IllegalAccessException {
    try {
      // An exception thrown by the constructor itself arrives as InvocationTargetException and is
      // passed on to the caller unchanged.
      return ((Constructor<?>) method).newInstance(args);
    } catch (InstantiationException e) {
      // InstantiationException, which reflection raises for example when the class is abstract, is
      // rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected JavaExecutableFunctionSignature createSignature() {
    return new JavaExecutableFunctionSignature(typeConversion, method, modifiers) {
      @Override
      protected FunctionParameterInfo getMethodReturnType(TypeConversion typeConversion,
                                                          Executable method) {
        // The "_ret_" parameter carries the UDT instance type instead of anything read from the
        // Executable.
        return new SimpleFunctionParameterInfo("_ret_", classType.getInstanceType());
      }
    };
  }

  @Override
  public boolean isStatic() {
    return true;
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
}
