package com.aliyun.odps.compiler;

/**
 * Keys a map by a symbol itself: two keys are equal only for the very same symbol.
 */
class SymbolKey {

  final Symbol symbol;

  SymbolKey(Symbol symbol) {
    this.symbol = symbol;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SymbolKey && ((SymbolKey) o).symbol == symbol;
  }

  @Override
  public int hashCode() {
    // Identity hash to match the == in equals, so two symbols with the same name and type stay
    // distinct keys.
    return System.identityHashCode(symbol);
  }

  @Override
  public String toString() {
    return symbol.toString();
  }
}
