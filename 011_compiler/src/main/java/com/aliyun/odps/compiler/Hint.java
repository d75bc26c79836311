/*
 * A syntax node for one hint: its name, held as child slot 0, and its argument nodes, slot 1. It
 * also implements the hint interface of the hint package, so the same object serves both uses.
 */
package com.aliyun.odps.compiler;

/**
 * A query hint written as name(arg, ...) inside a hint comment.
 */
public class Hint<T extends SyntaxTreeNode> extends SyntaxTreeNode
    implements com.aliyun.odps.compiler.hint.Hint {
  protected static final int CHILD_COUNT = 2;

  private Identifier hintName;
  private SyntaxTreeNodeList<T> hintArgs;

  public Hint(ParseTreeInfo pt, Identifier hintName, SyntaxTreeNodeList<T> hintArgs) {
    super(pt);
    setHintName(hintName);
    setHintArgs(hintArgs);
  }

  /**
   * Wraps the array in a SyntaxTreeNodeList and goes through the main constructor, so both forms
   * set the slots the same way.
   */
  public Hint(ParseTreeInfo pt, Identifier hintName, T[] hintArgs) {
    this(pt, hintName, new SyntaxTreeNodeList<T>(hintArgs));
  }

  public Identifier getHintName() {
    return hintName;
  }

  public void setHintName(Identifier hintName) {
    setChild(0, hintName);
  }

  public SyntaxTreeNodeList<T> getHintArgs() {
    return hintArgs;
  }

  public void setHintArgs(SyntaxTreeNodeList<T> hintArgs) {
    setChild(1, hintArgs);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Slot 0 is the name and slot 1 the argument list; other ids go to SyntaxTreeNode.
    switch (id) {
      case 0:
        hintName = replaceChild(id, hintName, child);
        break;
      case 1:
        hintArgs = replaceChild(id, hintArgs, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    // the name as written: the hints' names (MAPJOIN, SKEWJOIN) are keywords, which take no quotes
    StringBuilder buf = new StringBuilder(hintName.name()).append('(');
    // The arguments are printed comma-separated inside the parentheses. For example, name MAPJOIN
    // with arguments a and b prints as MAPJOIN(a, b).
    appendList(buf, hintArgs, ", ");
    return buf.append(')').toString();
  }
}
