/*
 * A type parameter that prints as ?, with a random UUID as its name so that every wildcard gets
 * its own name.
 */
package com.aliyun.odps.compiler.type;

import java.util.UUID;

public class SimpleWildcardType extends SimpleTypeParameter {
  SimpleWildcardType(TypeParameterConstraint constraint) {
    super(UUID.randomUUID().toString(), constraint);
  }

  @Override
  public String toString() {
    return "?";
  }
}
