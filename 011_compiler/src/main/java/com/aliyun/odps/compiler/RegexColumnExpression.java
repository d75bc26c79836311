/*
 * A column reference written as a pattern and optionally qualified by a table name. Both parts are
 * plain fields rather than child slots, so setChild does not reach them.
 */
package com.aliyun.odps.compiler;

public class RegexColumnExpression extends Expression {

  private Identifier tableName;
  private Identifier regex;

  public RegexColumnExpression(ParseTreeInfo pt, Identifier tableName, Identifier regex) {
    super(pt);
    this.tableName = tableName;
    this.regex = regex;
  }

  public Identifier getTableName() {
    return tableName;
  }

  public Identifier getRegex() {
    return regex;
  }

  @Override
  public String toString() {
    // The table name and a dot come before the backquoted pattern only when a table name is set;
    // with table t and pattern r the text is t.`r`.
    return (tableName == null ? "" : tableName + ".") + '`' + regex + '`';
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
