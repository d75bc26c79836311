/*
 * Rewrites a multi-stage aggregate chain so that a distinct call's columns are not shared with
 * group keys or with earlier distinct calls. The walk is bottom-up. The aggregate with a hash
 * stage is rebuilt over a new project that appends copies of the clashing columns, and the result
 * is held in newInput instead of being attached. Each aggregate above it, reached through a
 * streamline read over a streamline write, is then rebuilt on newInput with fresh write and read
 * nodes. The final phase puts its result where the old final aggregate sat. newInput, newHashAgg
 * and newPartialAgg carry state between visits, so the stages must arrive in the order hash,
 * partial, final.
 */
package com.aliyun.odps.lot.cbo.planner;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rules.AggregateRules;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

public class AggregateRewriter extends RelVisitor {
  //支持如Avg(Distinct ) , Agg( distinct ) PartialMergeAgg( distinct) 等Case

  RelNode newInput;

  /**
   * Counter shared by every rewrite this instance performs, so appended names do not repeat. For
   * example, two rewrites that each add two columns produce select_new_col_0 through
   * select_new_col_3.
   */
  int newColumnNameSuffix = 0;
  /**
   * Set only when clashes were found; the partial or final stage above takes its group set and
   * calls from here.
   */
  private AbstractAggregate newHashAgg;
  /**
   * Set by the partial phase of a THREE-method chain and read by the final phase that follows it.
   */
  private AbstractAggregate newPartialAgg;
  private static final String SELECT_NEW_COLUMN_NAME_PREFIX = "select_new_col_";

  @Override
  public void visit(RelNode node, int ordinal, RelNode parent) {
    super.visit(node, ordinal, parent);
    // Post-order: the hash-stage aggregate lower in the chain is handled before the partial and
    // final aggregates above it.
    if (isAggregate(node)) {
      AbstractAggregate aggregate = (AbstractAggregate) node;
      if (!(aggregate).getAggCallList().isEmpty()) {
        if (aggregate.hasHashStageForAggregateFunction()) {
          rewrite(aggregate);
        } else if (newInput != null) {
          rewrite(aggregate, ordinal, parent);
        }
      }
    }
  }

  private boolean isAggregate(RelNode node) {
    return node instanceof AbstractAggregate;
  }

