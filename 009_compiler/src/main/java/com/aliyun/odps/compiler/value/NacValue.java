package com.aliyun.odps.compiler.value;

/**
 * The value of an expression that is not a constant (NAC), told apart from a constant SQL NULL
 * and from "no value known" (Java null).
 */
public interface NacValue {

  /**
   * A unique sentinel compared by identity, so it never equals a real constant. toString only aids
   * debugging.
   */
  Object NAC = new Object() {
    @Override
    public String toString() {
      return "NAC";
    }
  };
}
