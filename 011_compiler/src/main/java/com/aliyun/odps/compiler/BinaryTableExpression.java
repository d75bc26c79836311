/*
 * Keeps the two table operands of a binary table node as child slots that are set only through
 * setChild. Ids other than 0 and 1 fall through to the superclass, so each level handles its own
 * slots and hands on the rest.
 */
package com.aliyun.odps.compiler;


/**
 * Base of the nodes over two table operands, held in child slots 0 and 1; subclasses start at
 * CHILD_COUNT.
 */
public abstract class BinaryTableExpression extends TableExpression {
  protected static final int CHILD_COUNT = 2;

  private TableExpression lhs;
  private TableExpression rhs;

  protected BinaryTableExpression(ParseTreeInfo pt, TableExpression lhs, TableExpression rhs) {
    super(pt);
    // Runs through setChild, so both operands are attached with replaceChild before any subclass
    // constructor body runs.
    setLHS(lhs);
    setRHS(rhs);
  }

  public TableExpression getLHS() {
    return lhs;
  }

  public void setLHS(TableExpression lhs) {
    setChild(0, lhs);
  }

  public TableExpression getRHS() {
    return rhs;
  }

  public void setRHS(TableExpression rhs) {
    setChild(1, rhs);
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
        super.setChild(id, child);
    }
  }
}
