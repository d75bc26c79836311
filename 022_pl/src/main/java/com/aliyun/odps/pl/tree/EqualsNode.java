/*
 * Evaluates an equality test by delegating conversion and comparison to Utils.compare4RelationExpr
 * and mapping its three outcomes to TRUE, FALSE or a boolean-typed NULL.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;
import com.aliyun.odps.pl.common.Utils;

public class EqualsNode extends DEPLNode {
  private DEPLNode lhs;
  private DEPLNode rhs;

  public EqualsNode(DEPLNode lhs, DEPLNode rhs) {
    this.lhs = lhs;
    this.rhs = rhs;
  }

  /**
   * Equality test; a null comparison result yields a NULL boolean, so NULL = x is NULL.
   */
  @Override
  public DEPLValue evaluate() throws DEPLException {
    DEPLValue left = lhs.evaluate();
    DEPLValue right = rhs.evaluate();
    // Throws when neither side converts to the other's type, e.g. bigint against string; bigint 1
    // against double 1.0 is compared as doubles.
    Integer compRes = Utils.compare4RelationExpr(left, right);
    if (compRes == null)
      return new DEPLValue("boolean", null);
    return new DEPLValue(compRes == 0);
  }

  public String toString() {
    return String.format("(%s = %s)", lhs, rhs);
  }
}
