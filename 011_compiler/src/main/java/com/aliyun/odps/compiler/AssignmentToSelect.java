package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.Type;

import java.util.Collections;

/**
 * Before code generation, a variable whose value is kept in a table (its type is not built-in)
 * but that is given a single value, not a query, is given the query selecting that value from no
 * table, so that the code generators write it into the variable's table as they write a query's
 * rows: "@v := expr" becomes "@v := SELECT expr v".
 */
class AssignmentToSelect extends TreeScanner<Void, Void> {

  static void transform(CompoundStatement program) {
    program.accept(new AssignmentToSelect(), null);
  }

  @Override
  public Void visit(AssignmentStatement t, Void v) {
    // Children are scanned first, so the rhs read below is the one left after their rewrites.
    super.visit(t, v);
    Expression rhs = t.getRHS();
    Type type = TreeExt.type(t.getLHS());
    // These are left unchanged: no value, already a query, an untyped variable, a built-in type,
    // or a table type.
    if (rhs == null || rhs instanceof TableExpression || type == null || type.isBuiltIn()
        || type instanceof TableType) {
      return null;
    }
    // rhs is detached from this statement before it becomes the column of the new select.
    t.setRHS(null);
    // The column name is the variable name without a leading @, e.g. @v gives v.
    String name = t.getLHS().name.startsWith("@") ? t.getLHS().name.substring(1) : t.getLHS().name;
    ColumnSpec column = new ExpressionColumnSpec(rhs, new Identifier(rhs.pt, name));
    Select select = new Select(rhs.pt, null, null,
        new SelectClause(rhs.pt, false, null, new SyntaxTreeNodeList<ColumnSpec>(column)), null);
    // The new select is typed here directly, as a table of one column with rhs's type and the
    // variable's name.
    TreeExt.setType(select, new TableType(Collections.singletonList(
        new ColumnType(rhs.pt, TreeExt.type(rhs), name, null, true))));
    t.setRHS(select);
    return null;
  }
}
