package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.JavaUdtMethod;

import java.util.List;
import java.util.Map;

/**
 * A Java class used as a SQL type: its public fields are the struct's fields, its public methods
 * and constructors can be called. A static context stands for the class itself (static members).
 */
public interface JavaClassType extends UdtStructType {

  Class<?> getJavaClassObject();

  /**
   * The type of arrays of this class.
   */
  UdtStructType getArrayType();

  boolean isArrayType();

  /**
   * The type of the class's instances (itself unless this is a static context).
   */
  JavaClassType getInstanceType();

  /**
   * Replaces the class's type variables by its type arguments, or null when it has none.
   */
  TypeEraser getTypeEraser();

  /**
   * All declared fields, public or not.
   */
  StructType getAllFields();

  /**
   * Narrows the extension to Java reflection types and Java classes.
   */
  @Override
  LanguageExtension<java.lang.reflect.Type, Class> getLanguageExtension();

  boolean isRawType();

  /**
   * True for the static context, whose members are the class's static ones.
   */
  boolean isStatic();

  Map<String, List<JavaUdtMethod>> getAllMethods(FunctionExecutionContext ctx);
}
