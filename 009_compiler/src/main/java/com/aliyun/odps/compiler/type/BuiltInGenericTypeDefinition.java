/*
 * Shared base of the built-in generic definitions. It holds the fixed list of type parameters
 * given by the subclass, checks type arguments, and then builds an InstantiatedGenericType from
 * them. A definition is neither comparable nor primitive and reports no type arguments; only the
 * instantiated form carries them.
 */
package com.aliyun.odps.compiler.type;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the built-in generic type definitions ARRAY&lt;T&gt; and MAP&lt;K,V&gt;: instantiating
 * one with type arguments gives an {@link InstantiatedGenericType}.
 */
public abstract class BuiltInGenericTypeDefinition implements Type {

  private final List<TypeParameter> typeParameters;

  protected BuiltInGenericTypeDefinition(TypeParameter... typeParameters) {
    // Arrays.asList gives a fixed-size list that is backed by the varargs array.
    this.typeParameters = Arrays.asList(typeParameters);
  }

  @Override
  public boolean isComparable() {
    return false;
  }

  @Override
  public boolean isEqualityComparable() {
    return false;
  }

  @Override
  public boolean isBuiltIn() {
    return true;
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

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
    return true;
  }

  @Override
  public boolean isUdtType() {
    return false;
  }

  @Override
  public Type getGenericTypeDefinition() {
    return null;
  }

  @Override
  public List<TypeParameter> getTypeParameters() {
    return typeParameters;
  }

  @Override
  public List<Type> getTypeArguments() {
    return null;
  }

  @Override
  public InstantiatedGenericType instantiate(List<Type> typeArguments) {
    // The argument count must equal the parameter count, so MAP with one argument throws; a null
    // list also throws, and the message then reads "got null".
    if (typeArguments == null || typeArguments.size() != typeParameters.size()) {
      throw new IllegalArgumentException(getName() + " takes " + typeParameters.size()
                                         + " type argument(s), got " + typeArguments);
    }
    // Only null arguments are rejected here; the parameters' constraints are not tested.
    for (Type t : typeArguments) {
      if (t == null) {
        throw new IllegalArgumentException("missing type argument of " + getName());
      }
    }
    return new InstantiatedGenericType(this, typeArguments);
  }

  /**
   * Convenience form, e.g. instantiate(BOOLEAN, DOUBLE) on MAP gives MAP<BOOLEAN,DOUBLE>.
   */
  public InstantiatedGenericType instantiate(Type... typeArguments) {
    return instantiate(Arrays.asList(typeArguments));
  }

  @Override
  public String toString() {
    // Prints parameter names rather than arguments, e.g. MAP<K,V>.
    StringBuilder buf = new StringBuilder(getName()).append('<');
    for (int i = 0; i < typeParameters.size(); i++) {
      // The comma goes only between parameters, never before the first.
      buf.append(i == 0 ? "" : ",").append(typeParameters.get(i));
    }
    return buf.append('>').toString();
  }
}
