/*
 * Base for logical plan operators, which expose output columns and operands, accept a
 * DataOpVisitor, and resolve column references by name against their own columns.
 */
package com.aliyun.odps.compiler;

import java.util.List;

/**
 * operators of logical query plan.
 */
public abstract class DataOp extends TableExpression implements ColumnResolver {
  public DataOp(ParseTreeInfo pt) {
    super(pt);
  }

  public abstract List<ColumnInfo> columns();
  public abstract List<DataOp> operands();

  public abstract <R, P> R accept(DataOpVisitor<R, P> visitor, P p);

  @Override
  public ColumnInfo resolveColumn(String table, String name) {
    for (ColumnInfo c : columns()) {
      if ((table == null || (c.tableName != null && table.equalsIgnoreCase(c.tableName)))
          && c.name.equalsIgnoreCase(name)) {
        return c;
      }
    }
    return null;
  }

  void resolveColumns(ColumnResolver resolver, SyntaxTreeNodeList<? extends SyntaxTreeNode> nodes) {
    for (SyntaxTreeNode n : nodes) {
      resolveColumns(resolver, n);
    }
  }

  static void resolveColumns(ColumnResolver resolver, SyntaxTreeNode t) {
    (new TreeCurrentQueryExpressionScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void v) {
        // References that are already tagged are left alone, so rescans keep their first
        // resolution.
        if (colRef(t) != null) {
          return null; // 已得到解析
        }

        String tableName = t.getTableName() == null ? null : t.getTableName().name();
        String name = t.getName().name();
        ColumnInfo c = resolver.resolveColumn(tableName, name);
        assert c != null;
        setColRef(t, c);
        return null;
      }
    }).scan(t, null);
  }

  static void setColRef(ColumnVariableFactor t, ColumnInfo colRef) {
    t.setTag("col_ref", colRef);
  }

  static ColumnInfo colRef(ColumnVariableFactor t) {
    return (ColumnInfo) t.getTag("col_ref");
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return null;
  }

  public abstract StringBuilder toString(StringBuilder sb);

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }
}
