/*
 * DROP OFFLINEMODEL statement node; unlike the other drop nodes, it extends Statement directly and
 * holds its model name as a plain field, not through setChild.
 */
package com.aliyun.odps.compiler;

public class DropOfflineModelStatement extends Statement {

  boolean checkExists;
  Identifier modelName;

  public DropOfflineModelStatement(ParseTreeInfo pt, boolean checkExists, Identifier modelName) {
    super(pt);
    this.checkExists = checkExists;
    this.modelName = modelName;
  }

  @Override
  public String toString() {
    return "DROP OFFLINEMODEL " + (checkExists ? "IF EXISTS " : "") + modelName + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
