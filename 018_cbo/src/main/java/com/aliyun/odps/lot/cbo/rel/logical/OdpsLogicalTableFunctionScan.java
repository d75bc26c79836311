/*
 * Defines the logical node for a table function call over exactly one input, extended with an
 * outer flag. Construction asserts the single input and that the column mappings do not outnumber
 * the input's fields. copy keeps the flag and asserts the NONE convention, while create uses the
 * cluster's default traits. Cost is computed per input row from the call's CPU cycles.
 */
package com.aliyun.odps.lot.cbo.rel.logical;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelInput;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;

public class OdpsLogicalTableFunctionScan extends TableFunctionScan {
  /**
   * Set by the main constructor and carried over by copy; the RelInput constructor does not assign
   * it, so nodes read back from serialized form keep the default false.
   */
  boolean outer;
  public OdpsLogicalTableFunctionScan(
      RelOptCluster cluster,
      RelTraitSet traitSet,
      List<RelNode> inputs,
      boolean outer,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      Set<RelColumnMapping> columnMappings) {
    super(cluster, traitSet, inputs, rexCall, elementType, rowType, columnMappings);
    this.outer = outer;
    assert (inputs.size() == 1);
    assert (columnMappings == null ||
        columnMappings.size() <= inputs.get(0).getRowType().getFieldCount());
  }

  @Deprecated
  public OdpsLogicalTableFunctionScan(RelOptCluster cluster, List<RelNode> inputs, boolean outer, RexNode rexCall,
      Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
    // This older constructor fixes the NONE convention instead of taking a trait set.
    this(cluster, cluster.traitSetOf(Convention.NONE), inputs, outer, rexCall, elementType, rowType, columnMappings);
  }

  /**
   * Creates a TableFunctionScan by parsing serialized
   * output.
   *
   * @param input Input representation
   */
  public OdpsLogicalTableFunctionScan(RelInput input) {
    super(input);
  }

  public static OdpsLogicalTableFunctionScan create(
      RelOptCluster cluster,
      List<RelNode> inputs,
      boolean outer,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      Set<RelColumnMapping> columnMappings) {
    // Default cluster traits are used here, not an explicit NONE convention.
    final RelTraitSet traitSet = cluster.traitSet();
    return new OdpsLogicalTableFunctionScan(cluster, traitSet, inputs, outer, rexCall,
        elementType, rowType, columnMappings);
  }

  @Override public OdpsLogicalTableFunctionScan copy(
      RelTraitSet traitSet,
      List<RelNode> inputs,
      RexNode rexCall,
      Type elementType,
      RelDataType rowType,
      Set<RelColumnMapping> columnMappings) {
    assert traitSet.containsIfApplicable(Convention.NONE);
    return new OdpsLogicalTableFunctionScan(
        getCluster(), traitSet, inputs, outer, rexCall, elementType, rowType, columnMappings);
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    double dRows = mq.getRowCount(getInput(0));
    // Each input row is charged the call's aggregate CPU cycles plus a fixed 100: 1000 rows with
    // 20 cycles give 1000 rows, a CPU cost of 120000 and no IO.
    double dCpu = (OdpsRelOptUtils.aggregateCpuCycles(getCall()) + 100.0) * dRows;
    return planner.getCostFactory().makeCost(dRows, dCpu, 0d);
  }

  public boolean isOuter() {
    return outer;
  }
}
