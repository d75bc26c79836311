/*
 * Syntax-tree node for a function call with a window. It adds one child slot after the inherited
 * ones and includes the window's text in equality, hashing and printing.
 */
package com.aliyun.odps.compiler;

/**
 * A function call over a window: f(args) OVER (window spec).
 */
public class WindowFunctionCall extends FunctionCall {
  /**
   * The window sits at index FunctionCall.CHILD_COUNT, the first slot after the inherited ones.
   */
  protected static final int CHILD_COUNT = FunctionCall.CHILD_COUNT + 1;

  private WindowSpec windowSpec;

  public WindowFunctionCall(ParseTreeInfo pt, QualifiedName name, boolean distinct, boolean star,
      SyntaxTreeNodeList<Expression> arguments, WindowSpec windowSpec) {
    // The superclass takes the arguments before the distinct and star flags.
    super(pt, name, arguments, distinct, star);
    setWindowSpec(windowSpec);
  }

  public WindowSpec getWindowSpec() {
    return windowSpec;
  }

  public void setWindowSpec(WindowSpec windowSpec) {
    setChild(FunctionCall.CHILD_COUNT, windowSpec);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    if (id == FunctionCall.CHILD_COUNT) {
      windowSpec = replaceChild(id, windowSpec, child);
    } else {
      super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  /** The same call over another window (other partitions, order or frame) is another call. */
  @Override
  public boolean equals(Object o) {
    // Windows are compared by their printed text, so two null windows are equal.
    return super.equals(o)
        && String.valueOf(windowSpec).equals(String.valueOf(((WindowFunctionCall) o).windowSpec));
  }

  @Override
  public int hashCode() {
    // Hashes the same text that equals compares, so equal calls get equal hashes.
    return 31 * super.hashCode() + String.valueOf(windowSpec).hashCode();
  }

  @Override
  public StringBuilder toString(StringBuilder buf) {
    return super.toString(buf).append(" OVER (").append(windowSpec).append(')');
  }
}
