/*
 * Splits non-equality join conditions out of a two-input inner join into a filter above it, when
 * the optimizer config enables this. extractJoinNonEqualFilter checks the config, then asks
 * needExtractNonEqualFilter whether the join qualifies. If it does, it copies the join with
 * rebuilt join items and wraps that copy in an OdpsPhysicalFilter. The two compose helpers build
 * the AND-ed predicates for the join items and for the filter.
 */
package com.aliyun.odps.lot.cbo.utils;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalFilter;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;

public class JoinUtil {
  public static RelNode extractJoinNonEqualFilter(OdpsMultiJoin join) {
    OdpsRelContext relContext = OdpsRelContext.getInstance(join.getCluster());
    OptimizerConfig config = relContext.getConfig();
    if (!config.joinExtractNonEqualFilter()) {
      return join;
    }
    if (needExtractNonEqualFilter(join)) {
      RexBuilder rexBuilder = join.getCluster().getRexBuilder();
      // needExtractNonEqualFilter has only checked item 0, so only that item's non-equal
      // expressions, left filter and right filter are joined into the filter predicate.
      RexNode nonEqual = composeExprExceptEqualExpr(rexBuilder, join.getJoinItems().get(0));
      // The copy keeps the left-most parent join keys, the inputs and the derived row type; only
      // the join items change.
      RelNode newJoin = join.copy(
          join.getLeftMostParentJoinKeys(),
          joinItemWithoutNonEqual(rexBuilder, join.getJoinItems()),
          join.getInputs(),
          join.deriveRowType());
      // The join is inner and not a semi-join, so applying the extracted conditions as a filter
      // over the join's output still drops the rows they rejected before.
      return OdpsPhysicalFilter.create(newJoin, nonEqual);
    }
    return join;
  }

  /**
   * Rebuilds every item, not only the first, with the conjunction of its equality expressions as
   * the third argument and an empty list in the seventh position; the other fields are passed
   * through unchanged.
   */
  private static List<OdpsJoinItem> joinItemWithoutNonEqual(RexBuilder rexBuilder,
                                                            List<OdpsJoinItem> originItems) {
    List<OdpsJoinItem> newItems = Lists.newArrayList();
    for (OdpsJoinItem item : originItems) {
      newItems.add(new OdpsJoinItem(item.getParent(),
          item.getJoinType(),
          composeEqualExpr(rexBuilder, item),
          item.getEqualExprs(),
          item.getLeftFilter(),
          item.getRightFilter(),
          ImmutableList.of(),
          item.getJoinKeys(),
          item.getSemiJoinType()));
    }
    return newItems;
  }

  /**
   * True only when the join has exactly two inputs and its first item is INNER, has no semi-join
   * type and has at least one non-equal expression.
   */
  public static boolean needExtractNonEqualFilter(OdpsMultiJoin join) {
    if (join.getInputs().size() != 2) {
      return false;
    }
    OdpsJoinItem item = join.getJoinItems().get(0);
    if (item.getJoinType() != JoinRelType.INNER || item.getSemiJoinType() != null) {
      return false;
    } else {
      if (item.getNonEqualExprs().isEmpty()) {
        return false;
      } else {
        return true;
      }
    }
  }

  private static RexNode composeExprExceptEqualExpr(RexBuilder rexBuilder, OdpsJoinItem item) {
    List<RexNode> rexNodes = Lists.newArrayList();
    if (item.getNonEqualExprs() != null) {
      rexNodes.addAll(item.getNonEqualExprs());
    }
    if (item.getLeftFilter() != null) {
      rexNodes.addAll(item.getLeftFilter());
    }
    if (item.getRightFilter() != null) {
      rexNodes.addAll(item.getRightFilter());
    }
    // With nullOnEmpty set to true, an empty list yields null rather than a TRUE literal.
    return RexUtil.composeConjunction(rexBuilder, rexNodes, true);
  }

  private static RexNode composeEqualExpr(RexBuilder rexBuilder,
                                          OdpsJoinItem item) {
    List<RexNode> rexNodes = Lists.newArrayList();
    // Each equality expression builds its own comparison, passing its own isComparingNulls flag.
    item.getEqualExprs().forEach((s) -> rexNodes.add(s.composeEqualExpr(rexBuilder, s.isComparingNulls())));
    // An item with no equality expressions therefore gets a null condition.
    return RexUtil.composeConjunction(rexBuilder, rexNodes, true);
  }
}
