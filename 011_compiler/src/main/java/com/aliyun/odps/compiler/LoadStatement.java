/*
 * The LOAD DATA statement: a path literal in child slot 0 and a target table partition in slot 1.
 * The LOCAL and OVERWRITE flags are plain fields rather than children.
 */
package com.aliyun.odps.compiler;

public class LoadStatement extends Statement {
  protected static final int CHILD_COUNT = 2;

  StringLiteral path;
  TablePartition table;
  boolean isLocal;
  boolean isOverwrite;

  public LoadStatement(ParseTreeInfo pt, StringLiteral path, TablePartition table, boolean local, boolean overwrite) {
    super(pt);
    setPath(path);
    setTable(table);
    this.isLocal = local;
    this.isOverwrite = overwrite;
  }

  public void setPath(StringLiteral path) {
    setChild(0, path);
  }

  public void setTable(TablePartition table) {
    setChild(1, table);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        path = replaceChild(id, path, child);
        break;
      case 1:
        table = replaceChild(id, table, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Optional keywords appear only when their flag is set; a local load without overwrite reads
    // LOAD DATA LOCAL INPATH, the path, INTO TABLE, the table and a semicolon.
    return "LOAD DATA " + (isLocal ? "LOCAL " : "") + "INPATH " + path
        + (isOverwrite ? " OVERWRITE" : "") + " INTO TABLE " + table + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
