/*
 * Keeps the ten parts of a user-defined join in child slots 0 to 9, written only through setChild,
 * plus an isSubset flag outside the slots. The per-side argument and sort lists start as given to
 * the constructor and grow through appendParams and appendSortByList, which merge into any list
 * already present. toString rebuilds only the clause as written (function, arguments, alias,
 * output names, sort keys and properties); the per-side lists and the flag are not printed.
 */
package com.aliyun.odps.compiler;

/**
 * A user-defined join: the function that joins the two sides, its arguments, the aliases of its
 * output, its properties and the sort keys, both as written and split per side. A subset join
 * passes only some of the columns to the function.
 */
public class UserDefinedJoin extends SyntaxTreeNode {
  /**
   * Counts only the node-valued slots 0 to 9; isSubset is a plain field and is not a child.
   */
  protected static final int CHILD_COUNT = 10;

  private QualifiedName name;
  private Identifier tableAlias;
  private SyntaxTreeNodeList<Expression> params;
  private SyntaxTreeNodeList<Identifier> aliases;
  private SyntaxTreeNodeList<KeyValueProperty> properties;
  private SyntaxTreeNodeList<OrderByExpression> columnList;
  private SyntaxTreeNodeList<OrderByExpression> leftSortByList;
  private SyntaxTreeNodeList<OrderByExpression> rightSortByList;
  private SyntaxTreeNodeList<Expression> leftParams;
  private SyntaxTreeNodeList<Expression> rightParams;
  /**
   * The constructor does not set it, so it stays false until setIsSubset is called.
   */
  private boolean isSubset;

  public UserDefinedJoin(QualifiedName name, Identifier tableAlias, SyntaxTreeNodeList<Expression> params, SyntaxTreeNodeList<Identifier> aliases, SyntaxTreeNodeList<KeyValueProperty> properties, SyntaxTreeNodeList<OrderByExpression> columnList, SyntaxTreeNodeList<OrderByExpression> leftSortByList, SyntaxTreeNodeList<OrderByExpression> rightSortByList, SyntaxTreeNodeList<Expression> leftParams, SyntaxTreeNodeList<Expression> rightParams) {
    // The node's position is the function name's, so name must not be null.
    super(name.pt);
    setName(name);
    setTableAlias(tableAlias);
    setParams(params);
    setAliases(aliases);
    setProperties(properties);
    setColumnList(columnList);
    setLeftSortByList(leftSortByList);
    setRightSortByList(rightSortByList);
    setLeftParams(leftParams);
    setRightParams(rightParams);
  }

  public QualifiedName getName() {
    return name;
  }

  public void setName(QualifiedName name) {
    setChild(0, name);
  }

  public Identifier getTableAlias() {
    return tableAlias;
  }

  public void setTableAlias(Identifier tableAlias) {
    setChild(1, tableAlias);
  }

  public SyntaxTreeNodeList<Expression> getParams() {
    return params;
  }

  public void setParams(SyntaxTreeNodeList<Expression> params) {
    setChild(2, params);
  }

  public SyntaxTreeNodeList<Identifier> getAliases() {
    return aliases;
  }

  public void setAliases(SyntaxTreeNodeList<Identifier> aliases) {
    setChild(3, aliases);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getProperties() {
    return properties;
  }

  public void setProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
    setChild(4, properties);
  }

  public SyntaxTreeNodeList<OrderByExpression> getColumnList() {
    return columnList;
  }

  public void setColumnList(SyntaxTreeNodeList<OrderByExpression> columnList) {
    setChild(5, columnList);
  }

  public SyntaxTreeNodeList<OrderByExpression> getLeftSortByList() {
    return leftSortByList;
  }

  public void setLeftSortByList(SyntaxTreeNodeList<OrderByExpression> leftSortByList) {
    setChild(6, leftSortByList);
  }

  public SyntaxTreeNodeList<OrderByExpression> getRightSortByList() {
    return rightSortByList;
  }

