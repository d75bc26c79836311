package com.aliyun.odps.compiler;

/**
 * Where code generation stands inside an IF statement: its condition, or one of its branches.
 * Scopes of nested IF statements link to the scope they are nested in.
 */
class IfStatementScope {

  enum Stage {
    CONDITION, TRUEBRANCH, FALSEBRANCH
  }

  final IfStatementScope outerScope;
  /**
   * stage and ast are not set by the constructor; outerScope is null for an outermost IF.
   */
  Stage stage;
  IfStatement ast;

  IfStatementScope(IfStatementScope outerScope) {
    this.outerScope = outerScope;
  }
}
