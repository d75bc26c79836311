package com.aliyun.odps.compiler;

/**
 * Base of the statements that manage users, roles, privileges, packages and labels.
 */
public abstract class AuthorizationStatement extends Statement {

  /**
   * The constructor is protected, so only the concrete authorization statements are built.
   */
  protected AuthorizationStatement(ParseTreeInfo pt) {
    super(pt);
  }
}
