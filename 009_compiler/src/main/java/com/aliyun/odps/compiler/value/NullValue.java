package com.aliyun.odps.compiler.value;

/**
 * The value of a constant SQL NULL, told apart from "no value known" (Java null). Passes that
 * compare with it implement this interface to name it NUL.
 */
public interface NullValue {

  /**
   * Compared by identity, so no actual constant value can ever equal it.
   */
  Object NUL = new Object() {
    @Override
    public String toString() {
      return "NULL";
    }
  };
}
