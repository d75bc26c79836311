package com.aliyun.odps.compiler.function.builtin.odps;

import com.aliyun.odps.compiler.function.TableFunctionTraits;

import java.util.List;

/**
 * Base of the built-in table-valued functions of a dialect.
 */
public class BuiltInTableFunctions extends BuiltInFunctionProvider {

  /**
   * One output row per element of the array.
   */
  @TableFunctionTraits
  public static <T> T EXPLODE(List<T> list) {
    throw new UnsupportedOperationException();
  }

  /**
   * DUPLICATE(count): count rows, each holding count; the compiler writes it to give each row of
   * an INTERSECT ALL or EXCEPT ALL as many times as its count (SetOp2DataOp).
   */
  @TableFunctionTraits
  public static Long DUPLICATE(Long count) {
    throw new UnsupportedOperationException();
  }
}
