/*
 * Syntax tree node for ALTER VIEW ... CHANGE COLUMN ... COMMENT, storing the column in child slot
 * 1 and its new comment in slot 2, with slot 0 held by the parent's view name.
 */
package com.aliyun.odps.compiler;

public final class AlterViewChangeColumn extends AlterViewStatement {
  private Identifier column;
  private StringLiteral comment;

  public AlterViewChangeColumn(ParseTreeInfo pt, QualifiedName name,
                               Identifier column, StringLiteral comment) {
    super(pt, name);
    setColumn(column);
    setComment(comment);
  }

  public Identifier getColumn() {
    return column;
  }

  public void setColumn(Identifier column) {
    setChild(1, column);
  }

  public StringLiteral getComment() {
    return comment;
  }

  public void setComment(StringLiteral comment) {
    setChild(2, comment);
  }

  @SuppressWarnings("unchecked")
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 1:
        column = replaceChild(id, column, child);
        return;
      case 2:
        comment = replaceChild(id, comment, child);
        return;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * Calls toString on both column and comment, so both must be non-null. The output has the form
   * ALTER VIEW <view> CHANGE COLUMN <column> COMMENT <comment>;.
   */
  @Override
  public String toString() {
    return super.toString() + " CHANGE COLUMN " + column.toString() + " COMMENT " +
           comment.toString() + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
