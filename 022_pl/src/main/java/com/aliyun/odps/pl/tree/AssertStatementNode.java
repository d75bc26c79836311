/*
 * Runs an ASSERT as a statement, turning anything but boolean TRUE into a script failure and
 * otherwise letting the enclosing block go on with NORMAL.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;
import com.aliyun.odps.pl.common.StatementResult;

/**
 * Fails the script unless the boolean expression is true; FALSE and NULL both fail.
 */
public class AssertStatementNode extends DEPLNode {
  private DEPLNode expression;

  public AssertStatementNode(DEPLNode expression) {
    this.expression = expression;
  }

  public StatementResult process() throws DEPLException {
    DEPLValue value = expression.evaluate();
    // The type is checked first, so a non-boolean value reports 0220065 rather than an assertion
    // failure; a boolean-typed NULL passes here and fails below.
    if (!value.isBoolean()) {
      throw new DEPLException("ODPS-0220065: Illegal argument type - illegal expression `"
          + expression + "` inside assert statement, expression return type should be boolean, "
          + "but current got " + value.getType());
    }
    if (value.isNull() || !value.asBoolean()) {
      // The message carries this node's text, e.g. assert (X > 1), followed by the value that was
      // found.
      throw new DEPLException("ODPS-0220095: Assertion failed - " + this + ", got " + value);
    }
    return StatementResult.NORMAL;
  }

  public String toString() {
    return String.format("assert %s", expression);
  }
}
