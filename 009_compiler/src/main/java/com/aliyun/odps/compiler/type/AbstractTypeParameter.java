/*
 * A named type variable, such as T of ARRAY, that carries the set of constraints an argument type
 * must meet to be bound to it. accepts runs each constraint's test in turn, and the Type queries
 * all answer as a placeholder: not comparable, not built in, not numeric and not generic, with
 * null for every generic accessor, so it cannot be instantiated itself.
 */
package com.aliyun.odps.compiler.type;

import java.util.List;
import java.util.Set;

/**
 * A named type parameter of a generic type or function, with the constraints an argument type
 * must meet.
 */
public abstract class AbstractTypeParameter implements TypeParameter {

  private final String name;
  private final Set<TypeParameterConstraint> constraints;

  protected AbstractTypeParameter(String name, Set<TypeParameterConstraint> constraints) {
    this.name = name;
    // The set is kept as passed, not copied, so later changes to the caller's set change what
    // accepts checks.
    this.constraints = constraints;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Set<TypeParameterConstraint> getConstraints() {
    return constraints;
  }

  /**
   * Tells whether the type meets every constraint of this parameter.
   */
  public boolean accepts(Type type) {
    // An empty set accepts every type; the set must not be null.
    for (TypeParameterConstraint c : constraints) {
      // Stops at the first failing constraint.
      if (!c.test(type)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isComparable() {
    return false;
  }

  @Override
  public boolean isBuiltIn() {
    return false;
  }

  @Override
  public boolean isNumeric() {
    return false;
  }

  @Override
  public boolean isTypeParameter() {
    return true;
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
    return null;
  }

  @Override
  public List<TypeParameter> getTypeParameters() {
    return null;
  }

  @Override
  public List<Type> getTypeArguments() {
    return null;
  }

  @Override
  public Type instantiate(List<Type> typeArguments) {
    return null;
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return name;
  }
}
