/*
 * Reports whether any visited call, or any of its direct operands, has one of the given
 * `SqlKind`s. The override does not visit operands further, so deeper nesting is not checked. The
 * flag stays set across visits until `clear` is called, so one instance can test several
 * expressions together.
 */
package com.aliyun.odps.lot.cbo.utils;

import java.util.Collection;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;

public class ContainSqlKindUtil extends RexVisitorImpl<Void> {

  private final Collection<SqlKind> kinds;
  private boolean isContain;

  public ContainSqlKindUtil(Collection<SqlKind> kinds) {
    super(true);
    this.kinds = kinds;
    isContain = false;
  }

  @Override
  public Void visitCall(RexCall call) {
    isContain |= call.isA(kinds);
    for (RexNode op : call.getOperands()) {
      isContain |= op.isA(kinds);
    }
    return null;
  }

  public boolean isContain() {
    return isContain;
  }

  public void clear() {
    isContain = false;
  }
}