  /*
    insert project except Agg call
  */
  private void rewrite(AbstractAggregate hashAgg) {
    // When the list is empty, nothing is built and newInput stays unset, so the stages above are
    // not rebuilt either.
    List<Pair<AggregateCall, List<Integer>>> conflictColumns = getConflictColumns(hashAgg);
    //AggregateCall -> ( ColumnId -> newColumns
    Map<AggregateCall, Map<Integer, Integer>> argResolveMaps = Maps.newHashMap();

    if (!conflictColumns.isEmpty()) {

      RexBuilder builder = hashAgg.getCluster().getRexBuilder();
      List<RexNode> projects = Lists.newArrayList();

      // The new project first passes every input column through unchanged, so existing ordinals
      // keep pointing at the same columns and only the appended ones are new.
      for (RelDataTypeField input : hashAgg.getInput().getRowType().getFieldList()) {
        projects.add(builder.makeInputRef(hashAgg.getInput(), input.getIndex()));
      }

      int newColumnNum = 0;

      for (Pair<AggregateCall, List<Integer>> pair : conflictColumns) {
        Map<Integer, Integer> resolveMap = Maps.newHashMap();

        for (Integer ordinal : pair.right) {
          projects.add(builder.makeInputRef(hashAgg.getInput(), ordinal));
          // Example: the input has 3 fields, the group set is {0}, and the calls are
          // COUNT(DISTINCT 1) and COUNT(DISTINCT 0, 1, 2). Columns 0 and 1 clash for the second
          // call, so they are appended as fields 3 and 4 and the map becomes {0->3, 1->4}.
          resolveMap.put(ordinal, newColumnNum + hashAgg.getInput().getRowType().getFieldCount());
          newColumnNum++;
        }

        argResolveMaps.put(pair.left, resolveMap);
      }

      RelDataType newRelDataType = deriveRelDataType(hashAgg.getInput(), projects, newColumnNum);
      OdpsPhysicalProject newProject = OdpsPhysicalProject.
          create(hashAgg.getInput(), projects, newRelDataType);

      List<AggregateCall> newAggCalls = Lists.newArrayList();
      for (AggregateCall aggregateCall : hashAgg.getAggCallList()) {
        OdpsAggregateCall aggCall = (OdpsAggregateCall) (aggregateCall);
        Map<Integer, Integer> resolveMap = argResolveMaps.get(aggCall);

        if (argResolveMaps.containsKey(aggCall)) {
          List<Integer> newArgList = Lists.newArrayList();
          // Continuing the example, args [0, 1, 2] become [3, 4, 2]. The call is recreated against
          // the project's row type so its types come from the new columns.
          for (Integer ordinal : aggCall.getArgList()) {
            if (resolveMap.containsKey(ordinal)) {
              newArgList.add(resolveMap.get(ordinal));
            } else {
              newArgList.add(ordinal);
            }
          }
          newAggCalls.add(OdpsAggregateCall.create(
              (OdpsSqlAggFunction) aggCall.getAggregation(),
              aggCall.isDistinct(),
                  newArgList,
              hashAgg.getGroupCount(),
              newProject.getRowType(),
              hashAgg.getCluster().getTypeFactory(),
              aggCall.name, aggCall.getStage(), aggCall.getConstantsMap(), aggCall.getArgTypes()));

        } else {
          // Calls without clashes keep their ordinals, which still point at the same pass-through
          // columns.
          newAggCalls.add(aggCall);
        }
      }

      AbstractAggregate newHashAgg = hashAgg.copy(newProject, hashAgg.getGroupSet(), newAggCalls);
      // Not attached to the plan yet; the partial or final stage above picks it up from newInput.
      this.newInput = newHashAgg;
      this.newHashAgg = newHashAgg;
    }
  }

  private RelDataType deriveRelDataType(RelNode input, List<RexNode> projects, int addColumnNum) {
    List<String> fieldNames = Lists.newArrayList(input.getRowType().getFieldNames());
    for (int i = 0; i < addColumnNum; i++) {
      // The post-increment advances the instance-wide counter, so numbering continues across
      // rewrites.
      fieldNames.add(SELECT_NEW_COLUMN_NAME_PREFIX + newColumnNameSuffix++);
    }

    return RexUtil.createStructType(input.getCluster().getTypeFactory(),projects,fieldNames);
  }

  private void rewrite(OdpsPhysicalStreamlineWrite streamlineWrite, boolean flag) {
    OdpsPhysicalStreamlineWrite newStreamlineWrite = null;
    if (newInput instanceof OdpsPhysicalHashAggregate) {
      OdpsPhysicalHashAggregate newHashAgg = (OdpsPhysicalHashAggregate) newInput;
      int groupCount = AggregateRules.getShuffleKeysCount(newHashAgg);
      // The hash distribution covers fields 0 to groupCount-1, plus the distinct-argument columns
      // when flag is set.
      RelDistribution newDistribution = getNewDistribution(newHashAgg, groupCount, flag);

      RelCollation newCollation = getNewCollation(newHashAgg, groupCount);

      newStreamlineWrite = OdpsPhysicalStreamlineWrite.create(
          newInput,
          newDistribution,
          newCollation,
          streamlineWrite.getLimit(),
          streamlineWrite.getOffset());

    } else {
      //这里只是保持原封不动。
      newStreamlineWrite = OdpsPhysicalStreamlineWrite.create(
          newInput,
          streamlineWrite.getDistribution(),
          streamlineWrite.getCollation(),
          streamlineWrite.getLimit(),
          streamlineWrite.getOffset());
    }
    // This write becomes the input for the read that rewrite(streamlineRead) builds next.
    this.newInput = newStreamlineWrite;
  }

