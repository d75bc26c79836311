/*
 * Syntax-tree node for one edge of a window frame: unbounded, the current row, or an offset
 * expression, placed before or after the current row. Only the offset expression is a child node,
 * in slot 0. The kind and direction are plain fields set in the constructor.
 */
package com.aliyun.odps.compiler;

public class WindowingBoundary extends SyntaxTreeNode {
  public enum BoundaryType {
    UNBOUNDED, CURRENT_ROW, VALUED
  }


  protected static final int CHILD_COUNT = 1;

  private WindowingBoundary.BoundaryType boundaryType;
  Expression valueExp;
  /**
   * True prints PRECEDING and false prints FOLLOWING. The flag is not printed for CURRENT_ROW.
   */
  boolean preceding;

  public WindowingBoundary(ParseTreeInfo pt, WindowingBoundary.BoundaryType boundaryType, Expression valueExp, boolean preceding) {
    super(pt);
    this.boundaryType = boundaryType;
    setValueExp(valueExp);
    this.preceding = preceding;
  }

  public WindowingBoundary.BoundaryType getBoundaryType() {
    return boundaryType;
  }

  public Expression getValueExp() {
    return valueExp;
  }

  public void setValueExp(Expression valueExp) {
    setChild(0, valueExp);
  }

  public boolean isPreceding() {
    return preceding;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        valueExp = replaceChild(id, valueExp, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    String direction = preceding ? " PRECEDING" : " FOLLOWING";
    switch (boundaryType) {
      case UNBOUNDED:
        return "UNBOUNDED" + direction;
      case CURRENT_ROW:
        return "CURRENT ROW";
      // VALUED prints the offset expression and then the direction. For example, offset 3 with
      // preceding false gives "3 FOLLOWING".
      default:
        return valueExp + direction;
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
