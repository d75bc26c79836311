/*
 * Tests whether a sub-expression evaluates to null. A flag of true gives IS NULL and false gives
 * IS NOT NULL. The result is always a non-null boolean, and a value of any type is accepted.
 */
package com.aliyun.odps.pl.tree;

import com.aliyun.odps.pl.common.DEPLException;
import com.aliyun.odps.pl.common.DEPLValue;

public class IsNullNode extends DEPLNode {
  private DEPLNode param;
  private boolean flag;

  public IsNullNode(DEPLNode param, boolean flag) {
    this.param = param;
    this.flag = flag;
  }

  @Override
  public DEPLValue evaluate() throws DEPLException {
    DEPLValue value = param.evaluate();
    return new DEPLValue( flag ? value.isNull() : !value.isNull() );
  }

  public String toString() {
    return String.format("(%s IS%s NULL)", param, (flag ? "" : " NOT"));
  }
}
