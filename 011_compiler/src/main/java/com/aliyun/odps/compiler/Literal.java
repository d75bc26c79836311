package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;

/**
 * A constant written in a script. Each kind knows its type and value and prints itself back as
 * the literal text.
 */
public abstract class Literal extends Factor {

  Literal(ParseTreeInfo pt) {
    super(pt);
  }

  public abstract Type type();

  public abstract Object value();

  @Override
  public abstract Literal clone();

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires the same class, so literals of different kinds are never equal, even when their
    // values match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Object value = value();
    Object other = ((Literal) o).value();
    return value == null ? other == null : value.equals(other);
  }

  @Override
  public int hashCode() {
    // Agrees with equals, which compares values only; a null value hashes to 0.
    return value() == null ? 0 : value().hashCode();
  }
}
