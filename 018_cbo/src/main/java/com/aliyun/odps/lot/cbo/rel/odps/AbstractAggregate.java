/*
 * Base class for the optimizer's physical aggregate nodes; it holds group keys, grouping sets,
 * aggregate calls, and the stage (Phase) and split strategy (Method) of a multi-stage aggregation.
 * The constructor stores these and at once derives delivered traits from the input. The row type
 * is built lazily in deriveRowType, which also refills distinctColumnMap as a side effect, so
 * getDistinctColumnMap runs that build itself if it has not happened yet. Subclasses supply the
 * full copy. getTransitionInfoInternal lets a subclass decide whether a parent's required hash
 * distribution can pass through the group keys to the input, and what traits the parent then
 * receives.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitAlignmentUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.MappingType;
import org.apache.calcite.util.mapping.Mappings;

public abstract class AbstractAggregate extends SingleRel implements OdpsPhysicalIdentifier {

  protected final ImmutableList<AggregateCall> aggCalls;
  protected final ImmutableBitSet groupSet;
  public final boolean indicator;

  /**
   * Never null after construction: a null argument is stored as an empty list, so later code
   * iterates and compares sizes without checks.
   */
  List<ImmutableBitSet> groupSets;
  // Column mapping of distinct function arguments: output field index -> input argument index.
  protected Map<Integer, Integer> distinctColumnMap;

  /**
   * Whether the agg has been devided into several stages and which stage it is.
   */
  public enum Phase {
    DEDUP,
    PARTIAL,
    FINAL
  }

  protected final Phase phase;

  /**
   * Differentiate from single phase with two phase.
   * ONE means only one phase after optimization,
   * TWO means there are two or more phases after optimization
   */
  public enum Method {
    ONE,
    TWO,
    THREE,
    TREE
  }

  protected final Method method;

  public List<ImmutableBitSet> getGroupSets() {
    return groupSets;
  }

  protected AbstractAggregate(RelOptCluster cluster, RelTraitSet traits,
                              RelNode input, ImmutableBitSet groupSet, boolean indicator,
                              List<ImmutableBitSet> groupSets,
                              List<AggregateCall> aggCalls, Phase phase, Method method) {
    super(cluster, traits, input);
    this.aggCalls = ImmutableList.copyOf(aggCalls);
    this.groupSet = Preconditions.checkNotNull(groupSet);
    this.indicator = indicator;
    if (groupSets == null) {
      this.groupSets = Collections.emptyList();
    } else {
      this.groupSets = groupSets;
    }

    this.phase = phase;
    this.method = method;

    // Delivered traits depend only on the input and the group set, both already assigned at this
    // point.
    recomputeDeliveredTraits();
  }

  @Override
  protected RelDataType deriveRowType() {
    recomputeRowType();
    return this.rowType;
  }

  protected void recomputeDeliveredTraits() {
    // Runs only when shuffle removal is enabled; otherwise the trait set stays exactly as passed
    // in.
    if (OdpsRelContext.getInstance(getCluster()).getConfig().isShuffleRemoveEnabled()) {
      // Maps each input column to its position in the group set. For example, with group set
      // {2,5}, input column 2 maps to output 0 and column 5 to output 1; every other column gets
      // -1 from indexOf and has no target.
      Mappings.TargetMapping mapping =
          Mappings.target((IntFunction<Integer>) groupSet::indexOf,
              input.getRowType().getFieldCount(), input.getRowType().getFieldCount());

      List<RelTraitSet> newTraits = RelTraitSetUtil.apply(
          ImmutableList.of(input.getTraitSet()), mapping);
      // The input's traits, remapped into output positions, are merged only when the remapping
      // produced a trait set.
      if (!newTraits.isEmpty()) {
        traitSet = traitSet.merge(newTraits.get(0));
      }

      traitSet = RelTraitSetUtil.convertDelivered(traitSet);
    }
  }

  /**
   * Builds the output row in this order: group key columns, an optional $groupingid column, then
   * columns for each aggregate call. distinctColumnMap is rebuilt from scratch on every call.
   */
  private void recomputeRowType() {
    final List<Integer> groupList = groupSet.toList();
    assert groupList.size() == groupSet.cardinality();
    final RelDataTypeFactory typeFactory = getCluster().getTypeFactory();
    final RelDataTypeFactory.Builder builder =
        new RelDataTypeFactory.Builder(typeFactory);
    final List<RelDataTypeField> fieldList = getInput().getRowType().getFieldList();

    Set<String> names = Sets.newHashSet();
    // Group columns that GroupingSetsUtil reports must be nullable are rebuilt with a nullable
    // type but keep their name and index.
    Set<Integer> forceNullableColumns =
        GroupingSetsUtil.getForceNullableGroupColumns(groupSet, groupSets);
    // the first fields are the group by keys.
    for (int groupKey : groupList) {
      RelDataTypeField f = fieldList.get(groupKey);
      if (forceNullableColumns.contains(groupKey)) {
        f = new RelDataTypeFieldImpl(
            f.getName(),
            f.getIndex(),
            typeFactory.createTypeWithNullability(f.getType(), true));
      }

      builder.add(f);
      names.add(f.getName());
    }

    // an indicator column if necessary.
    if (indicator) {
      // If a group key already has this name, no indicator column is added.
      String name = "$groupingid";
      if (!names.contains(name)) {
        names.add(name);
        builder.add(name, GroupingSetsUtil.getGroupingIdType(typeFactory));
      }
    }

    this.distinctColumnMap = Maps.newHashMap();
    // Counts Deduplicate-stage calls; when there are two or more, every distinct-argument column
    // added below becomes nullable.
    int num = 0;
    for (AggregateCall e : aggCalls) {
      OdpsAggregateCall call = (OdpsAggregateCall) e;
      if (call.getStage() == OdpsAggregateCall.Stage.Deduplicate) {
        num++;
      }
    }
    for (Ord<AggregateCall> aggCall : Ord.zip(aggCalls)) {
      OdpsAggregateCall odpsAggregateCall = (OdpsAggregateCall) aggCall.e;
      if (odpsAggregateCall.getStage() == OdpsAggregateCall.Stage.Deduplicate) {
        // if count (distinct a,b) (a,b may be the same with group keys)
        int i = 0;
        for (Integer arg : aggCall.e.getArgList()) {
          boolean add = true;
          // An argument that is also a group key already has an output column and is skipped. For
          // example, with group set {0}, COUNT(DISTINCT $0, $3) adds a column only for $3.
          for (int groupKey : groupList) {
            if (arg == groupKey) {
              add = false;
              break;
            }
          }
          // different agg functions may use same arguments
          if (add && !this.distinctColumnMap.containsValue(arg)) {
            // The field comes from position i of the call's own type, and i counts every argument,
            // including skipped ones, so the call's type must have one field per argument.
            RelDataTypeField f = aggCall.e.type.getFieldList().get(i);
            String fName = f.getName();
            RelDataType fType = f.getType();
            if (num > 1) {
              fType = typeFactory.createTypeWithNullability(fType, true);
            }
            builder.add(fName, fType);
            // The key is the output index of the column just added and the value is the input
            // column it carries.
            this.distinctColumnMap.put(builder.getFieldCount() - 1, arg);
          }
          i++;
        }


      } else {
        String name = aggCall.e.name;
        // A partial-result struct expands into one column per struct field, each named
        // callName_fieldName.
        if (OdpsRexUtil.isAggregatePartialStruct(aggCall.e.type)) {
          for (RelDataTypeField f : aggCall.e.type.getFieldList()) {
            builder.add(name + "_" + f.getName(), f.getType());
          }
        } else if (odpsAggregateCall.getStage() == OdpsAggregateCall.Stage.Partial_1 ||
                odpsAggregateCall.getStage() == OdpsAggregateCall.Stage.Partial_2) {
          builder.add(name + "_PARTIAL0", aggCall.e.type);
        } else {
          builder.add(name, aggCall.e.type);
        }
      }
    }
    rowType = builder.build();
  }

  /**
   * Delegates to the subclass copy with the sole input, keeping this node's group set, calls,
   * phase and method.
   */
  public final RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return copy(sole(inputs), groupSet, aggCalls, phase, method);
  }

  public final AbstractAggregate copy(RelNode input, ImmutableBitSet groupSet,
                                      List<AggregateCall> aggCalls) {
    return copy(input, groupSet, aggCalls, phase, method);
  }

  public abstract AbstractAggregate copy(RelNode input, ImmutableBitSet groupSet,
                                         List<AggregateCall> aggCalls, Phase phase, Method method);

  public ImmutableBitSet getGroupSet() {
    return groupSet;
  }

  public List<AggregateCall> getAggCallList() {
    return aggCalls;
  }

  public int getGroupCount() {
    return groupSet.cardinality();
  }

  public boolean hasDistinct() {
    for (AggregateCall call : aggCalls) {
      if (call.isDistinct()) {
        return true;
      }
    }
    return false;
  }

  /**
   * With no group keys the result is 1; otherwise the inherited estimate is scaled by 1 - 0.5^n
   * for n keys. For example, 1000 rows with 2 keys gives 1000 × 0.75 = 750, and with 1 key gives
   * 500.
   */
  @Override
  public double estimateRowCount(RelMetadataQuery mq) {
    int groupCount = groupSet.cardinality();
    if (groupCount == 0) {
      return 1D;
    } else {
      double rowCount = super.estimateRowCount(mq);
      rowCount *= 1.0 - Math.pow(.5, groupCount);
      return rowCount;
    }
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    super.explainTerms(pw)
      .item("group", groupSet)
      .itemIf("aggs", aggCalls, pw.nest())
      .item("method", method)
      .item("phase", phase);
    if (!pw.nest()) {
      for (Ord<AggregateCall> ord : Ord.zip(aggCalls)) {
        pw.item(Util.first(ord.e.name, "agg#" + ord.i), ord.e);
      }
    }
    return pw;
  }

  /**
   * The parts are combined with XOR, so their order does not matter, and equal hashes cancel each
   * other out. In denoise mode only the call strings and the raw group key indices count; grouping
   * sets and the indicator are left out.
   */
  @Override
  public int getSignature(boolean denoise) {
    int hashCode = 0;
    if (!denoise) {
      for (AggregateCall agg : aggCalls) {
        hashCode ^= agg.hashCode();
      }

      hashCode ^= groupSet.hashCode();
      for (ImmutableBitSet g : groupSets) {
        hashCode ^= g.hashCode();
      }

      hashCode ^= Boolean.hashCode(indicator);
    } else {
      for (AggregateCall call : aggCalls) {
        hashCode ^= call.toString().hashCode();
      }

      for (Integer i : groupSet) {
        hashCode ^= i.intValue();
      }
    }
    return hashCode;
  }

  /**
   * Compares the group set, the indicator, the calls in order and the grouping sets in order, then
   * the inputs; phase and method are not compared.
   */
  @Override
  public boolean isIdentical(RelNode rel) {
    if (!(rel instanceof AbstractAggregate)) {
      return false;
    }
    AbstractAggregate other = (AbstractAggregate) rel;
    if (!groupSet.equals(other.getGroupSet())) {
      return false;
    }

    if (indicator != other.indicator) {
      return false;
    }

    if (!aggCalls.equals(other.aggCalls)) {
      return false;
    }

    if (groupSets.size() != other.getGroupSets().size()) {
      return false;
    }

    for (int i = 0; i < groupSets.size(); i++) {
      if (!groupSets.get(i).equals(other.getGroupSets().get(i))) {
        return false;
      }
    }

    return OdpsRelOptUtils.isIdenticalInputs(this, rel);
  }

  public Phase getPhase() {
    return phase;
  }

  public Method getMethod() {
    return method;
  }

  /**
   * Triggers the row-type build if it has not run yet, since that build is what fills the map.
   */
  public Map<Integer, Integer> getDistinctColumnMap() {
    if (distinctColumnMap == null) {
      recomputeRowType();
    }
    return distinctColumnMap;
  }

  /**
   * The first call whose stage is Partial_1, Partial_2 or Deduplicate decides the result, and
   * calls in any other stage are skipped. A Partial_1 call gives true only if it is not distinct.
   */
  public boolean hasHashStageForAggregateFunction() {
    for (AggregateCall call : aggCalls) {
      assert (call instanceof OdpsAggregateCall);
      OdpsAggregateCall xcall = (OdpsAggregateCall) call;
      switch (xcall.getStage()) {
        case Partial_1:
          return !xcall.isDistinct();
        case Partial_2:
          return false;
        case Deduplicate:
          return true;
        default:
          continue;
      }
    }
    return false;
  }

  /**
   * Only a FINAL-phase aggregate without grouping sets can push a non-empty required distribution
   * down to its input; every other path returns NONE.
   */
  protected TraitTransitionInfo getTransitionInfoInternal(RelTraitSet parentTraits, boolean isSortedAgg) {

    RelDistribution distribution =
        parentTraits.getTrait(RelDistributionTraitDef.INSTANCE);
    List<Integer> requiredDistKeys = distribution.getKeys();

    OptimizerConfig optimizerConfig =
        OdpsRelContext.getInstance(input.getCluster()).getConfig();

    // An empty key list means the parent requires no hash keys, so there is nothing to push down.
    if (requiredDistKeys.isEmpty()) {
      return TraitTransitionInfo.NONE;
    }

    if (phase == Phase.FINAL && groupSets.isEmpty()) {
      if (!OdpsRelOptUtils.isParallelismTransitive(distribution)) {
        return TraitTransitionInfo.NONE;
      }

      // distinct aggregates can not transmit distribution
      if (hasDistinct()) {
        return TraitTransitionInfo.NONE;
      }

      // Translates each required output key into an input column through the group set. With group
      // set {2,5}, parent key 1 becomes input column 5. Keys at or beyond the group count refer to
      // $groupingid or aggregate results, which have no input column.
      List<Integer> newKeys = new ArrayList<>();
      for (Integer key : requiredDistKeys) {
        // skip the key produced by GroupingId
        if (key >= getGroupCount()) {
          return TraitTransitionInfo.NONE;
        }
        newKeys.add(getGroupSet().nth(key));
      }

      if (newKeys.isEmpty()) {
        return TraitTransitionInfo.NONE;
      }

      // Pass-through is allowed by default only when the translated keys and the parent's
      // collation keys both match the full group-key list, as judged by keysEqual.
      boolean canTransitive = false;
      List<Integer> originDistKeys = groupSet.asList();
      List<Integer> requiredCollationKeys = OdpsRelCollations.getCollationKeys(
          parentTraits.getTrait(RelCollationTraitDef.INSTANCE));
      if (OdpsRelOptUtils.keysEqual(originDistKeys, newKeys)
          && OdpsRelOptUtils.keysEqual(originDistKeys, requiredCollationKeys)) {
        canTransitive = true;
      }

      // AGGRESSIVE correlated shuffle pushes the requirement down even when the keys do not match.
      if (optimizerConfig.getCorrelatedShuffleType() == OptimizerConfig.CorrelatedShuffleType.AGGRESSIVE
          || canTransitive) {
        // Push the required distribution down to the input through the group keys.

        RelTraitSet inputTraitSet = getInput().getTraitSet();
        RelDistribution inputDistribution = inputTraitSet.getTrait(RelDistributionTraitDef.INSTANCE);
        List<Integer> inputDistKeys = inputDistribution.getKeys();

        // The input's current distribution keys must all be group keys; an input with no
        // distribution keys passes this check.
        if (!groupSet.toList().containsAll(inputDistKeys)) {
          return TraitTransitionInfo.NONE;
        }

        // Sized to the wider of the two row types so that any index from either side fits; output
        // position i maps to the i-th group key.
        int maxField = Math.max(input.getRowType().getFieldCount(), getRowType().getFieldCount());
        Mappings.TargetMapping mapping =
            Mappings.create(MappingType.INVERSE_SURJECTION,
                maxField, maxField);
        List<Integer> groupSet = getGroupSet().asList();
        for (int i = 0; i < getGroupCount(); i++) {
          mapping.set(i, groupSet.get(i));
        }

        // Converts the parent's traits into input column positions and clears the join hasher from
        // the resulting distribution.
        RelTraitSet newInputTrait = RelTraitSetUtil.apply(parentTraits, mapping);
        RelDistribution newInputDistribution =
            OdpsRelDistributions.hashClearJoinHasher(
                newInputTrait.getTrait(RelDistributionTraitDef.INSTANCE));
        // A change of distribution type during remapping is treated as an internal error.
        if (newInputDistribution.getType() != distribution.getType()) {
          throw new RuntimeException("Enforce Aggregate fail!");
        }

        // A sorted aggregate needs the input collation to include the group keys; a hash aggregate
        // asks for no collation.
        if (isSortedAgg) {
          RelCollation newInputCollation = TraitAlignmentUtil.addCollationKeysIfNotExists(
              newInputTrait.getTrait(RelCollationTraitDef.INSTANCE), getGroupSet());
          newInputTrait = inputTraitSet.replace(newInputDistribution)
              .replace(newInputCollation);
        } else {
          newInputTrait = inputTraitSet.replace(newInputDistribution)
              .replace(OdpsRelCollations.EMPTY);
        }
        // Maps the input traits back through the inverse, giving the traits the parent sees at
        // output positions.
        RelTraitSet newParentTrait = RelTraitSetUtil.apply(newInputTrait, mapping.inverse());
        return TraitTransitionInfo.create(
            TraitTransitionInfo.TransitMode.UNDETERMINED,
            ImmutableList.of(newInputTrait),
            newParentTrait);
      }
    }

    return TraitTransitionInfo.NONE;
  }
}
