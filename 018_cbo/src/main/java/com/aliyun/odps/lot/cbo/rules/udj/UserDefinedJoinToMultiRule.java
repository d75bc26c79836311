/*
 * Rewrites one matched user-defined join as an equivalent two-input multi-join. Both inputs are
 * marked INNER, the original condition becomes the join filter, and the user-defined join info
 * supplies each side's row type, expressions, parameters and collation. refCounts splits the
 * condition's per-field reference counts into one list per input, keyed 0 for left and 1 for
 * right. The new node is handed to the planner as a replacement for the join.
 */
package com.aliyun.odps.lot.cbo.rules.udj;

import com.aliyun.odps.lot.cbo.rel.core.UserDefineJoinInfo;
import com.aliyun.odps.lot.cbo.rel.core.UserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.odps.LogicalUserDefinedMultiJoin;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;

/**
 * Turns a user-defined join into the multi-join form the user-defined join rules work on: its two
 * inputs, its condition as the join filter, and per input the row type, the expressions (sort keys
 * and parameters) and the collation its user-defined join info gives that side.
 */
public class UserDefinedJoinToMultiRule extends OdpsRelOptRule {

  /**
   * Shared instance; the constructor is private, so rule registration goes through this field.
   */
  public static final UserDefinedJoinToMultiRule INSTANCE = new UserDefinedJoinToMultiRule();

  private UserDefinedJoinToMultiRule() {
    // Fires only on user-defined joins still in the NONE convention, whatever their inputs are.
    super(operand(UserDefinedJoin.class, Convention.NONE, any()), "UserDefinedJoinToMultiRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    UserDefinedJoin join = call.rel(0);
    UserDefineJoinInfo info = join.getUserDefineJoinInfo();
    RelNode left = join.getLeft();
    RelNode right = join.getRight();
    int nLeft = left.getRowType().getFieldCount();
    int nRight = right.getRowType().getFieldCount();
    // A join without a condition yields an empty list, so refCounts reports zero for every field.
    List<RexNode> conditions = join.getCondition() == null
        ? ImmutableList.of() : ImmutableList.of(join.getCondition());
    // The concatenation of left and right fields, passed apart from the join's own row type.
    RelDataType allRowType = join.getCluster().getTypeFactory()
        .createJoinType(left.getRowType(), right.getRowType());
    // Arrays.asList is used for the per-input lists that hold nulls, because Guava's
    // ImmutableList.of rejects null elements.
    RelNode multiJoin = new LogicalUserDefinedMultiJoin(
        join.getCluster(),
        ImmutableList.of(left, right),
        join.getCondition(),
        join.getRowType(),
        false,
        Arrays.asList(null, null),
        ImmutableList.of(JoinRelType.INNER, JoinRelType.INNER),
        Arrays.asList(null, null),
        refCounts(conditions, nLeft, nRight),
        null,
        info,
        ImmutableList.of(info.getLeftRowType(), info.getRightRowType()),
        ImmutableList.of(list(info.getLeftRexNode()), list(info.getRightRexNode())),
        ImmutableList.of(list(info.getLeftParam()), list(info.getRightParam())),
        Arrays.asList(info.getLeftCollation(), info.getRightCollation()),
        ImmutableList.of(info),
        allRowType);
    call.transformTo(multiJoin);
  }

  private static List<RexNode> list(List<RexNode> nodes) {
    // Substitutes an empty list for a side with no expressions or parameters.
    return nodes == null ? ImmutableList.of() : nodes;
  }

  /** How often the condition reads each field, per input. */
  private static Map<Integer, ImmutableIntList> refCounts(List<RexNode> conditions, int nLeft,
                                                          int nRight) {
    // Counts span the joined row, where right field i sits at nLeft + i; a condition reading an
    // index outside that range throws.
    final int[] counts = new int[nLeft + nRight];
    for (RexNode c : conditions) {
      // The deep visitor also walks into call operands, so references nested inside expressions
      // are counted too.
      c.accept(new RexVisitorImpl<Void>(true) {
        @Override
        public Void visitInputRef(RexInputRef ref) {
          counts[ref.getIndex()]++;
          return null;
        }
      });
    }
    Map<Integer, ImmutableIntList> map = new HashMap<>();
    // Example: nLeft = 2, nRight = 3 and the condition $1 = $3 give counts [0,1,0,1,0], so the
    // left list is [0,1] and the right list is [0,1,0].
    map.put(0, ImmutableIntList.of(Arrays.copyOfRange(counts, 0, nLeft)));
    map.put(1, ImmutableIntList.of(Arrays.copyOfRange(counts, nLeft, nLeft + nRight)));
    return map;
  }
}
