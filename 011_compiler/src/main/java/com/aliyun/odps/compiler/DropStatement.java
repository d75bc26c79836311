package com.aliyun.odps.compiler;

/**
 * Base of the DROP statements.
 */
public abstract class DropStatement extends Statement {

  protected DropStatement(ParseTreeInfo pt) {
    super(pt);
  }

  /**
   * Every DROP statement counts as DDL, whatever it drops.
   */
  @Override
  public Category getCategory() {
    return Category.DDL;
  }
}
