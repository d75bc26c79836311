/*
 * The single definition of ARRAY, with one type parameter T. Instantiating it with one element
 * type gives the concrete array type, and javaType names List as the class of its runtime values.
 */
package com.aliyun.odps.compiler.type;

import java.util.List;

/**
 * ARRAY&lt;T&gt;; its values are Java lists.
 */
public final class BuiltInArrayTypeDefinition extends BuiltInGenericTypeDefinition {

  private static final BuiltInArrayTypeDefinition INSTANCE = new BuiltInArrayTypeDefinition();

  private BuiltInArrayTypeDefinition() {
    super(new SimpleTypeParameter("T"));
  }

  public static BuiltInArrayTypeDefinition getInstance() {
    return INSTANCE;
  }

  /**
   * Describes runtime values and is not tied to the element type.
   */
  public static Class<?> javaType() {
    return List.class;
  }

  @Override
  public String getName() {
    return "ARRAY";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