  private RelDistribution getNewDistribution(OdpsPhysicalHashAggregate hashAgg,
                                             int groupCount, boolean flag) {
    ImmutableBitSet distinctSet = AggregateRules.collectDistinctSet(hashAgg);

    ImmutableBitSet total;
    if (flag) { //use groups + distinctSet Shuffle
      // Example: with groupCount 1 and distinct set {3, 4}, flag true gives hash on [0, 3, 4] and
      // flag false gives [0]. With groupCount 0 and flag false the set is empty, so the data goes
      // to a singleton.
      total = ImmutableBitSet.range(groupCount).union(distinctSet);
    } else {
      total = ImmutableBitSet.range(groupCount);
    }

    RelDistribution dist;
    if (total.isEmpty()) {
      dist = OdpsRelDistributions.SINGLETON;
    } else {
      dist = OdpsRelDistributions.hash(total.asList());
    }
    return dist;
  }

  private RelCollation getNewCollation(OdpsPhysicalHashAggregate hashAgg,
                                       int groupCount) {
    ImmutableBitSet distinctSet = AggregateRules.collectDistinctSet(hashAgg);

    ImmutableList.Builder<OdpsRelFieldCollation> fieldCollations = ImmutableList.builder();

    // Unlike the distribution, this ascending sort includes the distinct columns after the group
    // fields whatever the flag.
    for (Integer i : ImmutableBitSet.range(groupCount).union(distinctSet)) {
      fieldCollations.add(new OdpsRelFieldCollation(i, RelFieldCollation.Direction.ASCENDING));
    }
    return OdpsRelCollations.of(fieldCollations.build());
  }


  private void rewrite(OdpsPhysicalStreamlineRead streamlineRead) {
    // Must run straight after rewrite(streamlineWrite, flag), which leaves the new write in
    // newInput.
    assert (newInput instanceof OdpsPhysicalStreamlineWrite);
    OdpsPhysicalStreamlineWrite sw = (OdpsPhysicalStreamlineWrite) newInput;
    // Distribution and collation come from the new write so that read and write agree; the old
    // read supplies only limit and offset.
    newInput = OdpsPhysicalStreamlineRead.create(
        sw,
        sw.getDistribution(),
        sw.getCollation(),
        streamlineRead.getLimit(), // copy old
        streamlineRead.getOffset());
  }


