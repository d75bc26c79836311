/*
 * Holds the left and right DataOp operands of a binary table operator in child slots 0 and 1,
 * changed only through setChild. operands exposes them to generic code as a two-element list in
 * left, right order.
 */
package com.aliyun.odps.compiler;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the nodes over two table operands, held in child slots 0 and 1; subclasses start at
 * CHILD_COUNT.
 */
public abstract class BinaryTableOp extends DataOp {
  protected static final int CHILD_COUNT = 2;

  DataOp lhs;
  DataOp rhs;

  protected BinaryTableOp(ParseTreeInfo pt, DataOp lhs, DataOp rhs) {
    super(pt);
    // Both operands are attached through setChild before any subclass constructor body runs.
    setLHS(lhs);
    setRHS(rhs);
  }

  public DataOp getLHS() {
    return lhs;
  }

  public void setLHS(DataOp lhs) {
    setChild(0, lhs);
  }

  public DataOp getRHS() {
    return rhs;
  }

  public void setRHS(DataOp rhs) {
    setChild(1, rhs);
  }

  @Override
  public List<DataOp> operands() {
    // A fresh fixed-size list on each call. Writing into it does not replace the node's children,
    // and its size cannot change.
    return Arrays.asList(lhs, rhs);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        lhs = replaceChild(id, lhs, child);
        break;
      case 1:
        rhs = replaceChild(id, rhs, child);
        break;
      default:
        // Ids from CHILD_COUNT upward belong to subclasses or the base, which get them through
        // this fallthrough.
        super.setChild(id, child);
    }
  }
}
