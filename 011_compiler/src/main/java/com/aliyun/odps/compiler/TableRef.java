package com.aliyun.odps.compiler;

/**
 * Base of the references to a stored table or a table function.
 */
public abstract class TableRef extends TableExpression {

  /**
   * Only subclasses build a reference, passing the parse info of its source.
   */
  protected TableRef(ParseTreeInfo pt) {
    super(pt);
  }

  /**
   * The name the table is referred to by.
   */
  public abstract QualifiedName getName();
}
