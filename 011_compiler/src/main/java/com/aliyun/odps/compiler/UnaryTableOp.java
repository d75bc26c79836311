package com.aliyun.odps.compiler;

import java.util.Collections;
import java.util.List;

/**
 * Base of the nodes over one table operand, held in child slot 0; subclasses start at
 * CHILD_COUNT.
 */
public abstract class UnaryTableOp extends DataOp {
  protected static final int CHILD_COUNT = 1;

  private DataOp operand;

  protected UnaryTableOp(ParseTreeInfo pt, DataOp operand) {
    super(pt);
    setOperand(operand);
  }

  public DataOp getOperand() {
    return operand;
  }

  public void setOperand(DataOp operand) {
    setChild(0, operand);
  }

  @Override
  public List<DataOp> operands() {
    // The list always holds exactly one entry, even when operand is null, and it cannot be
    // modified.
    return Collections.singletonList(operand);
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
