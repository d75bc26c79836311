/*
 * Window aggregate call that adds a name and a separate hasDistinct flag to Calcite's
 * RexWinAggCall. The parent always receives ordinal 0, and isDistinct is passed to the parent as
 * well as kept in a field here.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import java.util.List;

import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;

public class OdpsRexWinAggCall extends Window.RexWinAggCall {
  public String name;
  boolean hasDistinct;
  boolean isDistinct;

  public OdpsRexWinAggCall(SqlAggFunction aggFun, RelDataType type,
      List<RexNode> operands, boolean hasDistinct, boolean isDistinct, String alias) {
    super(aggFun, type, operands, 0, isDistinct);
    this.hasDistinct = hasDistinct;
    this.isDistinct = isDistinct;
    this.name = alias;
  }

  public boolean hasDistinct() {
    return hasDistinct;
  }

  public boolean isDistinct() {
    return isDistinct;
  }

  public String getName() {
    return name;
  }
}
