package com.aliyun.odps.compiler;

/**
 * What identifies a column of a plan: the operator whose output holds it and its place there.
 * Columns that operators pass through unchanged keep their key.
 */
public class ColumnKey {

  final DataOp from;
  final int index;

  ColumnKey(DataOp from, int index) {
    this.from = from;
    this.index = index;
  }

  @Override
  public boolean equals(Object o) {
    // Operators are compared by identity, so structurally equal operators stay distinct. A
    // ColumnInfo equals a bare ColumnKey with the same operator and index.
    return o instanceof ColumnKey && ((ColumnKey) o).from == from && ((ColumnKey) o).index == index;
  }

  @Override
  public int hashCode() {
    // identityHashCode matches the == used in equals.
    return System.identityHashCode(from) * 31 + index;
  }
}