  public void setRightSortByList(SyntaxTreeNodeList<OrderByExpression> rightSortByList) {
    setChild(7, rightSortByList);
  }

  public SyntaxTreeNodeList<Expression> getLeftParams() {
    return leftParams;
  }

  public void setLeftParams(SyntaxTreeNodeList<Expression> leftParams) {
    setChild(8, leftParams);
  }

  public SyntaxTreeNodeList<Expression> getRightParams() {
    return rightParams;
  }

  public void setRightParams(SyntaxTreeNodeList<Expression> rightParams) {
    setChild(9, rightParams);
  }

  public boolean isSubset() {
    return isSubset;
  }

  /**
   * Only changes the flag; no child slot and none of the printed text depends on it.
   */
  public void setIsSubset(boolean isSubset) {
    this.isSubset = isSubset;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        name = replaceChild(id, name, child);
        break;
      case 1:
        tableAlias = replaceChild(id, tableAlias, child);
        break;
      case 2:
        params = replaceChild(id, params, child);
        break;
      case 3:
        aliases = replaceChild(id, aliases, child);
        break;
      case 4:
        properties = replaceChild(id, properties, child);
        break;
      case 5:
        columnList = replaceChild(id, columnList, child);
        break;
      case 6:
        leftSortByList = replaceChild(id, leftSortByList, child);
        break;
      case 7:
        rightSortByList = replaceChild(id, rightSortByList, child);
        break;
      case 8:
        leftParams = replaceChild(id, leftParams, child);
        break;
      case 9:
        rightParams = replaceChild(id, rightParams, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * Adds the arguments that come from the left and the right side to those found before.
   */
  public void appendParams(SyntaxTreeNodeList<Expression> left, SyntaxTreeNodeList<Expression> right) {
    // Each side merges on its own, and a null argument leaves that side as it was.
    setLeftParams(append(leftParams, left));
    setRightParams(append(rightParams, right));
  }

  /**
   * Adds the sort keys of the left and the right side to those found before.
   */
  public void appendSortByList(SyntaxTreeNodeList<OrderByExpression> left,
      SyntaxTreeNodeList<OrderByExpression> right) {
    setLeftSortByList(append(leftSortByList, left));
    setRightSortByList(append(rightSortByList, right));
  }

  /**
   * When to is null the more list itself becomes the result and so is held by the node; otherwise
   * the elements of more are added to to in place and to is returned. Example: with leftParams
   * null, appending [a, b] makes that list the slot value, and appending [c] next turns the same
   * list into [a, b, c], so a list passed in first is later changed by the node.
   */
  private static <T extends SyntaxTreeNode> SyntaxTreeNodeList<T> append(SyntaxTreeNodeList<T> to,
      SyntaxTreeNodeList<T> more) {
    if (to == null) {
      return more;
    }
    if (more != null) {
      // The existing list is changed in place, so the setter receives the same object that is
      // already in the slot.
      to.addAll(more);
    }
    return to;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    // Example: parts that print as f, a, b, t, x, y and k give USING f(a, b) t AS (x, y) SORT BY
    // k; each optional part is skipped when null.
    StringBuilder buf = new StringBuilder("USING ").append(name).append('(');
    if (params != null) {
      appendList(buf, params, ", ");
    }
    buf.append(')');
    if (tableAlias != null) {
      buf.append(' ').append(tableAlias);
    }
    if (aliases != null) {
      buf.append(" AS (");
      appendList(buf, aliases, ", ");
      buf.append(')');
    }
    // The sort keys printed are columnList as written; the per-side sort lists never appear in the
    // text.
    if (columnList != null) {
      buf.append(" SORT BY ");
      appendList(buf, columnList, ", ");
    }
    if (properties != null) {
      buf.append(" WITH UDFPROPERTIES (");
      appendList(buf, properties, ", ");
      buf.append(')');
    }
    return buf.toString();
  }
}
