/*
 * The STORED BY clause: a storage handler name as a string literal in slot 0 and optional SerDe
 * properties in slot 1. Both are attached through setChild, and toString rebuilds the clause text
 * from them.
 */
package com.aliyun.odps.compiler;

public class StoredByClause extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 2;

  private StringLiteral storageHandler;
  private SyntaxTreeNodeList<KeyValueProperty> serDeProperties;

  public StoredByClause(ParseTreeInfo pt, StringLiteral storageHandler, SyntaxTreeNodeList<KeyValueProperty> serDeProperties) {
    super(pt);
    setStorageHandler(storageHandler);
    setSerDeProperties(serDeProperties);
  }

  public StringLiteral getStorageHandler() {
    return storageHandler;
  }

  public void setStorageHandler(StringLiteral storageHandler) {
    setChild(0, storageHandler);
  }

  public SyntaxTreeNodeList<KeyValueProperty> getSerDeProperties() {
    return serDeProperties;
  }

  public void setSerDeProperties(SyntaxTreeNodeList<KeyValueProperty> serDeProperties) {
    setChild(1, serDeProperties);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        storageHandler = replaceChild(id, storageHandler, child);
        break;
      case 1:
        serDeProperties = replaceChild(id, serDeProperties, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // The handler prints as a single-quoted literal, since StringLiteral.toString escapes and
    // quotes its value.
    StringBuilder buf = new StringBuilder("STORED BY ").append(storageHandler);
    // The property list is printed only when present; a non-null but empty list still prints "
    // WITH SERDEPROPERTIES ()".
    if (serDeProperties != null) {
      appendList(buf.append(" WITH SERDEPROPERTIES ("), serDeProperties, ", ").append(')');
    }
    return buf.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
