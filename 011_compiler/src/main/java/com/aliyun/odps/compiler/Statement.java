package com.aliyun.odps.compiler;

import java.util.List;

/**
 * Base of the statements of a script. The category tells how a statement is run: DDL and DML go
 * to their task builders, CONTROL drives the script, STREAM to stream jobs, OTHER is run as is.
 */
public abstract class Statement extends SyntaxTreeNode {

  public enum Category {
    DDL, DML, CONTROL, STREAM, OTHER
  }

  protected Statement(ParseTreeInfo pt) {
    super(pt);
  }

  /**
   * Statements that don't override this are run as OTHER.
   */
  public Category getCategory() {
    return Category.OTHER;
  }

  /**
   * The statements this one stands for when it must be run as several, such as one per grantee;
   * null when it runs as it is.
   */
  public List<Statement> flatten() {
    return null;
  }
}