  private void rewrite(AbstractAggregate node, int ordinal, RelNode parent) {
    List<AggregateCall> aggCalls = node.getAggCallList();
    assert aggCalls.size() > 0;

    boolean isHash = node instanceof OdpsPhysicalHashAggregate;

    AbstractAggregate newAgg = null;

    // The asserts expect the stage to read through a streamline read over a streamline write. That
    // old pair is discarded: only its limit and offset are reused, plus its traits when newInput
    // is not a hash aggregate.
    assert node.getInput() instanceof OdpsPhysicalStreamlineRead;
    OdpsPhysicalStreamlineRead oldSR = (OdpsPhysicalStreamlineRead) node.getInput();

    assert oldSR.getInput() instanceof OdpsPhysicalStreamlineWrite;
    OdpsPhysicalStreamlineWrite oldSW = (OdpsPhysicalStreamlineWrite) oldSR.getInput();

    // Final phase of a three-stage chain. It shuffles on group keys only, builds the final
    // aggregate from the new partial, attaches it where the old final sat, and clears newInput so
    // aggregates higher up are not touched.
    if (node.getMethod() == AbstractAggregate.Method.THREE
        && node.getPhase() == AbstractAggregate.Phase.FINAL) {
      assert (newPartialAgg != null);
      rewrite(oldSW, false);
      rewrite(oldSR);
      newAgg = AggregateRules.finalAggregate(newPartialAgg, newInput, node.getMethod(), isHash);
      if (parent != null) {
        parent.replaceInput(ordinal, newAgg);
      } else {
        replaceRoot(newAgg);
      }
      newInput = null;
    } else if (node.getMethod() == AbstractAggregate.Method.THREE
        && node.getPhase() == AbstractAggregate.Phase.PARTIAL) {
      // Partial phase: it shuffles on group keys plus distinct columns so equal distinct values
      // meet. The new partial is not attached; the final phase above replaces the whole chain.
      assert (newHashAgg != null);
      rewrite(oldSW, true);
      rewrite(oldSR);
      newAgg = AggregateRules.partialAggregate(newHashAgg, newInput, isHash,
          node.getPhase(), node.getMethod());
      newInput = newAgg;
      newPartialAgg = newAgg;
    } else if (node.getMethod() == AbstractAggregate.Method.TWO
        && node.getPhase() == AbstractAggregate.Phase.FINAL) {
      // Two-stage chain: the final aggregate is built straight from the rewritten hash stage.
      assert (newHashAgg != null);
      rewrite(oldSW, false);
      rewrite(oldSR);
      newAgg = AggregateRules.finalAggregate(newHashAgg, newInput, node.getMethod(), isHash);
      if (parent != null) {
        parent.replaceInput(ordinal, newAgg);
      } else {
        replaceRoot(newAgg);
      }
      newInput = null;
    } else {
      // Any other method and phase pair reached while a rewrite is pending is rejected.
      throw new RuntimeException(
          "unExpected Stage: " + node.getMethod() + "," + node.getPhase());
    }
  }

  private List<Pair<AggregateCall, List<Integer>>> getConflictColumns(AbstractAggregate hashAgg) {
    List<Pair<AggregateCall, List<Integer>>> conflictColumns = Lists.newArrayList();

    // Group keys count as used from the start, so a distinct argument that is also a group key
    // clashes.
    Set<Integer> groupKeys = Sets.newHashSet(hashAgg.getGroupSet().asList());
    Set<Integer> usedColumns = Sets.newHashSet(groupKeys);

    // 第一轮检查只有单个Distinct Param
    for (AggregateCall aggCall : hashAgg.getAggCallList()) {
      if (aggCall.isDistinct() && aggCall.getArgList().size() == 1) {
        // Single-argument distinct calls only claim their column here; they are not reported in
        // this round.
        usedColumns.add(aggCall.getArgList().get(0));
      }
    }

    // 第二轮检查目前检查Distinct Agg中是否有Col占用了Other Agg
    // 当有多个AggCall参数相同时,第一个AggCall消耗掉相同的Column
    for (AggregateCall aggCall : hashAgg.getAggCallList()) {
      if (aggCall.isDistinct() && aggCall.getArgList().size() > 1) {
        List<Integer> conflictOrdinals = Lists.newArrayList();
        for (Integer ordinal : aggCall.getArgList()) {
          if (usedColumns.contains(ordinal)) {
            conflictOrdinals.add(ordinal);
          } else {
            usedColumns.add(ordinal);
          }
        }
        // A pair is added for each multi-argument distinct call even when its list is empty. The
        // rewrite then adds no column for that call but still builds the project.
        conflictColumns.add(Pair.of(aggCall, conflictOrdinals));
      }
    }

    //第三轮检查检查是否有GroupingSets同时占用同一个column
    if (hashAgg.indicator) {
      for (AggregateCall aggCall : hashAgg.getAggCallList()) {
        List<Integer> conflictOrdinals = Lists.newArrayList();
        for (Integer ordinal : aggCall.getArgList()) {
          if (groupKeys.contains(ordinal)) {
            conflictOrdinals.add(ordinal);
          }
        }
        if (!conflictOrdinals.isEmpty()) {
          conflictColumns.add(Pair.of(aggCall, conflictOrdinals));
        }
      }
    }

    return conflictColumns;
  }
}
