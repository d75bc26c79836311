package com.aliyun.odps.compiler;

/**
 * Base of expressions whose value is a table: queries, table references and plan operators.
 */
public abstract class TableExpression extends Expression {

  /**
   * Only subclasses construct it; it adds no child slots of its own.
   */
  protected TableExpression(ParseTreeInfo pt) {
    super(pt);
  }
}
