/*
 * Defines a logical aggregate node in Convention.NONE that builds its own output row type. The
 * group-key fields come first. One grouping-id column follows when the indicator flag is set, then
 * one column per aggregate call, with names made unique by adding suffixes. Both create and copy
 * build nodes in Convention.NONE. The indicator flag also serves as the grouping-sets switch, so
 * hasGroupingSets and getIndicatorCount both read it.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelInput;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttle;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Sub-class of {@link Aggregate} not targeted at any particular engine or calling convention.
 */
public class OdpsLogicalAggregate extends Aggregate {

  protected OdpsLogicalAggregate(
      RelOptCluster cluster,
      RelTraitSet traits,
      RelNode child,
      boolean indicator,
      ImmutableBitSet groupSet,
      List<ImmutableBitSet> groupSets,
      List<AggregateCall> aggCalls) {
    super(cluster, traits, child, indicator, groupSet, groupSets, aggCalls);
  }

  protected OdpsLogicalAggregate(RelInput input) {
    super(input);
  }

  @Override
  protected RelDataType deriveRowType() {
    // Passes hasGroupingSets(), which is the indicator flag, to the static builder. The
    // $groupingid column therefore appears exactly when indicator is true.
    return deriveRowType(
        getCluster().getTypeFactory(),
        getInput().getRowType(),
        hasGroupingSets(),
        groupSet,
        groupSets,
        aggCalls);
  }

  @Override
  public OdpsLogicalAggregate copy(
      RelTraitSet traitSet,
      RelNode input,
      boolean indicator,
      ImmutableBitSet groupSet,
      List<ImmutableBitSet> groupSets,
      List<AggregateCall> aggCalls) {

    // Only trait sets compatible with Convention.NONE may be used for a copy; this is checked only
    // when assertions are enabled.
    assert traitSet.containsIfApplicable(Convention.NONE);

    return new OdpsLogicalAggregate(
        getCluster(),
        traitSet,
        input,
        indicator,
        groupSet,
        groupSets,
        aggCalls);
  }

  public RelNode accept(RelShuttle shuttle) {
    return shuttle.visit(this);
  }

  public static RelDataType deriveRowType(
      RelDataTypeFactory typeFactory,
      final RelDataType inputRowType,
      boolean hasGroupingSets,
      ImmutableBitSet groupSet,
      final List<ImmutableBitSet> groupSets,
      final List<AggregateCall> aggCalls) {

    final List<Integer> groupList = groupSet.asList();
    // asList yields the set bits in ascending order, so its size equals the cardinality; for
    // example, groupSet {0, 2} gives [0, 2].
    assert groupList.size() == groupSet.cardinality();
    final RelDataTypeFactory.FieldInfoBuilder builder = typeFactory.builder();
    final List<RelDataTypeField> fieldList = inputRowType.getFieldList();
    // Holds every output name chosen so far, so that the grouping-id and aggregate columns can
    // avoid clashing with earlier names.
    final Set<String> containedNames = Sets.newHashSet();
    for (int groupKey : groupList) {
      final RelDataTypeField field = fieldList.get(groupKey);
      containedNames.add(field.getName());
      builder.add(field);
    }

    if (hasGroupingSets) {
      String name = "$groupingid";
      // Tries $groupingid, then $groupingid_0, $groupingid_1 and so on until the name is unused.
      // Because of the post-increment, the first retry uses suffix 0.
      for (int i = 0; containedNames.contains(name); name = "$groupingid_" + i++)
        ;
      containedNames.add(name);
      builder.add(name, GroupingSetsUtil.getGroupingIdType(typeFactory));
    }

    for (Ord<AggregateCall> aggCall : Ord.zip(aggCalls)) {
      // Every entry in aggCalls must be an ExtendedAggregateCall, or this cast throws
      // ClassCastException.
      ExtendedAggregateCall odpsAggregateCall = (ExtendedAggregateCall) aggCall.e;

      String base;
      if (aggCall.e.name != null) {
        base = aggCall.e.name;
      } else {
        // An unnamed call gets $f plus its position counted after the group keys. With two group
        // keys, the first unnamed call becomes $f2, even when a $groupingid column sits between
        // them.
        base = "$f" + (groupList.size() + aggCall.i);
      }
      String name = base;
      // Uses the same suffix scheme as above: if cnt is taken, it tries cnt_0, then cnt_1.
      for (int i = 0; containedNames.contains(name); name = base + "_" + i++) {
      }
      containedNames.add(name);
      builder.add(name, aggCall.e.type);
    }
    return builder.build();
  }

  public static OdpsLogicalAggregate create(
      final RelNode input,
      boolean indicator,
      ImmutableBitSet groupSet,
      List<ImmutableBitSet> groupSets,
      List<AggregateCall> aggCalls) {
    final RelOptCluster cluster = input.getCluster();
    // The new node shares the input's cluster and always starts in Convention.NONE.
    final RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);

    return new OdpsLogicalAggregate(
        cluster,
        traitSet,
        input,
        indicator,
        groupSet,
        groupSets,
        aggCalls);
  }

  public boolean hasGroupingSets() {
    return indicator;
  }

  /**
   * Reports one indicator column when the flag is set, matching the single $groupingid column that
   * deriveRowType adds.
   */
  @Override
  public int getIndicatorCount() {
    return indicator ? 1 : 0;
  }

}
