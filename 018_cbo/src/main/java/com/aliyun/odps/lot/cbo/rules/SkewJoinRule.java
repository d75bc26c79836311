/*
 * Splits an inner equi-join in which exactly one input is estimated as skewed on its join keys
 * into two joins whose results are concatenated. SKEW screens candidate joins, and skewed() gives
 * the estimate using row counts, distinct counts and top-K value statistics from the metadata
 * query. onMatch takes the top-K values of the skewed side's key columns as literal lists. It
 * filters both inputs with IN and NOT IN over those same lists, joins the IN halves with a map
 * join that is told the skewed side, joins the NOT IN halves with an ordinary join, and replaces
 * the original with a UNION ALL of the two.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.core.MapJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalMapJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.SemiJoin;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Splits an inner join with exactly one skewed side into a map join over the skewed
 * key values and a regular join over the remaining values, combined by a union.
 */
public class SkewJoinRule extends OdpsRelOptRule {
  private static final Log LOG = LogFactory.getLog(SkewJoinRule.class);

  private static final Predicate<Join> SKEW = input -> {
    assert input != null;
    if (input.getJoinType() != JoinRelType.INNER) {
      return false;
    }
    if (input instanceof MapJoin) {
      return false;
    }
    if (input instanceof SemiJoin) {
      return false;
    }
    // only equal condition can be rewritten
    RelNode left = input.getLeft();
    RelNode right = input.getRight();
    RexNode condition = input.getCondition();
    OdpsRelOptUtils.JoinConditionSplitRes res = OdpsRelOptUtils.analyzeJoinCondition(
        left, right, condition, null, input.getJoinType(), true, true, true);
    if (!res.getNonEqualExprs().isEmpty()) {
      return false;
    }
    RelOptUtil.InputFinder inputFinder = new RelOptUtil.InputFinder();
    for (RexNode n : res.getLeftJoinKeys()) {
      n.accept(inputFinder);
    }
    // Left key expressions already use the left input's field positions, so their bits need no
    // shift.
    ImmutableBitSet leftKeys = inputFinder.inputBitSet.build();
    final int leftCols = left.getRowType().getFieldCount();

    inputFinder = new RelOptUtil.InputFinder();
    for (RexNode n : res.getRightJoinKeys()) {
      n.accept(inputFinder);
    }
    // Right key references are positions in the combined join row, so they are shifted down by the
    // left width; with 3 left columns, $4 becomes right column 1.
    ImmutableBitSet rightKeys = inputFinder.inputBitSet.build().shift(-leftCols);

    // Comparing the two Boolean results means the rule fires only when exactly one side is skewed;
    // if both or neither are, the join is left alone.
    return !skewed(left, leftKeys).equals(skewed(right, rightKeys));
  };

  public static final RelOptRule INSTANCE = new SkewJoinRule();

  /**
   * Checks key columns in order and returns true at the first top-K value that is marked as forced
   * skew or whose count is large relative to the column's average rows per value; it returns false
   * as soon as a key column has no top-K statistics.
   */
  private static Boolean skewed(RelNode rel, Iterable<Integer> keys) {
    OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    double rowCount = mq.getRowCount(rel);
    for (Integer key : keys) {
      ImmutableBitSet mask = ImmutableBitSet.of(key);
      Map<Object, Double> topK = mq.getTopKValue(rel, mask);
      if (topK == null || topK.isEmpty()) {
        return false;
      }
      Double distinctRowCount = mq.getDistinctRowCount(rel, mask, null);
      if (distinctRowCount == null) {
        // When the distinct count is unknown, half the rows are assumed distinct, which gives a
        // density of 2.
        distinctRowCount = rowCount / 2;
      }
      // Average rows per distinct value; 1000 rows over 100 distinct values gives a density of 10.
      double density = rowCount / distinctRowCount;
      double ratio = OdpsRelContext.getInstance(rel.getCluster()).getConfig().getSkewJoinRatio();
      for (double e : topK.values()) {
        // An infinite count marks the column as skewed regardless of the numbers; the configured
        // skew info is only logged.
        if (e == Double.POSITIVE_INFINITY) {
          String skewJoinInfo = OdpsRelContext.getInstance(rel.getCluster()).getConfig().get("odps.sql.skewinfo", "");
          LOG.info("Skew Join enable because of the skew join flag: " + skewJoinInfo);
          return true;
        }
        // Top-K counts larger than the whole row count are ignored.
        if (rowCount < e) {
          continue;
        }
        // Example: top value count 500 and density 10 give 50, so the side counts as skewed when
        // the configured ratio is below 50.
        if (e / density > ratio) {
          LOG.info("Skew Join enable:" + rel + " density:" + density + " topK:" + e);
          return true;
        }
      }
    }
    return false;
  }

