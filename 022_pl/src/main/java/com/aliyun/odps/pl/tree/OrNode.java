/*
 * Computes a three-valued OR of two boolean sub-expressions. Both sides are always evaluated, so
 * an error on the right surfaces even when the left side is true.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;

public class OrNode extends DEPLNode {
  private DEPLNode lhs;
  private DEPLNode rhs;

  public OrNode(DEPLNode lhs, DEPLNode rhs) {
    this.lhs = lhs;
    this.rhs = rhs;
  }

  @Override
  public DEPLValue evaluate() throws DEPLException {
    DEPLValue left = lhs.evaluate();
    DEPLValue right = rhs.evaluate();

    if (!(left.isBoolean() && right.isBoolean())) {
      throw new DEPLException("ODPS-0220065: Illegal argument type - illegal expression: " + this
              + ", parameters' type should be boolean, but current got "
              + left.getType() + " and " + right.getType());
    }

    // True wins over null: true OR null is true, and false OR null is null. Only false OR false
    // reaches the last branch, which yields false.
    if ((!left.isNull() && left.asBoolean() == true) ||
        (!right.isNull() && right.asBoolean() == true)) {
      return new DEPLValue(true);
    } else if (left.isNull() || right.isNull()) {
      return new DEPLValue("boolean", null);
    } else {
      return new DEPLValue(left.asBoolean() && right.asBoolean());
    }
  }

  public String toString() {
    return String.format("(%s OR %s)", lhs, rhs);
  }
}
