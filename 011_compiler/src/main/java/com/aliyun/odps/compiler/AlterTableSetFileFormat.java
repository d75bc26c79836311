/*
 * Syntax tree node for ALTER TABLE ... SET FILEFORMAT, holding the target format in child slot 1
 * beside the parent's table slot.
 */
package com.aliyun.odps.compiler;

public class AlterTableSetFileFormat extends AlterTableStatement {

  TableFileFormat toFileFormat;

  public AlterTableSetFileFormat(ParseTreeInfo pt, TableRef fromName,
                                 TableFileFormat toFileFormat) {
    super(pt, fromName);
    setToFileFormat(toFileFormat);
  }

  public TableFileFormat getToFileFormat() {
    return toFileFormat;
  }

  public void setToFileFormat(TableFileFormat toFileFormat) {
    setChild(1, toFileFormat);
  }

  @SuppressWarnings("unchecked")
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 1:
        toFileFormat = replaceChild(id, toFileFormat, child);
        return;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  /**
   * Prints the name field of the format's name node, so toFileFormat and its format name must both
   * be non-null when this is called.
   */
  @Override
  public String toString() {
    return String.format("%s SET FILEFORMAT %s;", super.toString(),
        toFileFormat.getFormatName().name);
  }
}
