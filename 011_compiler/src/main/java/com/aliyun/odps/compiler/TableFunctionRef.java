/*
 * References a table produced by a function call, held as the single child in slot 0. Both its
 * name and its printed text come from that call, so both need the function to be set.
 */
package com.aliyun.odps.compiler;

public class TableFunctionRef extends TableRef {
  protected static final int CHILD_COUNT = 1;

  private FunctionCall function;

  public TableFunctionRef(ParseTreeInfo pt, FunctionCall function) {
    super(pt);
    setFunction(function);
  }

  public FunctionCall getFunction() {
    return function;
  }

  @Override
  public QualifiedName getName() {
    // The name is read from the call each time, so replacing the function through setFunction
    // changes it.
    return function.getName();
  }

  public void setFunction(FunctionCall function) {
    setChild(0, function);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        function = replaceChild(id, function, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    return function.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
