package com.aliyun.odps.compiler.type;

/**
 * A user-defined type standing for a built-in type, e.g. a Java class holding a SQL value.
 */
public interface WrapperType extends Type {

  /**
   * The built-in type whose values this type holds.
   */
  Type toNativeType();
}
