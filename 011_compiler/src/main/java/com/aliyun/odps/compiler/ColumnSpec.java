/*
 * Abstract syntax-tree base for column specifications, built from parse-tree info.
 */
package com.aliyun.odps.compiler;

public abstract class ColumnSpec extends SyntaxTreeNode {

  ColumnSpec(ParseTreeInfo pt) {
    super(pt);
  }
}
