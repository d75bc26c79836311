/*
 * Negates a boolean sub-expression with SQL null semantics. A non-boolean value raises a type
 * error, null stays a null boolean, and true and false are swapped.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;

public class NotNode extends DEPLNode {
  private DEPLNode param;

  public NotNode(DEPLNode param) {
    this.param = param;
  }

  @Override
  public DEPLValue evaluate() throws DEPLException {
    DEPLValue value = param.evaluate();

    // The type check runs before the null check, so a null of another type still fails.
    if (!value.isBoolean()) {
      throw new DEPLException("ODPS-0220065: Illegal argument type - illegal expression: " 
              + this + ", parameter's type should be boolean, but current got " + value.getType());
    }

    if (!value.isNull()) {
      return new DEPLValue(! value.asBoolean());
    }
    return new DEPLValue("boolean", null);
  }

  public String toString() {
    return String.format("(NOT %s)", param);
  }
}
