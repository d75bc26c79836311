package com.aliyun.odps.compiler.type;

/**
 * Base of the built-in scalar types: not generic, not a UDT, comparable and shown by its name.
 */
public abstract class AbstractPrimitiveType implements Type {

  @Override
  public boolean isComparable() {
    return true;
  }

  @Override
  public boolean isEqualityComparable() {
    return true;
  }

  @Override
  public boolean isBuiltIn() {
    return true;
  }

  @Override
  public boolean isPrimitive() {
    return true;
  }

  /**
   * false by default; numeric types must override this.
   */
  @Override
  public boolean isNumeric() {
    return false;
  }

  @Override
  public boolean isTypeParameter() {
    return false;
  }

  @Override
  public boolean isGenericType() {
    return false;
  }

  @Override
  public boolean isGenericTypeDefinition() {
    return false;
  }

  @Override
  public boolean isUdtType() {
    return false;
  }

  @Override
  public Type getGenericTypeDefinition() {
    // The generic queries below return null, not empty lists, so callers test isGenericType first.
    return null;
  }

  @Override
  public java.util.List<TypeParameter> getTypeParameters() {
    return null;
  }

  @Override
  public java.util.List<Type> getTypeArguments() {
    return null;
  }

  @Override
  public Type instantiate(java.util.List<Type> typeArguments) {
    // A primitive cannot be instantiated; the result is always null.
    return null;
  }

  /**
   * A simple type takes no parameters (length, precision) in its name.
   */
  public boolean isSimple() {
    return true;
  }

  /**
   * Types of one category (all integers, all strings...) share this class.
   */
  public Class<?> getCategoryClass() {
    // Each concrete class is its own category unless a base such as AbstractStringType overrides
    // this.
    return getClass();
  }

  @Override
  public String toString() {
    return getName();
  }
}
