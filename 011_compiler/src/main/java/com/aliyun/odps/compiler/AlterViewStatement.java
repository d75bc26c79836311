/*
 * Abstract base for ALTER VIEW nodes: it keeps the qualified view name in child slot 0, reports
 * the DDL category and builds the ALTER VIEW <view> prefix that each subclass's toString extends.
 */
package com.aliyun.odps.compiler;

public abstract class AlterViewStatement extends Statement {

  final static int CHILD_COUNT = 1;

  private QualifiedName view;

  AlterViewStatement(ParseTreeInfo pt, QualifiedName viewName) {
    super(pt);
    setView(viewName);
  }

  public QualifiedName getView() {
    return view;
  }

  public void setView(QualifiedName view) {
    setChild(0, view);
  }

  /**
   * Ids other than 0 go to Statement, so subclasses start their own slots at 1.
   */
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        view = replaceChild(id, view, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Category getCategory() {
    return Category.DDL;
  }

  @Override
  public String toString() {
    return "ALTER VIEW " + view;
  }
}
