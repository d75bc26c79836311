/*
 * The single definition of MAP, with the two type parameters K and V in that order. Instantiating
 * it needs exactly two types, key first, and javaType names Map as the class of its runtime
 * values.
 */
package com.aliyun.odps.compiler.type;

import java.util.Map;

/**
 * MAP&lt;K,V&gt;; its values are Java maps.
 */
public final class BuiltInMapTypeDefinition extends BuiltInGenericTypeDefinition {

  private static final BuiltInMapTypeDefinition INSTANCE = new BuiltInMapTypeDefinition();

  private BuiltInMapTypeDefinition() {
    super(new SimpleTypeParameter("K"), new SimpleTypeParameter("V"));
  }

  public static BuiltInMapTypeDefinition getInstance() {
    return INSTANCE;
  }

  public static Class<?> javaType() {
    return Map.class;
  }

  @Override
  public String getName() {
    return "MAP";
  }

  @Override
  public <R, P> R accept(TypeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
