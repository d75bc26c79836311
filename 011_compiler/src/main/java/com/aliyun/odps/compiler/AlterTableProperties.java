/*
 * Syntax tree node for an ALTER TABLE that sets one table attribute: table properties, a comment,
 * a lifecycle clause, a change-log count or a hub lifecycle. Each setter hands its value to
 * setChild under a fixed slot id. setChild stores it in the matching field through replaceChild
 * and passes unknown ids up to the parent, which keeps the table in slot 0. toString renders the
 * statement from whichever attribute is set, and accept dispatches to the visitor overload for
 * this type.
 */
package com.aliyun.odps.compiler;

public class AlterTableProperties extends AlterTableStatement {

  /**
   * First slot id for this class's children. Slot 0 belongs to the parent's table, so the five
   * attributes take ids 1 through 5 in the order properties, comment, lifecycle clause, change
   * logs and hub lifecycle.
   */
  final static int CHILD_START = 1;

  private SyntaxTreeNodeList<KeyValueProperty> properties;
  private StringLiteral comment;
  private LifecycleClause lifecycleClause;
  private BigintLiteral changeLogs;
  private BigintLiteral hubLifecycle;

  public AlterTableProperties(ParseTreeInfo pt, TableRef table,
                              SyntaxTreeNodeList<KeyValueProperty> properties,
                              LifecycleClause lifecycleClause, StringLiteral comment, BigintLiteral logs,
                              BigintLiteral hubLifecycle) {
    super(pt, table);
    setProperties(properties);
    setLifecycleClause(lifecycleClause);
    setComment(comment);
    setChangeLogs(logs);
    setHubLifecycle(hubLifecycle);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getProperties() {
    return properties;
  }

  public void setProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
    setChild(CHILD_START, properties);
  }

  public StringLiteral getComment() {
    return comment;
  }

  public void setComment(StringLiteral comment) {
    setChild(CHILD_START + 1, comment);
  }

  public LifecycleClause getLifecycleClause() {
    return lifecycleClause;
  }

  public void setLifecycleClause(LifecycleClause lifecycleClause) {
    setChild(CHILD_START + 2, lifecycleClause);
  }

  public BigintLiteral getChangeLogs() {
    return changeLogs;
  }

  public void setChangeLogs(BigintLiteral changeLogs) {
    setChild(CHILD_START + 3, changeLogs);
  }

  public BigintLiteral getHubLifecycle() {
    return hubLifecycle;
  }

  public void setHubLifecycle(BigintLiteral hubLifecycle) {
    setChild(CHILD_START + 4, hubLifecycle);
  }

  /**
   * Ids outside 1..5 fall through to the parent. The field always takes the value replaceChild
   * returns, not the raw child argument.
   */
  @SuppressWarnings("unchecked")
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case CHILD_START:
        properties = replaceChild(id, properties, child);
        break;
      case CHILD_START + 1:
        comment = replaceChild(id, comment, child);
        break;
      case CHILD_START + 2:
        lifecycleClause = replaceChild(id, lifecycleClause, child);
        break;
      case CHILD_START + 3:
        changeLogs = replaceChild(id, changeLogs, child);
        break;
      case CHILD_START + 4:
        hubLifecycle = replaceChild(id, hubLifecycle, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * Only one attribute is printed: the first non-null of properties, comment, lifecycle clause and
   * change logs wins, and when all four are null the hub lifecycle branch is used. For example,
   * with only a comment set the result is ALTER TABLE <name> SET COMMENT <comment>;.
   */
  @Override
  public String toString() {
    if (properties != null) {
      return super.toString() + " SET TBLPROPERTIES (" + list2Str(properties, ", ") + ");";
    }
    if (comment != null) {
      return super.toString() + " SET COMMENT " + comment + ";";
    }
    if (lifecycleClause != null) {
      return super.toString() + " SET " + lifecycleClause + ";";
    }
    if (changeLogs != null) {
      return super.toString() + " SET CHANGELOGS " + changeLogs + ";";
    }

    return super.toString() + " SET HUBLIFECYCLE " + hubLifecycle + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
