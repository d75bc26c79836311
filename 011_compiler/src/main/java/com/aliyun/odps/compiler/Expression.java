package com.aliyun.odps.compiler;

/**
 * Base of every node that has a value: scalar expressions and table expressions alike.
 */
public abstract class Expression extends SyntaxTreeNode {

  /**
   * Abstract; only concrete subclasses are built, each passing its ParseTreeInfo up.
   */
  protected Expression(ParseTreeInfo pt) {
    super(pt);
  }
}
