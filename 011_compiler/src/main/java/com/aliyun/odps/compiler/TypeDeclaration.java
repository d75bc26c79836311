package com.aliyun.odps.compiler;

/**
 * Base of the type names written in a script; the type checker gives each its Type.
 */
public abstract class TypeDeclaration extends SyntaxTreeNode {

  /**
   * pt is the source position used when an error about this type is reported.
   */
  protected TypeDeclaration(ParseTreeInfo pt) {
    super(pt);
  }
}
