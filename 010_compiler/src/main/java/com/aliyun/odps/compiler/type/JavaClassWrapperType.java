/*
 * Pairs a Java class type with a separate native type. Every JavaClassType and Type query is
 * forwarded to the wrapped class type, and toNativeType returns the stored native type. The one
 * override is isStatic, which is always false, so a wrapper never acts as a static context even
 * when it wraps one. Equality and hashing use both the native type and the wrapped type, so two
 * wrappers over the same class with different native types are unequal.
 */
package com.aliyun.odps.compiler.type;

import com.aliyun.odps.compiler.function.FunctionExecutionContext;
import com.aliyun.odps.compiler.function.JavaUdtMethod;
import com.aliyun.odps.compiler.function.UdtExecutable;

import java.util.List;
import java.util.Map;

public class JavaClassWrapperType implements JavaClassType, WrapperType {
  /**
   * Returned only by toNativeType; it may be null, and equals and hashCode treat null explicitly.
   */
  private Type nativeType;
  /**
   * Receives every call except isStatic and toNativeType.
   */
  private JavaClassType classType;

  /**
   * Package-private, so wrappers can be created only within this package; both arguments are
   * stored as given.
   */
  JavaClassWrapperType(JavaClassType classType, Type nativeType) {
    this.classType = classType;
    this.nativeType = nativeType;
  }

  @Override
  public Class<?> getJavaClassObject() {
    return classType.getJavaClassObject();
  }

  @Override
  public List<? extends UdtExecutable> getMethods(FunctionExecutionContext context, String name,
                                                  List<Type> typeArg) {
    // Loading and context initialization happen in the wrapped type, so every wrapper around the
    // same type shares its cached methods.
    return classType.getMethods(context, name, typeArg);
  }

  @Override
  public List<? extends UdtExecutable> getConstructors(FunctionExecutionContext context) {
    return classType.getConstructors(context);
  }

  @Override
  public String getLanguage() {
    return classType.getLanguage();
  }

  @Override
  public UdtStructType getArrayType() {
    return classType.getArrayType();
  }

  @Override
  public JavaClassType getInstanceType() {
    return classType.getInstanceType();
  }

  @Override
  public TypeEraser getTypeEraser() {
    return classType.getTypeEraser();
  }

  @Override
  public StructType getAllFields() {
    return classType.getAllFields();
  }

  @Override
  public LanguageExtension<java.lang.reflect.Type, Class> getLanguageExtension() {
    return classType.getLanguageExtension();
  }

  @Override
  public boolean isRawType() {
    return classType.isRawType();
  }

  /**
   * Always false, even when the wrapped type reports a static context.
   */
  @Override
  public boolean isStatic() {
    return false;
  }

  @Override
  public Map<String, List<JavaUdtMethod>> getAllMethods(FunctionExecutionContext ctx) {
    return classType.getAllMethods(ctx);
  }

  @Override
  public boolean isArrayType() {
    return classType.isArrayType();
  }

  @Override
  public List<String> getFieldNames() {
    return classType.getFieldNames();
  }

  @Override
  public String getFieldName(int index) {
    return classType.getFieldName(index);
  }

  @Override
  public List<Type> getFieldTypes() {
    return classType.getFieldTypes();
  }

  @Override
  public Type getFieldType(int index) {
    return classType.getFieldType(index);
  }

  @Override
  public int getFieldCount() {
    return classType.getFieldCount();
  }

  @Override
  public boolean isComparable() {
    return classType.isComparable();
  }

  @Override
  public boolean isEqualityComparable() {
    return classType.isEqualityComparable();
  }

  @Override
  public boolean isBuiltIn() {
    return classType.isBuiltIn();
  }

  @Override
  public boolean isPrimitive() {
    return classType.isPrimitive();
  }

  @Override
  public boolean isNumeric() {
    return classType.isNumeric();
  }

  @Override
  public String getName() {
    return classType.getName();
  }

  @Override
  public boolean isTypeParameter() {
    return classType.isTypeParameter();
  }

  @Override
  public boolean isGenericType() {
    return classType.isGenericType();
  }

  @Override
  public boolean isGenericTypeDefinition() {
    return classType.isGenericTypeDefinition();
  }

  @Override
  public boolean isUdtType() {
    return classType.isUdtType();
  }

  @Override
  public Type getGenericTypeDefinition() {
    return classType.getGenericTypeDefinition();
  }

  @Override
  public List<TypeParameter> getTypeParameters() {
    return classType.getTypeParameters();
  }

  @Override
  public List<Type> getTypeArguments() {
    return classType.getTypeArguments();
  }

  @Override
  public Type instantiate(List<Type> typeArguments) {
    return classType.instantiate(typeArguments);
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    // Visitors see the wrapped type, not the wrapper, so a visitor such as Type2Java gets the
    // class of the wrapped type and never sees the native type.
    return classType.accept(v, p);
  }

  @Override
  public Type toNativeType() {
    return nativeType;
  }

  @Override
  public String toString() {
    // Prints exactly as the wrapped type, so the native type does not appear in the text.
    return classType.toString();
  }

  /**
   * Unlike toString and accept, equality is not delegated: a wrapper is never equal to the bare
   * type it wraps, because their runtime classes differ.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    JavaClassWrapperType that = (JavaClassWrapperType) o;

    if (nativeType != null ? !nativeType.equals(that.nativeType) : that.nativeType != null)
      return false;
    return classType != null ? classType.equals(that.classType) : that.classType == null;
  }

  @Override
  public int hashCode() {
    // Combines the native type and then the class type with the usual 31 multiplier, counting null
    // as 0, which keeps hashCode consistent with equals.
    int result = nativeType != null ? nativeType.hashCode() : 0;
    result = 31 * result + (classType != null ? classType.hashCode() : 0);
    return result;
  }
}
