/*
 * Estimates distinct row counts for Calcite relational nodes in the cost-based optimizer. SOURCE
 * registers these overloads reflectively, so RelMetadataQuery calls the most specific one for each
 * node's class. Table scans read per-column NDV statistics, record the non-partition columns they
 * used in the cluster's shared ColumnStatRef, and combine the counts by product or by maximum,
 * depending on the configured joint mode. The other handlers translate the group key and predicate
 * into their inputs' terms and recurse through mq. A null result means no estimate and propagates
 * to callers.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.freeride.ColumnStatRef;
import com.aliyun.odps.lot.cbo.plan.OdpsColMetadata;
import com.aliyun.odps.lot.cbo.rel.OdpsFilter;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalUserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SemiJoin;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdDistinctRowCount;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;

public class OdpsRelMdDistinctRowCount extends RelMdDistinctRowCount {

  /**
   * Binds Calcite's DISTINCT_ROW_COUNT metadata method to one shared instance of this class, so
   * the overloads below are chosen by node type at dispatch.
   */
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider
          .reflectiveSource(BuiltInMethod.DISTINCT_ROW_COUNT.method,
                            new OdpsRelMdDistinctRowCount());

  /**
   * Returns the joint column NDV, capped at the scan's row count and scaled by the predicate's
   * selectivity, or null when any needed statistic is missing or negative.
   */
  public Double getDistinctRowCount(TableScan rel,
                                    RelMetadataQuery mq,
                                    ImmutableBitSet groupKey,
                                    RexNode predicate) {
    // An empty key counts as one distinct row, and the predicate is not applied here.
    if (groupKey.isEmpty()) {
      return 1D;
    }

    ColumnStatRef csRef = OdpsRelContext.getInstance(rel.getCluster()).getColumnStatRef();
    List<String> colNameLst = Lists.newArrayList();
    for (Integer idObj : groupKey) {
      int i = idObj;
      assert i < rel.getRowType().getFieldCount();
      String colName = rel.getRowType().getFieldList().get(i).getName();
      colNameLst.add(colName);
      // The table must be an OdpsRelOptTable; any other table type fails the cast.
      OdpsRelOptTable tbl = (OdpsRelOptTable) rel.getTable();
      // Partition columns are not recorded in ColumnStatRef, but they are still added to
      // colNameLst and looked up.
      if (!tbl.getTable().getPartitionColumnNames().contains(colName)) {
        csRef.addColumnStatRef(tbl.getName(), colName, ColumnStatRef.ColumnStatItem.NDV);
      }
    }

    List<OdpsColMetadata> colStats = ((OdpsRelOptTable) rel.getTable()).getColStats(colNameLst);
    // Missing statistics, or fewer of them than requested columns, give no estimate rather than a
    // partial one.
    if (colStats == null || colStats.size() != colNameLst.size()) {
      return null;
    }

    Double rowCount = mq.getRowCount(rel);
    // guess the distinct count
    List<Double> allDistinct = Lists.newArrayList();
    for (OdpsColMetadata cStat : colStats) {
      // A negative count marks an unknown NDV.
      if (cStat.getCountDistinct() < 0) {
        return null;
      }
      allDistinct.add(cStat.getCountDistinct());
    }
    String jointMode = OdpsRelContext.getInstance(rel.getCluster()).getConfig().getDistinctJointMode();
    Double res = getJointDistinctValue(allDistinct, jointMode);

    // Example: NDVs 100 and 50, rowCount 1000, selectivity 0.1. In "multiple" mode this is
    // min(5000, 1000) * 0.1 = 100; in max mode it is min(100, 1000) * 0.1 = 10.
    return res == null ? null  : Math.min(res, rowCount) *
      OdpsPredicateSelectivityEstimator.estimateSelectivity(predicate, rel, mq);

  }

  /**
   * Mode "multiple" (any case) multiplies the counts, and any other non-null mode takes the
   * maximum, e.g. [3, 4] gives 12 or 4. An empty or null list gives null.
   */
  private Double getJointDistinctValue(List<Double> allDistinct, String jointMode) {
    if (allDistinct == null || allDistinct.size() == 0) {
      return null;
    }

    if (jointMode.equalsIgnoreCase("multiple")) {
      double result = 1D;
      for (Double val : allDistinct) {
        // In product mode, one unknown count makes the whole product unknown.
        if (val == null || val < 0) {
          return null;
        }
        result *= val;
      }
      return result;
    } else {
      // use max
      Collections.sort(allDistinct);
      return allDistinct.get(allDistinct.size() - 1);
    }
  }

  @Override
  public Double getDistinctRowCount(Join rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
                                    RexNode predicate) {
    // User-defined joins have no distinct-count estimate; every other join uses Calcite's default.
    if (rel instanceof LogicalUserDefinedJoin) {
      return null;
    } else {
      return super.getDistinctRowCount(rel, mq, groupKey, predicate);
    }
  }

  public Double getDistinctRowCount(Aggregate rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
                                    RexNode predicate) {
    // Work is needed only for a non-empty key or a predicate that is not trivially true; otherwise
    // the answer is one row.
    if ((predicate != null && (!predicate.isAlwaysTrue()))
        || !groupKey.isEmpty()) {
      final List<RexNode> notPushable = new ArrayList<RexNode>();
      final List<RexNode> pushable = new ArrayList<RexNode>();
      // Predicate conjuncts that reference only the given group columns are pushed to the input;
      // the rest are applied later as selectivity.
      RelOptUtil.splitFilters(rel.getGroupSet(), predicate, pushable, notPushable);
      RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
      RexNode childPreds = RexUtil.composeConjunction(rexBuilder, pushable, true);
      // With assertions disabled, an Aggregate that is not an OdpsLogicalAggregate fails the cast
      // on the next line.
      assert rel instanceof OdpsLogicalAggregate;
      // If any key reaches an aggregate-result or indicator column, the estimate is the
      // aggregate's row count times the full predicate's selectivity. That path still needs the
      // input to have an estimate for the group set.
      if (!groupKeyIntersectAggregateColumn(groupKey, rel.getGroupCount(),
                                            ((OdpsLogicalAggregate) rel).hasGroupingSets())) {
        if (mq.getDistinctRowCount(rel.getInput(), rel.getGroupSet(), null) == null) {
          return null;
        }
        return mq.getRowCount(rel) *
               OdpsPredicateSelectivityEstimator.estimateSelectivity(predicate, null, null);
      }
      // Otherwise the output keys are mapped to input columns and the child estimate is taken
      // under the pushable predicates.
      ImmutableBitSet.Builder childKey = ImmutableBitSet.builder();
      OdpsRelMdUtils.setAggChildKeys(groupKey, rel, childKey);
      Double distinctRowCount = mq.getDistinctRowCount(rel.getInput(), childKey.build(), childPreds);
      if (distinctRowCount == null) {
        return null;
      }
      if (notPushable.isEmpty()) {
        return distinctRowCount;
      }
      RexNode preds = RexUtil.composeConjunction(rexBuilder, notPushable, true);
      return distinctRowCount *
             OdpsPredicateSelectivityEstimator.estimateSelectivity(preds, null, null);
    } else {
      return 1.0;
    }
  }

  /**
   * Same flow as the Aggregate overload, but it reads the indicator flag from rel.indicator and
   * maps keys with this class's setAggChildKeys.
   */
  public Double getDistinctRowCount(AbstractAggregate rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
                                    RexNode predicate) {
    if ((predicate != null && (!predicate.isAlwaysTrue()))
        || !groupKey.isEmpty()) {
      final List<RexNode> notPushable = new ArrayList<RexNode>();
      final List<RexNode> pushable = new ArrayList<RexNode>();
      RelOptUtil.splitFilters(rel.getGroupSet(), predicate, pushable, notPushable);
      RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
      RexNode childPreds = RexUtil.composeConjunction(rexBuilder, pushable, true);
      if (!groupKeyIntersectAggregateColumn(groupKey, rel.getGroupCount(),
                                            rel.indicator)) {
        if (mq.getDistinctRowCount(rel.getInput(), rel.getGroupSet(), null) == null) {
          return null;
        }
        return mq.getRowCount(rel) *
               OdpsPredicateSelectivityEstimator.estimateSelectivity(predicate, null, null);
      }
      ImmutableBitSet.Builder childKey = ImmutableBitSet.builder();
      setAggChildKeys(groupKey, rel, childKey);
      Double distinctRowCount = mq.getDistinctRowCount(rel.getInput(), childKey.build(), childPreds);
      if (distinctRowCount == null) {
        return null;
      }
      if (notPushable.isEmpty()) {
        return distinctRowCount;
      }
      RexNode preds = RexUtil.composeConjunction(rexBuilder, notPushable, true);
      return distinctRowCount *
             OdpsPredicateSelectivityEstimator.estimateSelectivity(preds, null, null);
    } else {
      return 1.0;
    }
  }

  /**
   * True only when every key index lies below the first aggregate column. That column is at
   * groupCount, or groupCount + 1 when an indicator column follows the groups. For example,
   * groupCount 2 with the flag set puts aggregates at 3, so {0, 3} gives false; an empty key gives
   * true.
   */
  private boolean groupKeyIntersectAggregateColumn(ImmutableBitSet groupKey, int groupCount,
                                                   boolean hasGroupingSets) {
    int aggregateColumnStartIndex = hasGroupingSets ? groupCount + 1 : groupCount;
    for (Integer key : groupKey) {
      if (key >= aggregateColumnStartIndex) {
        return false;
      }
    }
    return true;
  }

  /**
   * Maps aggregate output positions to the input columns they read. Group positions go through the
   * group set, and aggregate positions go to their call's arguments.
   */
  public static void setAggChildKeys(ImmutableBitSet groupKey,
                                     AbstractAggregate aggRel,
                                     ImmutableBitSet.Builder childKey) {
    List<AggregateCall> aggCalls = aggRel.getAggCallList();
    Map<Integer, AggregateCall> idx2Call = Maps.newHashMap();

    int i = aggRel.getGroupCount();
    for (AggregateCall call : aggCalls) {
      // A call whose type is a partial-aggregate struct takes one output position per struct
      // field, all mapped to the same call. Example: groupCount 2, a two-field partial call, then
      // count(x) gives positions 2 and 3 for the first call and 4 for count.
      if (OdpsRexUtil.isAggregatePartialStruct(call.getType())) {
        for (RelDataTypeField ignored : call.getType().getFieldList()) {
          idx2Call.put(i, call);
          ++i;
        }
        continue;
      }
      idx2Call.put(i, call);
      ++i;
    }

    for (Integer bitObj : groupKey) {
      int bit = bitObj;
      if (bit < aggRel.getGroupCount()) {
        // Output group position n is the n-th set bit of the group set, e.g. group set {3, 7} maps
        // key 1 to input column 7.
        childKey.set(aggRel.getGroupSet().nth(bit));
      } else {
        // The indicator column has no input column to map, so it is skipped.
        if (aggRel.indicator && bit == aggRel.getGroupCount()) {
          continue;
        }
        // Every key must fall within the mapped positions; an unmapped position yields a null call
        // here.
        AggregateCall agg = idx2Call.get(bit);
        // A call with no arguments, such as COUNT(*), adds no child columns.
        for (Integer arg : agg.getArgList()) {
          childKey.set(arg);
        }
      }
    }
  }

  /**
   * Splits the key into per-input slices, estimates each slice with no predicate, and combines the
   * slices by the joint mode. The result goes through numDistinctVals with the join's row count
   * and is scaled by the predicate's selectivity.
   */
  public Double getDistinctRowCount(MultiJoin rel, RelMetadataQuery mq,
                                    ImmutableBitSet groupKey, RexNode predicate) {
    if ((predicate != null && (!predicate.isAlwaysTrue()))
        || !groupKey.isEmpty()) {
      List<RelNode> inputs = rel.getInputs();
      int offset = 0;

      List<Double> allDistinct = Lists.newArrayList();
      for (RelNode i : inputs) {
        int numFields = i.getRowType().getFieldCount();
        // Example: inputs of 3 and 4 fields with key {1, 5}. The first mask is {1}; the second is
        // [3, 7) ∩ {1, 5} = {5}, shifted by -3 to {2}.
        ImmutableBitSet mask =
            ImmutableBitSet
                .range(offset, offset + numFields)
                .intersect(groupKey)
                .shift(-offset);

        if (mask.cardinality() > 0) {
          Double distinct = mq.getDistinctRowCount(i, mask, null);
          // Inputs without an estimate are dropped. If every input is dropped, the combined value
          // and the result are null.
          if (distinct != null) {
            allDistinct.add(distinct);
          }
        }

        offset += numFields;
      }

      String jointMode = OdpsRelContext.getInstance(rel.getCluster()).getConfig().getDistinctJointMode();
      Double res = getJointDistinctValue(allDistinct, jointMode);

      return res == null ? null : OdpsRelMdUtils.numDistinctVals(res, mq.getRowCount(rel)) *
                           OdpsPredicateSelectivityEstimator.estimateSelectivity(predicate, null, null);
    } else {
      return 1.0;
    }
  }

  /**
   * Same slicing and combining as the MultiJoin overload, applied to OdpsMultiJoin inputs.
   */
  public Double getDistinctRowCount(OdpsMultiJoin rel, RelMetadataQuery mq,
                                    ImmutableBitSet groupKey, RexNode predicate) {
    if ((predicate != null && (!predicate.isAlwaysTrue()))
        || !groupKey.isEmpty()) {
      List<RelNode> inputs = rel.getInputs();
      int offset = 0;

      List<Double> allDistinct = Lists.newArrayList();
      for (RelNode i : inputs) {
        int numFields = i.getRowType().getFieldCount();
        ImmutableBitSet mask =
            ImmutableBitSet
                .range(offset, offset + numFields)
                .intersect(groupKey)
                .shift(-offset);

        if (mask.cardinality() > 0) {
          Double distinct = mq.getDistinctRowCount(i, mask, null);
          if (distinct != null) {
            allDistinct.add(distinct);
          }
        }

        offset += numFields;
      }

      String jointMode = OdpsRelContext.getInstance(rel.getCluster()).getConfig().getDistinctJointMode();
      Double res = getJointDistinctValue(allDistinct, jointMode);

      return res == null ? null : OdpsRelMdUtils.numDistinctVals(res, mq.getRowCount(rel)) *
                                  OdpsPredicateSelectivityEstimator.estimateSelectivity(predicate, null, null);
    } else {
      return 1.0;
    }
  }

  /**
   * Streamline read and write nodes pass the request through to their input unchanged.
   */
  public Double getDistinctRowCount(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq,
                                    ImmutableBitSet groupKey, RexNode predicate) {
    return mq.getDistinctRowCount(rel.getInput(), groupKey, predicate);
  }

  public Double getDistinctRowCount(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq,
                                    ImmutableBitSet groupKey, RexNode predicate) {
    return mq.getDistinctRowCount(rel.getInput(), groupKey, predicate);
  }

  public Double getDistinctRowCount(Values rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
                                    RexNode predicate) {
    // Returns the literal tuple count, whatever the key and predicate.
    return (double) rel.getTuples().size();
  }

  public Double getDistinctRowCount(Project rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
                                    RexNode predicate) {
    if (((predicate != null) && (!predicate.isAlwaysTrue()))
        || !groupKey.isEmpty()) {
      ImmutableBitSet.Builder baseCols = ImmutableBitSet.builder();
      ImmutableBitSet.Builder projCols = ImmutableBitSet.builder();
      List<RexNode> projExprs = rel.getProjects();
      // Keys that are plain input references go to baseCols as input indexes; computed expressions
      // go to projCols.
      RelMdUtil.splitCols(projExprs, groupKey, baseCols, projCols);

      final List<RexNode> notPushable = new ArrayList<RexNode>();
      final List<RexNode> pushable = new ArrayList<RexNode>();
      RelOptUtil.splitFilters(
          ImmutableBitSet.range(rel.getRowType().getFieldCount()),
          predicate, pushable, notPushable);
      RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
      RexNode childPred =
          RexUtil.composeConjunction(rexBuilder, pushable, true);

      RexNode modifiedPred;
      // composeConjunction returns null for an empty list, so the child then sees no predicate.
      if (childPred == null) {
        modifiedPred = null;
      } else {
        // Rewrites the pushable predicate in terms of the input's columns so the child can
        // evaluate it.
        modifiedPred = RelOptUtil.pushPastProject(childPred, rel);
      }

      // distinctRowCount estimates the number of unique values of the
      // baseCols
      Double distinctRowCount = mq.getDistinctRowCount(rel.getInput(),
                                                       baseCols.build(), modifiedPred);

      if (distinctRowCount == null) {
        return null;
      } else if (!notPushable.isEmpty()) {
        RexNode preds =
            RexUtil.composeConjunction(rexBuilder, notPushable, true);
        distinctRowCount *=
            OdpsPredicateSelectivityEstimator.estimateSelectivity(preds, null, null);
      }

      // A key containing any computed column gives null, even when the base columns had an
      // estimate.
      if (projCols.cardinality() == 0) {
        return distinctRowCount;
      } else {
        // distinct count of computed projection columns is not estimated
        return null;
      }
    } else {
      return 1.0;
    }
  }

  public Double getDistinctRowCount(RelSubset rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
                                    RexNode predicate) {
    // Uses the subset's best plan when one is chosen, and otherwise the original node.
    return mq.getDistinctRowCount(Util.first(rel.getBest(), rel.getOriginal()), groupKey,
                                  predicate);
  }

  public Double getDistinctRowCount(SemiJoin rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
                                    RexNode predicate) {
    if ((predicate != null) && (!predicate.isAlwaysTrue())
        || !groupKey.isEmpty()) {
      // The semi-join's filtering effect becomes a predicate on the left input, since only left
      // columns reach the output.
      RexNode newPred =
          RelMdUtil.makeSemiJoinSelectivityRexNode(mq, rel);
      // With no incoming predicate, the semi-join predicate is used alone.
      if (predicate != null) {
        RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
        newPred =
            rexBuilder.makeCall(
                SqlStdOperatorTable.AND,
                newPred,
                predicate);
      }

      return mq.getDistinctRowCount(rel.getLeft(), groupKey, newPred);
    } else {
      return 1.0;
    }
  }

  public Double getDistinctRowCount(Filter rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
                                    RexNode predicate) {
    if ((predicate != null) && (!predicate.isAlwaysTrue())
        || !groupKey.isEmpty()) {
      // An OdpsFilter with a precomputed selectivity scales the input's unfiltered estimate by it;
      // the incoming predicate is not applied on this path.
      if (rel instanceof OdpsFilter && ((OdpsFilter) rel).getSelectivity() != null) {
        Double inputDistinct = mq.getDistinctRowCount(rel.getInput(), groupKey, null);
        if (inputDistinct == null) {
          return null;
        }
        return inputDistinct
               * ((OdpsFilter) rel).getSelectivity();
      }
      // Otherwise the filter's condition is merged with the incoming predicate, and both are
      // pushed to the input.
      RexNode unionPreds =
          RelMdUtil.unionPreds(rel.getCluster().getRexBuilder(),
                               predicate,
                               rel.getCondition());
      return mq.getDistinctRowCount(rel.getInput(), groupKey, unionPreds);
    } else {
      return 1.0;
    }
  }
}
