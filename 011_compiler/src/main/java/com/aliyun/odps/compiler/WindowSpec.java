/*
 * Syntax-tree node for the body of a window: an optional referenced window name, a partition
 * clause, an order clause and a frame, held in child slots 0 to 3. Each setter goes through
 * setChild, which stores the node with replaceChild. toString joins the parts that are present in
 * that fixed order.
 */
package com.aliyun.odps.compiler;

public class WindowSpec extends SyntaxTreeNode {
  /**
   * Slots are indexed 0 to 3 in the order refName, partitionBy, orderBy, windowing, and the
   * setters and the switch in setChild must keep that order.
   */
  protected static final int CHILD_COUNT = 4;

  private Identifier refName;
  private PartitionByClause partitionBy;
  private OrderByClause orderBy;
  private WindowingRangeClause windowing;

  public WindowSpec(ParseTreeInfo pt, Identifier refName, PartitionByClause partitionBy, OrderByClause orderBy, WindowingRangeClause windowing) {
    super(pt);
    // Any part may be null; toString skips null parts.
    setRefName(refName);
    setPartitionBy(partitionBy);
    setOrderBy(orderBy);
    setWindowing(windowing);
  }

  public Identifier getRefName() {
    return refName;
  }

  public void setRefName(Identifier refName) {
    setChild(0, refName);
  }

  public PartitionByClause getPartitionBy() {
    return partitionBy;
  }

  public void setPartitionBy(PartitionByClause partitionBy) {
    setChild(1, partitionBy);
  }

  public OrderByClause getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(OrderByClause orderBy) {
    setChild(2, orderBy);
  }

  public WindowingRangeClause getWindowing() {
    return windowing;
  }

  public void setWindowing(WindowingRangeClause windowing) {
    setChild(3, windowing);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        refName = replaceChild(id, refName, child);
        break;
      case 1:
        partitionBy = replaceChild(id, partitionBy, child);
        break;
      case 2:
        orderBy = replaceChild(id, orderBy, child);
        break;
      case 3:
        windowing = replaceChild(id, windowing, child);
        break;
      // Indexes beyond 3 go to the base node's handling.
      default:
        super.setChild(id, child);
    }
  }

  /**
   * The text inside the parentheses of OVER or of a WINDOW definition.
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    // A space goes before every printed part except the first. With only a partition and a frame,
    // the result is the partition text, one space, then the frame text, with no leading blank.
    for (SyntaxTreeNode part : new SyntaxTreeNode[] {refName, partitionBy, orderBy, windowing}) {
      if (part != null) {
        (buf.length() > 0 ? buf.append(' ') : buf).append(part);
      }
    }
    // All parts null give an empty string.
    return buf.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
