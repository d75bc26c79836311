/*
 * A generic definition bound to concrete type arguments, e.g. ARRAY<DOUBLE>. It copies the
 * arguments into an unmodifiable list and takes its name, built-in flag and type parameters from
 * the definition. Equality goes by definition and arguments, so two separately built ARRAY<DOUBLE>
 * are equal and hash alike.
 */
package com.aliyun.odps.compiler.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A generic type definition with its type arguments, e.g. ARRAY&lt;BIGINT&gt;.
 */
public class InstantiatedGenericType implements Type {

  private final Type genericTypeDefinition;
  private final List<Type> typeArguments;

  public InstantiatedGenericType(Type genericTypeDefinition, List<Type> typeArguments) {
    // Nulls are caught only by this assert, and only when assertions are enabled.
    assert genericTypeDefinition != null && typeArguments != null;
    this.genericTypeDefinition = genericTypeDefinition;
    // Copying means later changes to the caller's list do not change this type.
    this.typeArguments = Collections.unmodifiableList(new ArrayList<>(typeArguments));
  }

  @Override
  public boolean isComparable() {
    return false;
  }

  /**
   * Arrays and maps compare for equality when their element types do.
   */
  @Override
  public boolean isEqualityComparable() {
    // One argument that is not equality comparable spoils the whole type, e.g. MAP<BOOLEAN,ERROR>
    // because of ERROR; with no arguments the result is true.
    for (Type t : typeArguments) {
      if (!t.isEqualityComparable()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isBuiltIn() {
    // A definition that is not built in makes its instantiations not built in as well.
    return genericTypeDefinition.isBuiltIn();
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
  public String getName() {
    return genericTypeDefinition.getName();
  }

  @Override
  public boolean isTypeParameter() {
    return false;
  }

  @Override
  public boolean isGenericType() {
    return true;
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
    return genericTypeDefinition;
  }

  @Override
  public List<TypeParameter> getTypeParameters() {
    return genericTypeDefinition.getTypeParameters();
  }

  @Override
  public List<Type> getTypeArguments() {
    return typeArguments;
  }

  @Override
  public Type instantiate(List<Type> typeArguments) {
    // Builds a new type from the definition and ignores this instance's own arguments, e.g.
    // ARRAY<BOOLEAN>.instantiate([DOUBLE]) gives ARRAY<DOUBLE>.
    return genericTypeDefinition.instantiate(typeArguments);
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    // Prints the arguments rather than parameter names, so the result is ARRAY<DOUBLE> and not
    // ARRAY<T>.
    StringBuilder buf = new StringBuilder(getName()).append('<');
    for (int i = 0; i < typeArguments.size(); i++) {
      buf.append(i == 0 ? "" : ",").append(typeArguments.get(i));
    }
    return buf.append('>').toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact class check means an instance of a subclass never equals a plain instance, even
    // with the same fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    InstantiatedGenericType that = (InstantiatedGenericType) o;
    return genericTypeDefinition.equals(that.genericTypeDefinition)
           && typeArguments.equals(that.typeArguments);
  }

  @Override
  public int hashCode() {
    // Uses the same two parts as equals, so equal types hash alike.
    return 31 * genericTypeDefinition.hashCode() + typeArguments.hashCode();
  }
}
