/*
 * Defines the logical aggregate node used by the cost-based optimizer in the NONE convention,
 * where the boolean indicator flag is read as "has grouping sets". Its output row type is built by
 * the static deriveRowType in three steps: group-by columns first, then one grouping-id column
 * when grouping sets are present, then one column per aggregate call, with every name kept unique.
 * Nodes are made through create or copy, which both give the NONE convention, and copy asserts it.
 * getIndicatorCount reports a single extra column for the grouping id rather than one per group
 * key.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.odps.GroupingSetsUtil;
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
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.calcite.util.ImmutableBitSet;

public class OdpsLogicalAggregate extends Aggregate {
  protected OdpsLogicalAggregate(RelOptCluster cluster, RelTraitSet traits, RelNode child,
      boolean indicator, ImmutableBitSet groupSet, List<ImmutableBitSet> groupSets,
      List<AggregateCall> aggCalls) {
    super(cluster, traits, child, indicator, groupSet, groupSets, aggCalls);
  }

  protected OdpsLogicalAggregate(RelInput input) {
    super(input);
  }

  @Override
  protected RelDataType deriveRowType() {
    // Delegates to the static builder so the same row-type rules can be used without an instance;
    // the indicator flag is passed as hasGroupingSets.
    return deriveRowType(getCluster().getTypeFactory(), getInput().getRowType(),
        hasGroupingSets(), groupSet, groupSets, aggCalls);
  }

  @Override
  public OdpsLogicalAggregate copy(RelTraitSet traitSet, RelNode input, boolean indicator,
      ImmutableBitSet groupSet, List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls) {
    assert traitSet.containsIfApplicable(Convention.NONE);
    return new OdpsLogicalAggregate(getCluster(), traitSet, input, indicator, groupSet, groupSets,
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
    assert groupList.size() == groupSet.cardinality();
    final RelDataTypeFactory.FieldInfoBuilder builder = typeFactory.builder();
    final List<RelDataTypeField> fieldList = inputRowType.getFieldList();
    final Set<String> containedNames = Sets.newHashSet();
    // Group keys that GroupingSetsUtil returns here get a nullable type in the output row, even if
    // the input column is not nullable.
    Set<Integer> forceNullableColumns = GroupingSetsUtil.getForceNullableGroupColumns(groupSet,
        groupSets);

    //handle group by
    for (int groupKey : groupList) {
      RelDataTypeField field = fieldList.get(groupKey);
      if (forceNullableColumns.contains(groupKey)) {
        //refresh rel data type field to force nullable
        field = new RelDataTypeFieldImpl(field.getName(), field.getIndex(),
            typeFactory.createTypeWithNullability(field.getType(), true));
      }
      containedNames.add(field.getName());
      builder.add(field);
    }

    //handle group id
    if (hasGroupingSets) {
      String name = "$groupingid";
      // Tries $groupingid, then $groupingid_0, $groupingid_1 and so on until it finds a name not
      // used by the group columns.
      for (int i = 0; containedNames.contains(name); i++) {
        name = "$groupingid_" + i; // ensure its uniqueness
      }
      containedNames.add(name);
      builder.add(name, GroupingSetsUtil.getGroupingIdType(typeFactory));
    }

    for (Ord<AggregateCall> aggCall : Ord.zip(aggCalls)) {
      final String name;
      if (aggCall.e.name != null) {
        name = aggCall.e.name;
      } else {
        // Unnamed calls are numbered from the group-key count, not from their output position:
        // grouping on {0,2} gives $f2 and $f3 for two unnamed calls, even when a grouping-id
        // column sits before them.
        name = "$f" + (groupList.size() + aggCall.i);
      }
      String uniqueName = name;
      // A clash appends a counter to the base name: an aggregate named x that follows a group
      // column x becomes x_0, and a further clash gives x_1.
      for (int i = 0; containedNames.contains(uniqueName); i++) {
        uniqueName = name + "_" + i; // ensure its uniqueness
      }
      containedNames.add(uniqueName);
      builder.add(uniqueName, aggCall.e.type);
    }
    return builder.build();
  }

  public static OdpsLogicalAggregate create(RelNode input, boolean indicator, ImmutableBitSet
      groupSet,
      List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls) {
    RelOptCluster cluster = input.getCluster();
    RelTraitSet traitSet = cluster.traitSetOf(Convention.NONE);
    return new OdpsLogicalAggregate(cluster, traitSet, input, indicator, groupSet, groupSets,
        aggCalls);
  }

  public boolean hasGroupingSets() {
    return indicator;
  }

  @Override
  public int getIndicatorCount() {
    return indicator ? 1: 0;
  }
}
