/*
 * Syntax tree node for ALTER VIEW ... SET TBLPROPERTIES, holding the key-value list in child slot
 * 1 beside the view name in slot 0.
 */
package com.aliyun.odps.compiler;

public class AlterViewProperties extends AlterViewStatement {

  private SyntaxTreeNodeList<KeyValueProperty> properties;

  public AlterViewProperties(ParseTreeInfo pt, QualifiedName name,
                             SyntaxTreeNodeList<KeyValueProperty> properties) {
    super(pt, name);
    setProperties(properties);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getProperties() {
    return properties;
  }

  public void setProperties(SyntaxTreeNodeList<KeyValueProperty> properties) {
    setChild(1, properties);
  }

  @SuppressWarnings("unchecked")
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 1:
        this.properties =
            replaceChild(id, this.properties, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * Joins the properties with list2Str using a comma and space separator inside parentheses, then
   * closes the statement with a semicolon.
   */
  @Override
  public String toString() {
    return super.toString() + " SET TBLPROPERTIES (" + list2Str(properties, ", ") + ");";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

}
