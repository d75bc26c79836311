/*
 * Plans ODPS aggregates in one, two or three passes by turning a logical aggregate into physical
 * hash or sorted aggregates. Single-pass rules pick distribution and collation candidates from the
 * input or a singleton, then build one Complete-stage aggregate for each candidate. The two-pass
 * rule puts a partial hash aggregate under a final aggregate. The three-pass rule adds a second
 * partial aggregate between them, fed by a redistribution that spreads skewed keys. Every
 * multi-pass path uses argResolveMap to find where each call's arguments sit in the partial
 * output, and getShuffleKeysCount to know how many leading columns are keys.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.ExtendedAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RequiredTraitFilter;
import com.aliyun.odps.lot.cbo.trait.TraitAlignmentUtil;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.aliyun.odps.lot.cbo.utils.Feature;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;

public abstract class AggregateRules {
  /**
   * Accepts every aggregate; the 1-pass and 3-pass rules use it, as do the FINAL_1PASS and
   * FINAL_3PASS predicates, which behave the same way.
   */
  private static Predicate<Aggregate> TRUE = aggregate -> true;

  /**
   * Rejects an aggregate with no group keys that has a distinct call; the lambda in
   * FINAL_2PASS_PREDICATE applies the same test.
   */
  private static Predicate<Aggregate> TWO_PASS_PREDICATE = AggregateRules::partialAggregateApplicable;

  private static Predicate<Aggregate> FINAL_1PASS_PREDICATE = aggregate -> true;

  private static Predicate<Aggregate> FINAL_2PASS_PREDICATE = aggregate -> AggregateRules.partialAggregateApplicable(aggregate);

  private static Predicate<Aggregate> FINAL_3PASS_PREDICATE = aggregate -> true;

  /**
   * Each pass count has two rule instances, differing in predicate, description and the isHash
   * flag; the FINAL_HASH variants set isHash to true and so build hash aggregates.
   */
  public static final RelOptRule ONE_PASS = new AggregateRule(TRUE, "AggregateRule", false);

  public static final RelOptRule TWO_PASS = new HashAggregateRule(TWO_PASS_PREDICATE, "HashAggregateRule", false);

  public static final RelOptRule THREE_PASS = new SkewAggregateRule(TRUE, "SkewAggregateRule", false);

  public static final RelOptRule FINAL_HASH_1PASS = new AggregateRule(FINAL_1PASS_PREDICATE, "FinalHashAggregate1PassRule", true);

  public static final RelOptRule FINAL_HASH_2PASS = new HashAggregateRule(FINAL_2PASS_PREDICATE, "FinalHashAggregate2PassRule", true);

  public static final RelOptRule FINAL_HASH_3PASS = new SkewAggregateRule(FINAL_3PASS_PREDICATE, "FinalHashAggregate3PassRule", true);

  /**
   * Returns false only when there are no group keys and at least one call is distinct, for example
   * a global count of distinct values; every other aggregate passes.
   */
  private static boolean partialAggregateApplicable(Aggregate aggregate) {
    if (aggregate.getGroupCount() == 0) {
      for (AggregateCall c : aggregate.getAggCallList()) {
        if (c.isDistinct()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * For each call, pairs its original argument list with the columns it reads in the partial
   * output. Example for a hash partial with group set {0,3}, no indicator, so the counter starts
   * at 2: a distinct struct call on [3,5] maps to [1,2]; a second distinct struct call on [5]
   * reuses [2]; a non-distinct call whose struct has two fields gets [3,4]; a plain-typed call
   * gets [5].
   */
  private static List<Pair<List<Integer>, List<Integer>>> argResolveMap(final AbstractAggregate agg) {
    ImmutableBitSet groupSet =
        org.apache.calcite.util.ImmutableBitSet.range(getShuffleKeysCount(agg));

    List<Pair<List<Integer>, List<Integer>>> resolveMap = Lists.newArrayList();

    /** 对哈希局部聚合，distinct参数列映射到分组列或共享的去重列，同一列只占一个位置 */
    boolean mapFlag = agg instanceof OdpsPhysicalHashAggregate;

    // The key count here equals getShuffleKeysCount, because the bit set is a full range; this
    // counter then names the next unused output column after the keys.
    int l = groupSet.cardinality();
    Map<Integer, Integer> distinctColumnMap = new HashMap<>();
    for (AggregateCall c : agg.getAggCallList()) {
      List<Integer> args = Lists.newArrayList();
      RelDataType type = c.getType();
      // A call whose result is not a partial struct leaves exactly one output column, whatever its
      // argument count.
      if (!OdpsRexUtil.isAggregatePartialStruct(type)) {
        args.add(l++);
      } else {
        if (mapFlag) {
          if (c.isDistinct()) {
            for (int i : c.getArgList()) {
              // Group keys are the leading output columns of the partial, so an argument's
              // position in the group set is also its output column.
              int idx = agg.getGroupSet().indexOf(i);
              if (idx >= 0) {
                args.add(idx);
              } else if (distinctColumnMap.containsKey(i)) {
                args.add(distinctColumnMap.get(i));
              } else {
                args.add(l);
                distinctColumnMap.put(i, l);
                l++;
              }
            }
          } else {
            // Each field of the partial struct takes its own column, in field order.
            for (RelDataTypeField ignored : c.getType().getFieldList()) {
              args.add(l++);
            }
          }
        } else {
          for (RelDataTypeField ignored : c.getType().getFieldList()) {
            args.add(l++);
          }
        }
      }
      // The left side stays the original argument list; only the right side uses output positions.
      resolveMap.add(Pair.of(c.getArgList(), args));
    }
    return resolveMap;
  }

  /**
   * Builds the global aggregate over a partial aggregate's output. The arguments come from
   * argResolveMap, and the keys are the leading getShuffleKeysCount columns of the input.
   */
  public static AbstractAggregate finalAggregate(AbstractAggregate agg, RelNode input,
                                                 AbstractAggregate.Method method, boolean isHash) {
    /* Global aggregate */
    List<Pair<List<Integer>, List<Integer>>> resolveMap = argResolveMap(agg);

    /** resolveMap:
     *      key is the origin columns,
     *      value is the column index in new input list.
     */

    List<AggregateCall> newCalls = Lists.newArrayList();

    for (int i = 0; i < agg.getAggCallList().size(); i++) {
      Pair<List<Integer>, List<Integer>> r = resolveMap.get(i);

      ExtendedAggregateCall c = (ExtendedAggregateCall) agg.getAggCallList().get(i);
      // In two-pass plans a distinct call is finished here in one Complete step and keeps its
      // constants map; every other call merges partial results in the Final stage with no
      // constants.
      boolean isCompleteStage = c.isDistinct()
          && method == AbstractAggregate.Method.TWO;

      newCalls.add(
          OdpsAggregateCall.create(
              (OdpsSqlAggFunction) c.getAggregation(),
              /** 三阶段聚合的final阶段不再标记distinct */
              method == AbstractAggregate.Method.THREE ? false : c.isDistinct(),
              r.right,
              agg.getGroupCount(),
              input.getRowType(),
              input.getCluster().getTypeFactory(),
              c.name,
              isCompleteStage
                  ? OdpsAggregateCall.Stage.Complete
                  : OdpsAggregateCall.Stage.Final,
              isCompleteStage ? c.getConstantsMap() : null,
              c.getArgTypes()));
    }

    /** Final 阶段的Key永远是前groupCount个列 */
    ImmutableBitSet groupSet =
        org.apache.calcite.util.ImmutableBitSet.range(getShuffleKeysCount(agg));
    // The hash variant is built from the input alone and does not take the collation and
    // distribution traits that the sorted variant gets.
    if (isHash) {
      return OdpsPhysicalHashAggregate.create(input,
          groupSet,
          ImmutableList.of(),
          false,
          newCalls,
          AbstractAggregate.Phase.FINAL,
          method);
    }

    // The sorted final requires its input hashed and sorted on the key columns; with no keys the
    // hash list is empty.
    RelDistribution d = OdpsRelDistributions.hash(groupSet.asList());
    List<OdpsRelFieldCollation> fields = groupSet.asList().stream()
        .map(i -> new OdpsRelFieldCollation(
            i
        ))
        .collect(Collectors.toList());
    RelCollation c = OdpsRelCollations.of(fields);
    RelTraitSet traits = agg.getCluster().traitSet()
        .replace(c)
        .replace(d)
        .replace(OdpsRel.CONVENTION);
    return OdpsPhysicalSortedAggregate.create(traits,
        input,
        groupSet,
        false,
        newCalls,
        AbstractAggregate.Phase.FINAL,
        method);
  }

  /**
   * First pass of the two- and three-pass plans: a hash aggregate over the original input, with
   * the original group set, grouping sets and argument indices. Distinct calls are only
   * deduplicated here (Deduplicate stage); the other calls start accumulating (Partial_1).
   */
  private static OdpsPhysicalHashAggregate partialAggregate(OdpsLogicalAggregate agg, RelNode input,
                                                            AbstractAggregate.Method method) {
    ImmutableList.Builder<AggregateCall> calls = ImmutableList.builder();
    for (AggregateCall aggregateCall : agg.getAggCallList()) {
      assert aggregateCall instanceof ExtendedAggregateCall;
      ExtendedAggregateCall call = (ExtendedAggregateCall) aggregateCall;
      calls.add(
          OdpsAggregateCall.create(
              (OdpsSqlAggFunction) call.getAggregation(),
              call.isDistinct(),
              call.getArgList(),
              agg.getGroupCount(),
              input.getRowType(),
              input.getCluster().getTypeFactory(),
              call.name,
              call.isDistinct()
                  ? OdpsAggregateCall.Stage.Deduplicate
                  : OdpsAggregateCall.Stage.Partial_1,
              call.getConstantsMap(),
              call.getArgTypes()));
    }
    return OdpsPhysicalHashAggregate.create(input,
        agg.getGroupSet(),
        agg.getGroupSets(),
        agg.hasGroupingSets(),
        calls.build(),
        AbstractAggregate.Phase.PARTIAL,
        method);
  }

  /**
   * Second, still-partial pass of the three-pass plan. It reads the output of an earlier partial,
   * so arguments are remapped through argResolveMap and the keys become the leading shuffle-key
   * columns.
   */
  public static AbstractAggregate partialAggregate(AbstractAggregate agg, RelNode input,
                                                   boolean isHash,
                                                   AbstractAggregate.Phase phase,
                                                   AbstractAggregate.Method method) {
    /* Local aggregate */
    List<Pair<List<Integer>, List<Integer>>> resolveMap = argResolveMap(agg);

    /** resolveMap:
     *      key is the origin columns,
     *      value is the column index in new input list.
     */

    List<AggregateCall> newCalls = Lists.newArrayList();

    for (int i = 0; i < agg.getAggCallList().size(); i++) {
      /* Local aggregate */
      Pair<List<Integer>, List<Integer>> r = resolveMap.get(i);

      ExtendedAggregateCall c = (ExtendedAggregateCall) agg.getAggCallList().get(i);

      newCalls.add(
          OdpsAggregateCall.create(
              (OdpsSqlAggFunction) c.getAggregation(),
              c.isDistinct(),
              r.right,
              agg.getGroupCount(),
              input.getRowType(),
              input.getCluster().getTypeFactory(),
              c.name,
              c.isDistinct()
                  ? OdpsAggregateCall.Stage.Partial_1 // 有distinct，需要去重，用Partial_1
                  : OdpsAggregateCall.Stage.Partial_2, // 可以直接做局部聚合
              c.isDistinct() ? c.getConstantsMap() : null,
              c.getArgTypes()));
    }

    // As in finalAggregate, the hash form takes no explicit traits, while the sorted form gets
    // only the ODPS convention, with no required collation or distribution.
    if (isHash) {
      return OdpsPhysicalHashAggregate.create(input,
          org.apache.calcite.util.ImmutableBitSet.range(getShuffleKeysCount(agg)),
          ImmutableList.of(),
          false,
          newCalls,
          phase,
          method);
    }
    return OdpsPhysicalSortedAggregate.create(agg.getCluster().traitSet().replace(OdpsRel.CONVENTION),
        input,
        org.apache.calcite.util.ImmutableBitSet.range(getShuffleKeysCount(agg)),
        false,
        newCalls,
        phase,
        method);
  }

  /**
   * Traits a complete or final aggregate needs from its input. The distribution is a singleton
   * with no keys or when the input is small enough for one node; otherwise it is a hash on the
   * keys. Sorted aggregates also need ascending order on keys and distinct columns.
   */
  private static RelTraitSet getCompleteTraits(Aggregate agg,
                                               ImmutableBitSet groupSet,
                                               ImmutableBitSet distinctSet,
                                               boolean isHash) {
    RelDistribution dist; // 分布
    if (groupSet.isEmpty()) { // 没有分组列，直接单点
      dist = OdpsRelDistributions.SINGLETON;
    } else if (OdpsRelOptUtils.singletonApplicable(agg.getInput())) { // 输入适合单点时直接做到单点
      dist = OdpsRelDistributions.SINGLETON;
    } else {
      /** 有分组列，以实际的Group列为准  */
      dist = OdpsRelDistributions.hash(groupSet.asList());
    }

    RelCollation collation = OdpsRelCollations.EMPTY; // 内部排序
    if (!isHash) {
      // 按分组列和distinct列升序排序
      ImmutableList.Builder<OdpsRelFieldCollation> fieldCollations =
          ImmutableList.builder();
      // The union is iterated by ascending index, so with keys {0,1} and distinct columns {4,2}
      // the sort keys are 0, 2, 4.
      for (int i : ImmutableBitSet.of(groupSet).union(distinctSet)) {
        fieldCollations.add(new OdpsRelFieldCollation(i, RelFieldCollation.Direction.ASCENDING));
      }
      collation = OdpsRelCollations.of(fieldCollations.build());
    }
    return agg.getCluster().traitSet()
        .replace(dist)
        .replace(collation)
        .replace(OdpsRel.CONVENTION);
  }

  /**
   * Traits for the three-pass redistribution when distinct calls exist: rows are hashed, and for
   * sorted aggregates ordered, on the keys plus the distinct columns, so equal distinct values
   * meet on one node. Example: groupCount 2 and distinct set {3} give keys {0,1,3}; an empty union
   * falls back to a singleton.
   */
  private static RelTraitSet getDeduplicatePartitionTraitSet(RelTraitSet traitSet, int groupCount,
                                                             ImmutableBitSet distinctSet, boolean isHash) {
    ImmutableBitSet total = ImmutableBitSet.range(groupCount).union(distinctSet);
    RelDistribution dist;
    if (total.isEmpty()) {
      dist = OdpsRelDistributions.SINGLETON;
    } else {
      dist = OdpsRelDistributions.hash(total.asList());
    }

    RelCollation collation = OdpsRelCollations.EMPTY;
    if (!isHash) {
      ImmutableList.Builder<OdpsRelFieldCollation> fieldCollations =
          ImmutableList.builder();
      for (int i : total) {
        fieldCollations.add(new OdpsRelFieldCollation(i));
      }
      collation = OdpsRelCollations.of(fieldCollations.build());
    }
    // Only distribution and collation change; the convention and other traits of the given set
    // stay as they are.
    return traitSet.replace(dist).replace(collation);
  }

  /**
   * Collects the partial-output columns read by distinct calls, by way of the right side of
   * argResolveMap; with the example there, the distinct calls give {1,2}.
   */
  public static ImmutableBitSet collectDistinctSet(AbstractAggregate agg) {
    List<Pair<List<Integer>, List<Integer>>> resolveMap = argResolveMap(agg);
    ImmutableBitSet.Builder distinctSet = ImmutableBitSet.builder();
    for (int i = 0; i < agg.getAggCallList().size(); i++) {
      AggregateCall c = agg.getAggCallList().get(i);
      if (c.isDistinct()) {
        for (int a : resolveMap.get(i).right) {
          distinctSet.set(a);
        }
      }
    }
    return distinctSet.build();
  }

  // CARE about indicator
  public static int getShuffleKeysCount(AbstractAggregate agg) {
    int cardinality = agg.getGroupSet().cardinality();
    // The indicator takes one extra leading key column, so two group keys with an indicator give
    // three shuffle keys.
    return agg.indicator ? cardinality + 1 : cardinality;
  }

  /**
   * Two-pass plan: partial hash aggregate, redistribution, then a final aggregate that is hash or
   * sorted according to isHash.
   */
  public static class HashAggregateRule extends AbstractAggregateRule {
    private HashAggregateRule(Predicate<Aggregate> predicate,
                              String description,
                              boolean isHash) {
      super(operandJ(Aggregate.class, Convention.NONE, predicate, any()),
          description,
          isHash);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      OdpsLogicalAggregate agg = call.rel(0); // Aggregate

      // The input is only converted to the ODPS convention, with no distribution or collation
      // demanded, so the partial runs wherever the input already is.
      RelNode input = OdpsRelOptRule
          .convertRequired(agg.getInput(), agg.getCluster().traitSet().replace(OdpsRel.CONVENTION));

      OdpsPhysicalHashAggregate hash = partialAggregate(agg, input, AbstractAggregate.Method.TWO);
      ImmutableBitSet distinctSet = collectDistinctSet(hash);

      // The final needs its input partitioned on the partial's key columns and, if sorted, ordered
      // on those keys and the distinct columns of the partial output.
      RelTraitSet requiredTraitSet =
          getCompleteTraits(agg, ImmutableBitSet.range(getShuffleKeysCount(hash)), distinctSet, isHash);
      AbstractAggregate sorted =
          finalAggregate(hash, convertRequired(hash, requiredTraitSet), AbstractAggregate.Method.TWO, isHash);
      call.transformTo(sorted);
    }
  }

  /**
   * Three-pass plan for skewed keys: a partial hash aggregate, a second partial aggregate after a
   * spreading shuffle, then a final aggregate on the keys.
   */
  public static class SkewAggregateRule extends AbstractAggregateRule {
    public SkewAggregateRule(Predicate<Aggregate> predicate,
                             String description,
                             boolean isHash) {
      super(operandJ(Aggregate.class, Convention.NONE, predicate, any()),
          description,
          isHash);
    }

    public void onMatch(RelOptRuleCall call) {
      OdpsLogicalAggregate agg = call.rel(0);
      // Base traits for the middle shuffle, taken from the aggregate's own traits with only the
      // convention replaced.
      RelTraitSet traitSet = agg.getTraitSet().replace(OdpsRel.CONVENTION);

      RelNode input = OdpsRelOptRule
          .convertRequired(agg.getInput(), agg.getCluster().traitSet().replace(OdpsRel.CONVENTION));

      OdpsPhysicalHashAggregate hash =
          partialAggregate(agg, input, AbstractAggregate.Method.THREE);
      RelNode child = hash;
      // Local Aggregate
      // CASE 1, no distinct call, random agg
      // CASE 2, has distinct, sort
      ImmutableBitSet distinctSet = collectDistinctSet(hash);
      RelTraitSet requiredTraitSet;

      // With distinct calls the shuffle must bring equal key-and-distinct values together, so the
      // plan can only use sorted aggregates here.
      if (distinctSet.cardinality() > 0) { // has distinct, sorted
        // This rule then produces no plan at all for this aggregate.
        if (isHash) { // distinct calls are not handled in hash mode
          return;
        }
        // The group count plus the indicator count gives the key prefix, and the distinct columns
        // are then added to it.
        requiredTraitSet = getDeduplicatePartitionTraitSet(traitSet,
            agg.getGroupCount() + agg.getIndicatorCount(),
            distinctSet,
            isHash);
      } else {
        // When both feature flags are resolved, the middle shuffle is a hash on an empty key list
        // with no ordering; otherwise a random column is added and used as an extra shuffle key.
        if (Feature.ODPS_47481.isResolved() && Feature.ODPS_47487.isResolved()) {
          requiredTraitSet = traitSet
              .replace(OdpsRelDistributions.hash(Lists.newArrayList()))
              .replace(OdpsRelCollations.EMPTY);
        } else {
          // Projects every partial-output column through unchanged and appends a seeded random
          // value, so rows with the same key spread over several nodes.
          RexBuilder rexBuilder = agg.getCluster().getRexBuilder();
          List<RexNode> fields = Lists.newArrayList();

          hash.getRowType().getFieldList()
              .forEach(i -> fields.add(rexBuilder.makeInputRef(i.getType(), i.getIndex())));

          fields.add(OdpsRexUtil.getRandWithSeed(agg.getCluster().getTypeFactory(), rexBuilder));

          List<String> fieldNames = Lists.newArrayList();
          hash.getRowType().getFieldList().forEach(i -> fieldNames.add(i.getName()));
          // The appended column is the last field, at index fields.size() - 1.
          fieldNames.add("internal_random_col_3_pass");

          child = call.builder()
              .push(hash)
              .project(fields, fieldNames, true)
              .build();

          List<Integer> shuffleKeys = Lists.newArrayList();
          ImmutableBitSet.range(getShuffleKeysCount(hash))
              .forEach(i -> shuffleKeys.add(i));

          RelCollation relCollation = OdpsRelCollations.EMPTY;
          // Sorted mode orders only on the key columns; the random column is used only for
          // distribution.
          if (!isHash) {
            ImmutableList.Builder<OdpsRelFieldCollation> fieldCollations =
                ImmutableList.builder();
            for (int i : shuffleKeys) {
              fieldCollations.add(new OdpsRelFieldCollation(i, RelFieldCollation.Direction.ASCENDING));
            }
            relCollation = OdpsRelCollations.of(fieldCollations.build());
          }
          // shuffle additionally by the random column
          shuffleKeys.add(fields.size() - 1);
          // Distribution keys are the key columns followed by the random column, for example
          // [0,1,5] for two keys over a five-column partial.
          RelDistribution relDistribution = OdpsRelDistributions.hash(shuffleKeys);
          requiredTraitSet = traitSet
              .replace(relDistribution)
              .replace(relCollation);
        }
      }

      // The second partial reads the shuffled child, which is the projected node when a random
      // column was added, and maps arguments against the first partial.
      AbstractAggregate partialAggregate = partialAggregate(
          hash,
          convertRequired(child, requiredTraitSet),
          isHash,
          AbstractAggregate.Phase.PARTIAL,
          AbstractAggregate.Method.THREE);

      // Global Aggregate
      requiredTraitSet =
          getCompleteTraits(agg, ImmutableBitSet.range(getShuffleKeysCount(partialAggregate)), ImmutableBitSet.of(), isHash);
      // The final pass repartitions on the second partial's keys with an empty distinct set,
      // because distinct calls have already been deduplicated by the earlier passes.
      RelNode fnl = finalAggregate(
          partialAggregate,
          convertRequired(partialAggregate, requiredTraitSet),
          AbstractAggregate.Method.THREE, isHash);
      call.transformTo(fnl);
    }
  }

  /**
   * Single-pass plan: one Complete-stage aggregate for each acceptable trait candidate, or a
   * default-trait aggregate if none qualifies.
   */
  public static class AggregateRule extends AbstractAggregateRule {
    private AggregateRule(Predicate<Aggregate> predicate,
                          String description,
                          boolean isHash) {
      super(operandJ(Aggregate.class, Convention.NONE, predicate, any()),
          description,
          isHash);
    }

    /**
     * Declines grouping sets, sorted aggregates with distinct calls, and, while map aggregation is
     * on (true by default) and the feature flag is unresolved, any call to a non-builtin function.
     */
    @Override
    public boolean matches(RelOptRuleCall call) {
      OdpsLogicalAggregate agg = (OdpsLogicalAggregate) call.rel(0);

      if (agg.hasGroupingSets()) {
        return false;
      }

      OptimizerConfig config = OdpsRelContext.getInstance(agg.getCluster()).getConfig();
      boolean mapAggregate = config.getBool("odps.sql.map.aggr", true);

      for (AggregateCall c : agg.getAggCallList()) {
        if (!isHash && c.isDistinct()) {
          return false; // sort group by 直接return
        }
        if (mapAggregate && !Feature.ODPS_44264.isResolved()) {
          OdpsSqlAggFunction op = (OdpsSqlAggFunction) c.getAggregation();
          if (!op.isBuiltin()) {
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Candidate traits are pulled from the input and then filtered against the group keys, using
     * the configured correlated shuffle type.
     */
    private List<RelTraitSet> pullTraits(OdpsLogicalAggregate agg) {
      List<RelTraitSet> originPulledTrait = TraitAlignmentUtil.pull(agg.getInput());
      OptimizerConfig config = OdpsRelContext.getInstance(agg.getCluster()).getConfig();
      List<Integer> groupKeys = agg.getGroupSet().asList();

      RequiredTraitFilter filter =
          TraitAlignmentUtil.defaultTraitFilter(config.getCorrelatedShuffleType());
      return filter.filter(agg, originPulledTrait, groupKeys);
    }

    /**
     * Collects candidate trait sets, adjusts each so its distribution fits the group keys, and
     * registers one aggregate per candidate with the planner.
     */
    public void onMatch(RelOptRuleCall call) {
      OdpsLogicalAggregate agg = (OdpsLogicalAggregate) call.rel(0);
      RelTraitSet traits = agg.getCluster().traitSet();
      OptimizerConfig config = OdpsRelContext.getInstance(agg.getCluster()).getConfig();

      // 候选trait: 可单点时的singleton，以及从输入拉取的trait
      List<RelTraitSet> req = Lists.newArrayList();

      // A singleton candidate is offered first when the input is small enough to bring to one
      // node.
      if (OdpsRelOptUtils.singletonApplicable(agg.getInput())) {
        req.add(traits.replace(OdpsRelDistributions.SINGLETON));
      }

      List<RelTraitSet> put = pullTraits(agg);
      // With nothing pulled, the rule continues only if the comma-separated whitelist config holds
      // entry a1 or ha1, or if the input has at most one distinct value on the group keys.
      if (put.isEmpty()) {
        // 未拉取到trait时，仅在白名单包含该规则或分组列的distinct值不超过1时继续
        String wl = config.get("odps.optimizer.cbo.rule.filter.white", "");
        Splitter splitter = Splitter.on(",").trimResults().omitEmptyStrings();
        Set<String> whiteList = ImmutableSet.<String>builder()
            .addAll(splitter.split(wl))
            .build();

        if (!whiteList.contains("a1") && !whiteList.contains("ha1")) {
          RelMetadataQuery mq = OdpsRelMetadataQuery.instance();
          Double ndv = mq.getDistinctRowCount(agg.getInput(), agg.getGroupSet(), null);
          // An unknown distinct count is treated like a large one, and the rule stops.
          if (ndv == null || ndv > 1) {
            return;
          }
        }
      } else {
        req.addAll(put);
      }

      boolean t = false; // set once a node has been transformed
      for (RelTraitSet traitSet : req) {
        RelDistribution distribution = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
        RelCollation collation = traitSet.getTrait(RelCollationTraitDef.INSTANCE);

        // A singleton has no keys, so it always passes; a hash or range whose keys fall outside
        // the group set is rebuilt on the group keys.
        if (!agg.getGroupSet().contains(ImmutableBitSet.of(distribution.getKeys()))) {
          // 约束Key是否是GroupKey的子集
          switch (distribution.getType()) {
            case HASH_DISTRIBUTED: {
              distribution = OdpsRelDistributions.hash(agg.getGroupSet().asList());
              break;
            }
            case RANGE_DISTRIBUTED: {
              // With range shuffle disabled, this candidate is dropped and the loop moves to the
              // next.
              if (!config.enableRangeShuffle()) {
                continue;
              }
              distribution = OdpsRelDistributions.range(agg.getGroupSet().asList());
              break;
            }
            default:
              break;
          }
        }

        // Hash aggregates need no input order, so the collation is cleared; sorted aggregates
        // extend the candidate's collation with any missing group keys.
        if (isHash) {
          traitSet = traitSet.replace(distribution).replace(OdpsRelCollations.EMPTY).replace(OdpsRel.CONVENTION);
        } else {
          collation = TraitAlignmentUtil.addCollationKeysIfNotExists(collation, agg.getGroupSet());
          traitSet = traitSet.replace(distribution).replace(collation).replace(OdpsRel.CONVENTION);
        }
        // The input is converted to the same trait set that the new aggregate carries.
        AbstractAggregate node = aggregate(agg.getGroupSet(),
            agg.hasGroupingSets(),
            agg.getAggCallList(),
            traitSet,
            convertRequired(agg.getInput(), traitSet),
            isHash);
        call.transformTo(node);
        t = true;
      }

      // Reached when there were no candidates or every candidate was skipped for range shuffle.
      // Distinct columns here are original input indices, because no partial aggregate comes
      // before this one.
      if (!t) { // 生成默认Trait
        ImmutableBitSet.Builder distinctSet = ImmutableBitSet.builder();
        for (AggregateCall c : agg.getAggCallList()) {
          if (c.isDistinct()) {
            for (int i : c.getArgList()) {
              distinctSet.set(i);
            }
          }
        }

        RelTraitSet defaultTraits =
            getCompleteTraits(agg, agg.getGroupSet(), distinctSet.build(), isHash).replace(OdpsRel.CONVENTION);
        AbstractAggregate node = aggregate(agg.getGroupSet(),
            agg.hasGroupingSets(),
            agg.getAggCallList(),
            defaultTraits,
            convertRequired(agg.getInput(), defaultTraits),
            isHash);
        call.transformTo(node);
      }
    }

    /**
     * Builds the single-pass aggregate with original argument indices and the Complete stage, so
     * each call computes its whole result in one step.
     */
    private AbstractAggregate aggregate(ImmutableBitSet groupSet,
                                        boolean hasGroupingSets,
                                        Iterable<AggregateCall> aggregateCalls,
                                        RelTraitSet traits,
                                        RelNode input,
                                        boolean isHash) {
      ImmutableList.Builder<AggregateCall> calls = ImmutableList.builder();
      for (AggregateCall aggregateCall : aggregateCalls) {
        ExtendedAggregateCall call = (ExtendedAggregateCall) aggregateCall;
        calls.add(
            OdpsAggregateCall.create(
                (OdpsSqlAggFunction) call.getAggregation(),
                call.isDistinct(),
                call.getArgList(),
                groupSet.cardinality(),
                input.getRowType(),
                input.getCluster().getTypeFactory(),
                call.name,
                OdpsAggregateCall.Stage.Complete,
                call.getConstantsMap(),
                call.getArgTypes()));
      }

      // With grouping sets the keys become the leading cardinality-plus-one columns; for example,
      // group set {2,5} becomes {0,1,2}.
      if (hasGroupingSets) {
        // groupingSets fake Groupkey, CARE groupingId
        groupSet = org.apache.calcite.util.ImmutableBitSet.range(groupSet.cardinality() + (hasGroupingSets ? 1 : 0));
      }

      // As in the multi-pass builders, only the sorted form receives the computed traits; the hash
      // form is built from the input alone.
      if (isHash) {
        return OdpsPhysicalHashAggregate.create(input,
            groupSet,
            ImmutableList.of(),
            false,
            calls.build(),
            AbstractAggregate.Phase.FINAL,
            AbstractAggregate.Method.ONE);
      }

      return OdpsPhysicalSortedAggregate.create(traits,
          input,
          groupSet,
          false,
          calls.build(),
          AbstractAggregate.Phase.FINAL,
          AbstractAggregate.Method.ONE);
    }
  }
}
