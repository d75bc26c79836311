/*
 * Syntax tree node for a BEGIN/END block of statements, held as its single child in slot 0 so that
 * replacement goes through the shared replaceChild path. It reports the CONTROL category,
 * dispatches visitors to the matching visit overload, prints each statement indented on its own
 * line, and bases equals and hashCode on the statement list alone.
 */
package com.aliyun.odps.compiler;

public class CompoundStatement extends Statement {

  private SyntaxTreeNodeList<Statement> stmts;

  CompoundStatement(ParseTreeInfo parseTreeInfo) {
    // The one-argument form starts with an empty statement list.
    this(parseTreeInfo, new SyntaxTreeNodeList<Statement>());
  }

  CompoundStatement(ParseTreeInfo parseTreeInfo, SyntaxTreeNodeList<Statement> stmts) {
    super(parseTreeInfo);
    assert stmts != null;
    setStatements(stmts);
  }

  public SyntaxTreeNodeList<Statement> getStatements() {
    return stmts;
  }

  public void setStatements(SyntaxTreeNodeList<Statement> stmts) {
    // The raw cast lets the typed list pass as a plain child; setChild then keeps the result of
    // replaceChild in stmts.
    setChild(0, (SyntaxTreeNodeList) stmts);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0: // stmts
        stmts = replaceChild(id, stmts, child);
        break;
      // Any other id is handled by the superclass.
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Category getCategory() {
    return Category.CONTROL;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  public StringBuilder toString(StringBuilder buf) {
    buf.append("BEGIN\n");
    for (SyntaxTreeNode stmt : stmts) {
      buf.append("  ").append(stmt.toString()).append('\n');
    }
    return buf.append("END\n");
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    CompoundStatement that = (CompoundStatement)o;

    // Only the statement lists are compared; nothing held by the superclass takes part.
    return stmts.equals(that.stmts);
  }

  @Override
  public int hashCode() {
    return stmts.hashCode();
  }
}
