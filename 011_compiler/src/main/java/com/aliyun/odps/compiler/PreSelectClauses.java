/*
 * Syntax tree node for the optional clauses of a select: lateral view, WHERE, GROUP BY, HAVING and
 * WINDOW. Each of the five lives in its own child slot, 0 to 4, and every setter routes through
 * setChild, so assignment always goes via replaceChild. equals and hashCode compare only these
 * five children, and toString joins the present ones with single spaces.
 */
package com.aliyun.odps.compiler;

public final class PreSelectClauses extends SyntaxTreeNode {
  private LateralView lateralView;
  private Filter where;
  private GroupByClause groupBy;
  private Filter having;
  private WindowClause windows; /* windows clause, optional */

  /**
   * Any argument may be null; a node built with all five null reports isEmpty.
   */
  PreSelectClauses(
      ParseTreeInfo pt,
      LateralView lateralView,
      Filter where,
      GroupByClause groupBy,
      Filter having,
      WindowClause windows
  ) {
    super(pt);
    setLateralView(lateralView);
    setWhere(where);
    setGroupBy(groupBy);
    setHaving(having);
    setWindows(windows);
  }

  public LateralView getLateralView() {
    return lateralView;
  }

  public void setLateralView(LateralView lateralView) {
    setChild(0, lateralView);
  }

  public Filter getWhere() {
    return where;
  }

  public void setWhere(Filter where) {
    setChild(1, where);
  }

  public GroupByClause getGroupBy() {
    return groupBy;
  }

  public void setGroupBy(GroupByClause groupBy) {
    setChild(2, groupBy);
  }

  public Filter getHaving() {
    return having;
  }

  public void setHaving(Filter having) {
    setChild(3, having);
  }

  public WindowClause getWindows() {
    return windows;
  }

  public void setWindows(WindowClause windows) {
    setChild(4, windows);
  }

  boolean isEmpty() {
    return lateralView == null && where == null && groupBy == null && having == null && windows == null;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        lateralView = replaceChild(id, lateralView, child);
        break;

      case 1:
        where = replaceChild(id, where, child);
        break;

      case 2:
        groupBy = replaceChild(id, groupBy, child);
        break;

      case 3:
        having = replaceChild(id, having, child);
        break;

      case 4:
        windows = replaceChild(id, windows, child);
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
    StringBuilder buf = new StringBuilder();
    if (lateralView != null) {
      buf.append(lateralView.toString());
      // The length check keeps a lateral view that prints as empty from leaving a leading space.
      if (buf.length() > 0) {
        buf.append(' ');
      }
    }
    // WHERE gets no separator of its own because the lateral-view step already appended the
    // trailing space.
    if (where != null) {
      where.toString(buf);
    }
    if (groupBy != null) {
      if (buf.length() > 0) {
        buf.append(' ');
      }
      buf.append(groupBy.toString());
    }
    if (having != null) {
      if (buf.length() > 0) {
        buf.append(' ');
      }
      having.toString(buf);
    }
    if (windows != null) {
      if (buf.length() > 0) {
        buf.append(' ');
      }
      windows.toString(buf);
    }
    return buf.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PreSelectClauses that = (PreSelectClauses) o;

    if (lateralView != null ? !lateralView.equals(that.lateralView) : that.lateralView != null)
      return false;
    if (where != null ? !where.equals(that.where) : that.where != null) return false;
    if (groupBy != null ? !groupBy.equals(that.groupBy) : that.groupBy != null) return false;
    if (having != null ? !having.equals(that.having) : that.having != null) return false;
    return windows != null ? windows.equals(that.windows) : that.windows == null;

  }

  @Override
  public int hashCode() {
    int result = lateralView != null ? lateralView.hashCode() : 0;
    result = 31 * result + (where != null ? where.hashCode() : 0);
    result = 31 * result + (groupBy != null ? groupBy.hashCode() : 0);
    result = 31 * result + (having != null ? having.hashCode() : 0);
    result = 31 * result + (windows != null ? windows.hashCode() : 0);
    return result;
  }
}
