package com.aliyun.odps.compiler;

/**
 * Gives a cloned tree scopes of its own: each symbol table found on its nodes is replaced by a
 * copy whose enclosing scope is the (fixed) table of the nearest enclosing scope, the outermost
 * one being the given table. The tables of the tree it was cloned from stay unchanged.
 */
class SymbolTableFixUp extends TreeScanner<Void, SymbolTable> {

  static void fix(SyntaxTreeNode tree, SymbolTable outer) {
    new SymbolTableFixUp().scan(tree, outer);
  }

  @Override
  protected Void scan(SyntaxTreeNode t, SymbolTable outer) {
    if (t == null) {
      return null;
    }
    SymbolTable symbols = TreeExt.symbols(t);
    if (symbols != null) {
      symbols = symbols.clone();
      symbols.outerScope = outer;
      TreeExt.setSymbols(t, symbols);
      // Children are scanned under the new copy, so nested scopes chain to it rather than to the
      // tables of the tree cloned from.
      outer = symbols;
    }
    return super.scan(t, outer);
  }
}
