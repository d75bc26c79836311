package com.aliyun.odps.compiler;

/**
 * TreeScannerWithSymbols scans parse tree with symbol table
 */
class TreeScannerWithSymbols<R, P> extends TreeScanner<R, P> {
  // symbol table currently used
  SymbolTable symbols;

  /**
   * Switches to the node's own symbol table while scanning it and restores the outer one
   * afterwards, even if scanning throws.
   */
  @Override
  protected R scan(SyntaxTreeNode t, P p) {
    if (t == null) {
      return null;
    }
    SymbolTable cur = symbols(t);
    SymbolTable prev = null;
    // Nodes without a "symbols" tag keep the current table, and prev stays null so nothing is
    // restored.
    if (cur != null) {
      prev = symbols;
      symbols = cur;
    }
    try {
      return super.scan(t, p);
    } finally {
      // Restore the outer table whenever this node switched tables, even if the outer one was
      // null.
      if (cur != null) {
        symbols = prev;
      }
    }
  }

  /**
   * Tables are stored as a node tag under the key "symbols"; setSymbols writes the same key.
   */
  protected static SymbolTable symbols(SyntaxTreeNode t) {
    return (SymbolTable)t.getTag("symbols");
  }

  /**
   * Set symbol table for node t.
   *
   * @param t - node
   * @param syms - symbol table
   */
  protected static void setSymbols(SyntaxTreeNode t, SymbolTable syms) {
    t.setTag("symbols", syms);
  }
}
