/*
 * Evaluates a logical AND of two boolean expressions using SQL three-valued logic, choosing among
 * FALSE, a boolean-typed NULL and TRUE.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;

public class AndNode extends DEPLNode {
  private DEPLNode lhs;
  private DEPLNode rhs;

  public AndNode(DEPLNode lhs, DEPLNode rhs) {
    this.lhs = lhs;
    this.rhs = rhs;
  }

  @Override
  public DEPLValue evaluate() throws DEPLException {
    // Both operands are evaluated before any check, so there is no short-circuit: an error raised
    // by the right side surfaces even when the left is FALSE.
    DEPLValue left = lhs.evaluate();
    DEPLValue right = rhs.evaluate();

    if (!(left.isBoolean() && right.isBoolean())) {
      throw new DEPLException("ODPS-0220065: Illegal argument type - illegal expression: " + this
              + ", parameters' type should be boolean, but current got "
              + left.getType() + " and " + right.getType());
    }

    // A false side wins even when the other is NULL; otherwise any NULL makes the result NULL.
    if ((!left.isNull() && !left.asBoolean()) || (!right.isNull() && !right.asBoolean())) {
      // For example FALSE AND NULL gives FALSE here, TRUE AND NULL falls to the NULL branch, and
      // only TRUE AND TRUE reaches TRUE.
      return new DEPLValue(false);
    } else if (left.isNull() || right.isNull()) {
      return new DEPLValue("boolean", null);
    } else {
      return new DEPLValue(true);
    }
  }

  public String toString() {
    return String.format("(%s AND %s)", lhs, rhs);
  }
}
