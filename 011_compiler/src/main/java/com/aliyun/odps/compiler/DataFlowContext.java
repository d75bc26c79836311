/*
 * Holds the defined and used symbol sets for data-flow analysis, plus the variables found
 * uninitialized or never used.
 */
package com.aliyun.odps.compiler;

import java.util.HashSet;

class DataFlowContext {
  HashSet<SymbolKey> defs = new HashSet<SymbolKey>();
  HashSet<SymbolKey> uses = new HashSet<SymbolKey>();
  HashSet<Variable> uninitializedVariables = new HashSet<Variable>();
  HashSet<Variable> neverUsedVariables = new HashSet<Variable>();

  void define(Symbol symbol) {
    defs.add(new SymbolKey(symbol));
  }

  void use(Symbol symbol) {
    uses.add(new SymbolKey(symbol));
  }

  boolean isDefined(Symbol symbol) {
    SymbolKey duEntry = new SymbolKey(symbol);
    return defs.contains(duEntry);
  }

  boolean isUsed(Symbol symbol) {
    SymbolKey duEntry = new SymbolKey(symbol);
    return uses.contains(duEntry);
  }

  /**
   * Copies defs so that branch-local definitions stay separate, but shares the uses set so that a
   * read anywhere counts for the parent.
   */
  DataFlowContext branch() { // produces new sub branch
    DataFlowContext b = new DataFlowContext();
    b.defs = new HashSet<SymbolKey>(defs);
    b.uses = uses;
    return b;
  }

  /**
   * Keeps only the symbols defined on both paths.
   */
  void merge(DataFlowContext rhs) {
    defs.retainAll(rhs.defs);
    assert uses == rhs.uses;
  }
}
