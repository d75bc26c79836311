package com.aliyun.odps.compiler.type;

/**
 * A type visitor that also visits Java user-defined types.
 */
public interface UdtTypeVisitor<R, P> extends TypeVisitor<R, P> {

  /**
   * Visits a Java class used as a user-defined type.
   */
  R visit(JavaClassType t, P p);
}
