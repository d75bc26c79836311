package com.aliyun.odps.compiler;


/**
 * Base of the nodes over one table operand, held in child slot 0; subclasses start at
 * CHILD_COUNT.
 */
public abstract class UnaryTableExpression extends TableExpression {
  protected static final int CHILD_COUNT = 1;

  private TableExpression operand;

  protected UnaryTableExpression(ParseTreeInfo pt, TableExpression operand) {
    super(pt);
    setOperand(operand);
  }

  public TableExpression getOperand() {
    return operand;
  }

  public void setOperand(TableExpression operand) {
    setChild(0, operand);
  }


  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Slot 0 belongs to this class; any other id is passed to the parent class.
    if (id == 0) {
      operand = replaceChild(id, operand, child);
    } else {
      super.setChild(id, child);
    }
  }
}