  private SkewJoinRule() {
    super(operand(Join.class, Convention.NONE, SKEW, any()), "SkewJoinRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Join join = call.rel(0);
    RelNode left = join.getLeft();
    RelNode right = join.getRight();
    RexNode condition = join.getCondition();
    OdpsRelOptUtils.JoinConditionSplitRes res = OdpsRelOptUtils.analyzeJoinCondition(
        left, right, condition, null, join.getJoinType(), true, true, true);
    final int leftCols = left.getRowType().getFieldCount();
    // The key columns are listed pair by pair, so the n-th left and right key columns are the two
    // sides of one equality and are filtered by the same skew values.
    List<Integer> leftKeys = new ArrayList<>();
    List<Integer> rightKeys = new ArrayList<>();
    for (Pair<RexNode, RexNode> keys : Pair.zip(res.getLeftJoinKeys(), res.getRightJoinKeys())) {
      leftKeys.addAll(RelOptUtil.InputFinder.bits(keys.left).asList());
      rightKeys.addAll(RelOptUtil.InputFinder.bits(keys.right).shift(-leftCols).asList());
    }

    boolean leftSkew;
    List<List<RexNode>> skewValuesList;

    // SKEW guarantees exactly one side is skewed, so when the left is not, the right is; the
    // values come only from the skewed side but filter both sides.
    if (skewed(left, leftKeys)) {
      // left side is skewed
      leftSkew = true;
      skewValuesList = getSkewValues(left, leftKeys);
    } else {
      leftSkew = false;
      skewValuesList = getSkewValues(right, rightKeys);
    }

    // Both sides use the same value lists, and list i belongs to key position i on either side, so
    // matching rows land in the same half.
    RexNode leftInCondition = buildInCondition(left, leftKeys, skewValuesList);
    RexNode leftNotInCondition = buildNotInCondition(left, leftKeys, skewValuesList);
    RexNode rightInCondition = buildInCondition(right, rightKeys, skewValuesList);
    RexNode rightNotInCondition = buildNotInCondition(right, rightKeys, skewValuesList);

    RelNode leftInFilter = call.builder().push(left).filter(leftInCondition).build();
    RelNode leftNotInFilter = call.builder().push(left).filter(leftNotInCondition).build();
    RelNode rightInFilter = call.builder().push(right).filter(rightInCondition).build();
    RelNode rightNotInFilter = call.builder().push(right).filter(rightNotInCondition).build();

    // The last argument is 0 when the left input is the skewed one and 1 otherwise.
    RelNode skewSideJoin = LogicalMapJoin.create(leftInFilter, rightInFilter, condition,
        join.getJoinType(), join.getVariablesSet(), leftSkew ? 0 : 1);

    OdpsLogicalJoin notSkewSideJoin = OdpsLogicalJoin.create(
        leftNotInFilter, rightNotInFilter, condition,
        join.getJoinType(), join.getVariablesSet(), false);

    // union(true) is UNION ALL, so rows from both halves are kept without duplicate elimination.
    RelNode union = call.builder().push(skewSideJoin).push(notSkewSideJoin).union(true).build();
    call.transformTo(union);
  }

  /**
   * Builds one literal list per key column, in joinKeys order, from the keys of that column's
   * top-K map, typed as the column's own type.
   */
  private List<List<RexNode>> getSkewValues(RelNode relNode, List<Integer> joinKeys) {
    RexBuilder rexBuilder = relNode.getCluster().getRexBuilder();
    OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();
    List<List<RexNode>> skewValuesList = Lists.newArrayList();
    for (Integer joinKey : joinKeys) {
      List<RexNode> skewValues = new ArrayList<>();
      for (Object value : mq.getTopKValue(relNode, ImmutableBitSet.of(joinKey)).keySet()) {
        RelDataType type = relNode.getRowType().getFieldList().get(joinKey).getType();
        skewValues.add(rexBuilder.makeLiteral(value, type, false));
      }
      skewValuesList.add(skewValues);
    }
    return skewValuesList;
  }

  /**
   * Produces "col IN (values)" for each key column and ANDs them when there is more than one, so a
   * row passes only if every key is among its column's skew values.
   */
  private RexNode buildInCondition(RelNode node, List<Integer> joinKeys, List<List<RexNode>> skewValuesList) {
    RexBuilder rexBuilder = node.getCluster().getRexBuilder();
    List<RexNode> columnConditions = Lists.newArrayList();

    for (Ord<Integer> i : Ord.zip(joinKeys)) {
      List<RexNode> operands = Lists.newArrayList();
      operands.add(rexBuilder.makeInputRef(node, i.getValue()));
      // Ord's key is the position in joinKeys, which selects that column's value list from
      // skewValuesList.
      operands.addAll(skewValuesList.get(i.getKey()));
      columnConditions.add(rexBuilder.makeCall(OdpsSqlStdOperatorTable.IN, operands));
    }
    // A single key column yields the bare IN call, with no AND wrapper.
    if (columnConditions.size() == 1) {
      return columnConditions.get(0);
    }
    return rexBuilder.makeCall(OdpsSqlStdOperatorTable.AND, columnConditions);
  }

  private RexNode buildNotInCondition(RelNode node, List<Integer> joinKeys, List<List<RexNode>> skewValuesList) {
    RexBuilder rexBuilder = node.getCluster().getRexBuilder();
    List<RexNode> columnConditions = Lists.newArrayList();

    for (Ord<Integer> i : Ord.zip(joinKeys)) {
      List<RexNode> operands = Lists.newArrayList();
      operands.add(rexBuilder.makeInputRef(node, i.getValue()));
      operands.addAll(skewValuesList.get(i.getKey()));
      // Each key column is negated separately and the results are ORed. The rows kept are those
      // with at least one key outside its skew list.
      columnConditions.add(rexBuilder.makeCall(OdpsSqlStdOperatorTable.NOT,
          rexBuilder.makeCall(OdpsSqlStdOperatorTable.IN, operands)));
    }
    // With one key column the bare NOT(IN) is returned, with no OR wrapper.
    if (columnConditions.size() == 1) {
      return columnConditions.get(0);
    }
    return rexBuilder.makeCall(OdpsSqlStdOperatorTable.OR, columnConditions);
  }
}
