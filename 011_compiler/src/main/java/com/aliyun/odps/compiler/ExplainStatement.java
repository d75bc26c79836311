/*
 * EXPLAIN wrapper around another statement, held as child 0, with an option of NONE, EXTENDED or
 * FORMATTED fixed at construction.
 */
package com.aliyun.odps.compiler;

public class ExplainStatement extends Statement {
  public enum ExplainOption {
    NONE, EXTENDED, FORMATTED
  }


  protected static final int CHILD_COUNT = 1;

  /**
   * Typed as Statement, so any statement can be wrapped, including another ExplainStatement.
   */
  private Statement execStatement;
  private ExplainStatement.ExplainOption explainOption;

  public ExplainStatement(ParseTreeInfo pt, Statement execStatement, ExplainStatement.ExplainOption explainOption) {
    super(pt);
    setExecStatement(execStatement);
    this.explainOption = explainOption;
  }

  public Statement getExecStatement() {
    return execStatement;
  }

  public void setExecStatement(Statement execStatement) {
    setChild(0, execStatement);
  }

  public ExplainStatement.ExplainOption getExplainOption() {
    return explainOption;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        execStatement = replaceChild(id, execStatement, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // NONE prints no option, giving EXPLAIN followed by the statement; any other option prints its
    // enum name and a space after EXPLAIN, as in EXPLAIN EXTENDED followed by the statement.
    return "EXPLAIN " + (explainOption == ExplainOption.NONE ? "" : explainOption + " ")
        + execStatement;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
