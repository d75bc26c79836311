/*
 * Rewrites a Project over a Filter over a scan of a table that has a row-id column into a
 * late-materialization plan. The new scan reads only the columns the filter needs plus the row id,
 * and the filter runs on that narrow scan. An OdpsLogicalMaterialize node above the filter then
 * fetches the other columns the project needs. onMatch builds one index mapping for the filter
 * rewrite and extends it for the project rewrite, so those two steps must run in that order. The
 * rewritten Project keeps the original row type, so parents see the same output.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalFilter;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalMaterialize;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalProject;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

public class TableScanFilterLMRule extends OdpsRelOptRule {

  public static final TableScanFilterLMRule INSTANCE = new TableScanFilterLMRule();

  TableScanFilterLMRule() {
    // Matches only logical (NONE convention) Project-Filter-TableScan chains whose table reports a
    // row id; the cast assumes every matched scan table is an OdpsRelOptTable.
    super(operand(Project.class, Convention.NONE, project -> true,
                  operand(Filter.class, Convention.NONE, filter -> true,
                          operand(TableScan.class, Convention.NONE, tableScan -> {
                            OdpsRelOptTable table = (OdpsRelOptTable) tableScan.getTable();
                            return table.getTable().hasRid();
                          }, any()
                          )
                  )
          ),
          "TableScanFilterLMRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    OdpsLogicalProject project = call.rel(0);
    OdpsLogicalFilter filter = call.rel(1);
    OdpsLogicalTableScan tableScan = call.rel(2);

    RexBuilder rexBuilder = project.getCluster().getRexBuilder();
    ImmutableBitSet filterBitSet = getInputBitSet(Lists.newArrayList(filter.getCondition()));
    ImmutableBitSet projectBitSet = getInputBitSet(project.getProjects());
    Map<Integer, Integer> mapping = Maps.newHashMap();
    int ridIndex;

    // 除rid列外, 使用的列数相同, 则不需要延迟物化
    if (filterBitSet.cardinality() + 1 == tableScan.getRowType().getFieldCount()) {
      return;
    }

    // 1. 先计算filter的bitSet
    int newIndex = 0;
    List<Integer> newProjects = Lists.newArrayList();
    List<Integer> oldProjects = ((OdpsRelOptTable) tableScan.getTable()).getProjects();
    // Filter columns are renumbered densely in ascending order. For scan fields [a,b,c,d,rid] and
    // a filter on b, mapping is {1->0} and newProjects holds the table columns for b and rid.
    for (Integer index : filterBitSet) {
      mapping.put(index, newIndex);
      newIndex++;
      newProjects.add(oldProjects.get(index));
    }

    ridIndex = tableScan.getRowType().getFieldCount() - 1;
    newProjects.add(oldProjects.get(ridIndex));

    // 2. 根据新的filterBitSet新建tableScan
    RelOptTable newOptTable = ((OdpsRelOptTable) tableScan.getTable()).transform(newProjects, rexBuilder);
    RelNode newTableScan = OdpsLogicalTableScan.create(tableScan.getCluster(), newOptTable);

    // 3. 更新filter condition中的列引用关系, 并创建新的filter
    Mappings.TargetMapping refMapping = Mappings.target(
            new IntFunction<Integer>() {
              @Override
              public Integer apply(int i) {
                return mapping.get(i);
              }
            },
            filter.getInput().getRowType().getFieldCount(),
            mapping.size());
    RexPermuteInputsShuttle shuttle = new RexPermuteInputsShuttle(refMapping, filter.getInput());
    RexNode filterCondition = filter.getCondition().accept(shuttle);
    RelNode newFilter = call.builder().push(newTableScan)
            .filter(filterCondition)
            .build();

    // 4. 在filter的上方, 建立物化算子, 物化其它列
    Map<Integer, Integer> newMapping = Maps.newHashMap(mapping);
    // Columns the project needs that the filter did not already read; these are the ones fetched
    // late.
    ImmutableBitSet projectExceptFilter = projectBitSet.except(filterBitSet);
    List<Integer> materializeColumns = getMaterializeColumns(projectExceptFilter, tableScan);

    // 5. 建立物化算子需要的rowType
    RelDataTypeFactory.FieldInfoBuilder builder = project.getCluster().getTypeFactory().builder();
    // The row type is the filter columns, then the late columns, then the row id last again.
    // Continuing the example with a project on a and b, it is [b, a, rid], and newMapping becomes
    // {1->0, 0->1, 4->2}.
    for (int i = 0; i < newFilter.getRowType().getFieldCount() - 1; i++) {
      builder.add(newFilter.getRowType().getFieldList().get(i));
    }
    int newColumnIndex = newFilter.getRowType().getFieldCount() - 1;
    for (Integer index : projectExceptFilter) {
      builder.add(tableScan.getRowType().getFieldList().get(index));
      newMapping.put(index, newColumnIndex);
      newColumnIndex++;
    }
    builder.add(tableScan.getRowType().getFieldList().get(ridIndex));
    newMapping.put(ridIndex, newColumnIndex);
    RelDataType materializeRowType = builder.build();
    OdpsLogicalMaterialize materialize = OdpsLogicalMaterialize.create(newFilter, materializeColumns, materializeRowType);
    refMapping = Mappings.target(
            new IntFunction<Integer>() {
              @Override
              public Integer apply(int i) {
                return newMapping.get(i);
              }
            },
            filter.getInput().getRowType().getFieldCount(),
            materialize.getRowType().getFieldCount());
    // Project expressions that reference old scan positions are renumbered to materialize
    // positions through newMapping; in the example $0,$1 become $1,$0.
    shuttle = new RexPermuteInputsShuttle(refMapping, filter);
    List<RexNode> newRexNodes = Lists.newArrayListWithExpectedSize(project.getProjects().size());
    for (RexNode rexNode : project.getProjects()) {
      newRexNodes.add(rexNode.accept(shuttle));
    }
    OdpsLogicalProject newTopProject = OdpsLogicalProject.create(materialize, newRexNodes, project.getRowType());
    call.transformTo(newTopProject);
  }

  /**
   * Translates scan-relative positions into the table's own column indexes through the scan's
   * projects list.
   */
  private List<Integer> getMaterializeColumns(ImmutableBitSet columns, OdpsLogicalTableScan tableScan) {
    List<Integer> tableScanProjects = ((OdpsRelOptTable) tableScan.getTable()).getProjects();
    List<Integer> materializeColumns = Lists.newArrayList();
    for (Integer index : columns) {
      materializeColumns.add(tableScanProjects.get(index));
    }
    return materializeColumns;
  }

  /**
   * Returns the union of input field indexes referenced by all given expressions; an empty list
   * yields an empty set.
   */
  private ImmutableBitSet getInputBitSet(List<RexNode> rexNodes) {
    RelOptUtil.InputFinder inputFinder = new RelOptUtil.InputFinder();
    for (RexNode rexNode : rexNodes) {
      rexNode.accept(inputFinder);
    }
    return inputFinder.inputBitSet.build();
  }
}
