/*
 * Logical multi-way hash-join node built on HashJoin. It keeps the left-most parent, its hash
 * keys, the join items and the position of the input marked as the big one.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.core.HashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public class LogicalHashJoin extends HashJoin implements OdpsRel {
  public LogicalHashJoin(RelOptCluster cluster, RelTraitSet traitSet, int leftMostParent,
                           List<RexNode> leftMostParentHashKeys, List<OdpsJoinItem> joinItems,
                           int theBigOne,
                           List<RelNode> inputs, RelDataType rowType) {
    super(cluster, traitSet, leftMostParent, leftMostParentHashKeys, joinItems, theBigOne, inputs, rowType);
  }

  /**
   * Requires at least one input; the node takes the first input's cluster and a simplified
   * Convention.NONE trait set.
   */
  public static LogicalHashJoin create(int leftMostParent, List<RexNode> leftMostParentHashKeys,
      List<OdpsJoinItem> joinItems,
      int theBigOne,
      List<RelNode> inputs, RelDataType rowType) {
    assert inputs.size() > 0;
    final RelOptCluster cluster = inputs.get(0).getCluster();
    final RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE).simplify();

    return new LogicalHashJoin(cluster, traitSet, leftMostParent, leftMostParentHashKeys, joinItems, theBigOne, inputs, rowType);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // Carries the big-input position over through getTheBigOnePos, so copies made with new inputs
    // or traits keep the same choice.
    return new LogicalHashJoin(
        getCluster(), traitSet, this.leftMostParent, this.leftMostParentJoinKeys, this.joinItems,
        getTheBigOnePos(),
        inputs, this.rowType);
  }
}
