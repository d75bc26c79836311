package com.aliyun.odps.compiler.function.builtin.odps;

/**
 * Logical operators in three-valued logic: null stands for unknown, so FALSE AND NULL is false,
 * TRUE OR NULL is true, and NOT NULL is null.
 */
public class BuiltInLogicalOperators {
  public static Boolean AND(Boolean a, Boolean b) {
    // A false operand decides the result even when the other is unknown, so it is checked before
    // nulls.
    if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) {
      return false;
    }
    return a == null || b == null ? null : true;
  }

  public static Boolean OR(Boolean a, Boolean b) {
    // Likewise a true operand decides OR before nulls are looked at.
    if (Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b)) {
      return true;
    }
    return a == null || b == null ? null : false;
  }

  public static Boolean NOT(Boolean a) {
    return a == null ? null : !a;
  }
}
