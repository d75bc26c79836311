/*
 * Models a GROUP BY clause in the syntax tree. It holds a non-empty list of key expressions, a
 * grouping-sets kind (none, explicit sets, rollup or cube) with the explicit set lists when there
 * are any, and a SELECT DISTINCT flag. The key list and the set lists are children 0 and 1, so
 * their setters go through setChild and replaceChild, while the kind and the flag are plain
 * fields. toString renders the clause back to SQL text, and equality and hashing look only at the
 * keys.
 */
package com.aliyun.odps.compiler;

/**
 * <pre>
 * {@code
 *
 * group_by {
 *   key_expr {
 *     expr;
 *   }
 * }
 * }
 * </pre>
 *
 */
public final class GroupByClause extends SyntaxTreeNode {

  /**
   * NONE marks an ordinary GROUP BY, and hasGroupingSets compares against it; SETS is the only
   * kind whose rendering reads the groupingSets list.
   */
  enum GroupingSetsType {
    NONE, SETS, ROLLUP, CUBE
  }

  private SyntaxTreeNodeList<Expression> keys;
  private GroupingSetsType groupingSetsType;
  private SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> groupingSets;
  private boolean isSelectDistinct;

  /**
   * Plain grouping (or the grouping behind a SELECT DISTINCT): no grouping-set kind and no set
   * lists.
   */
  GroupByClause(ParseTreeInfo pt, SyntaxTreeNodeList<Expression> keys, boolean isSelectDistinct) {
    this(pt, keys, isSelectDistinct, GroupingSetsType.NONE, null);
  }

  GroupByClause(ParseTreeInfo pt, SyntaxTreeNodeList<Expression> keys, GroupingSetsType groupingSetsType) {
    this(pt, keys, false, groupingSetsType, null);
  }

  /**
   * Explicit GROUPING SETS: the kind is fixed to SETS and the distinct flag is false.
   */
  GroupByClause(ParseTreeInfo pt, SyntaxTreeNodeList<Expression> keys, SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> groupingSets) {
    this(pt, keys, false, GroupingSetsType.SETS, groupingSets);
  }

  GroupByClause(ParseTreeInfo pt,
                SyntaxTreeNodeList<Expression> keys,
                boolean isSelectDistinct,
                GroupingSetsType groupingSetsType,
                SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> groupingSets) {
    super(pt);
    // The check runs only when JVM assertions are enabled, so callers must themselves supply at
    // least one key.
    assert keys != null && !keys.isEmpty();
    setKeys(keys);
    this.isSelectDistinct = isSelectDistinct;
    this.groupingSetsType = groupingSetsType;
    // groupingSets may be null here; it is stored as child slot 1 like any other child.
    setGroupingSets(groupingSets);
  }

  public SyntaxTreeNodeList<Expression> getKeys() {
    return keys;
  }

  public void setKeys(SyntaxTreeNodeList<Expression> keys) {
    setChild(0, keys);
  }

  public GroupingSetsType getGroupingSetsType() {
    return groupingSetsType;
  }

  /**
   * Changing the kind leaves groupingSets alone, and toString iterates groupingSets whenever the
   * kind is SETS, so the two have to be set together.
   */
  public void setGroupingSetsType(GroupingSetsType groupingSetsType) {
    this.groupingSetsType = groupingSetsType;
  }

  public SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> getGroupingSets() {
    return groupingSets;
  }

  public void setGroupingSets(SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> groupingSets) {
    setChild(1, groupingSets);
  }

  public boolean isSelectDistinct() {
    return this.isSelectDistinct;
  }

  public void setSelectDistinct(boolean selectDistinct) {
    this.isSelectDistinct = selectDistinct;
  }

  public boolean hasGroupingSets() {
      return groupingSetsType != GroupingSetsType.NONE;
  }

  @Override
  @SuppressWarnings("unchecked")
  void setChild(int id, SyntaxTreeNode child) {
    // Slot 0 holds the keys and slot 1 the grouping-set lists; other ids go to the superclass, and
    // the unchecked cast happens inside replaceChild's generic return.
    switch (id) {
    case 0:
      keys = replaceChild(id, keys, child);
      break;
    case 1:
      groupingSets = replaceChild(id, groupingSets, child);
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
    StringBuilder buf = new StringBuilder("GROUP BY ");
    appendList(buf, keys, ", ");
    // For keys a, b with ROLLUP this gives "GROUP BY a, b WITH ROLLUP ", including the trailing
    // space.
    if (groupingSetsType==GroupingSetsType.CUBE) {
        buf.append(" WITH CUBE ");
    }
    if (groupingSetsType==GroupingSetsType.ROLLUP) {
        buf.append(" WITH ROLLUP ");
    }
    // Each set is wrapped in its own parentheses using the list's toString, the sets are joined by
    // commas, and the whole group is wrapped once more.
    if(groupingSetsType==GroupingSetsType.SETS){
        buf.append(" GROUPING SETS ");
        buf.append("(");
        boolean first = true;
        for(SyntaxTreeNodeList<Expression> groupingSet: groupingSets){
            if(first){
                first = false;
            }else{
                buf.append(",");
            }
            buf.append("(");
            buf.append(groupingSet);
            buf.append(")");
        }
        buf.append(")");
    }
    return buf.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GroupByClause that = (GroupByClause) o;

    // Only keys take part, so two clauses with the same keys but a different grouping-set kind or
    // distinct flag compare equal; hashCode is consistent with this.
    return keys.equals(that.keys);
  }

  @Override
  public int hashCode() {
    return keys.hashCode();
  }
}
