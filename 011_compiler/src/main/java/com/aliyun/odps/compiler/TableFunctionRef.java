package com.aliyun.odps.compiler;

public class TableFunctionRef extends TableRef {
  protected static final int CHILD_COUNT = 1;

  private FunctionDefinition function;

  public TableFunctionRef(ParseTreeInfo pt, FunctionDefinition function) {
    super(pt);
    setFunction(function);
  }

  public FunctionDefinition getFunction() {
    return function;
  }

  @Override
  public QualifiedName getName() {
    return function.getName();
  }

  public void setFunction(FunctionDefinition function) {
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
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
