/*
 * Narrows an ODPS logical table scan to only the columns its parent Project, plus an optional
 * Filter, actually read. It gathers the referenced scan columns, and for a range-distributed table
 * it widens them to the full set of clustering and sort keys if any one of them is used. Each kept
 * scan column is translated into a column index of the underlying table, and the table is
 * transformed to expose just those. The Project and Filter expressions are then rewritten through
 * a mapping from underlying-table columns to new scan positions.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsProjectTableScanTransposeRule extends OdpsRelOptRule {

  public static final OdpsProjectTableScanTransposeRule INSTANCE = new OdpsProjectTableScanTransposeRule();

  public OdpsProjectTableScanTransposeRule() {
    // Matches a Project with no physical convention directly over an OdpsLogicalTableScan that
    // also has no physical convention.
    super(operand(Project.class, Convention.NONE, (p) -> true,
        operand(OdpsLogicalTableScan.class, Convention.NONE, (s) -> true,
            any())), "OdpsProjectTableScanTransposeRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    final Project project = call.rel(0);
    final TableScan scan = call.rel(1);
    // No Filter sits between the Project and the scan in this pattern, so only the Project's
    // references are considered.
    apply(call, project, null, scan);
  }

  protected void apply(RelOptRuleCall call, Project project,
                       Filter filter, TableScan scan) {
    // 1. remove unused field of the odps table
    RelOptUtil.InputFinder inputFinder = new RelOptUtil.InputFinder();

    for (RexNode rexNode : project.getProjects()) {
      rexNode.accept(inputFinder);
    }

    ImmutableBitSet projectBitSet = inputFinder.inputBitSet.build();
    if (filter != null) {
      projectBitSet = projectBitSet.union(OdpsRelOptUtils.bits(filter.getCondition()));
    }

    OdpsRelOptTable table = (OdpsRelOptTable) scan.getTable();
    // 范围分区表：若投影用到了聚簇或排序字段，则保留全部聚簇和排序字段
    if (table.getInternalDistribution().getType() == RelDistribution.Type.RANGE_DISTRIBUTED) {
      // 聚簇字段
      ImmutableBitSet clusterKeyBitSet = ImmutableBitSet.of(table.getInternalDistribution().getKeys());
      // 合并排序字段
      for (RelFieldCollation fieldCollation : table.getInternalCollationList().get(0)
          .getFieldCollations()) {
        clusterKeyBitSet = clusterKeyBitSet.union(ImmutableBitSet.of(fieldCollation.getFieldIndex()));
      }
      // 投影用到了其中任一字段时，补全全部字段
      if (projectBitSet.intersects(clusterKeyBitSet)) {
        projectBitSet = projectBitSet.union(clusterKeyBitSet);
      }
    }
    final int projectSize = projectBitSet.cardinality();

    // 没有可裁剪的列时不处理
    if (projectSize >= table.getProjects().size()) {
      return;
    }

    List<Integer> tableProjects = new ArrayList<>();
    // E.g. scan projects [0,2,5] and used scan columns {0,2} give tableProjects [0,5], which are
    // indexes of underlying table columns.
    for (Integer bitset : projectBitSet) {
      // 将outer的索引映射为输入的索引
      tableProjects.add(table.getProjects().get(bitset));
    }

    // 新输出和原始输入字段间的需要mapping信息
    final Mappings.TargetMapping refMapping = Mappings.target(
        new IntFunction<Integer>() {
          public Integer apply(int i) {
            return tableProjects.indexOf(i);
          }
        },
        ((OdpsRelOptTable) scan.getTable()).getTableRowType().getFieldCount(),
        tableProjects.size());

    /**
     *  2. transform the RelOptTable to include the projection list
     */
    RexBuilder rexBuilder = call.builder().getRexBuilder();
    RelOptTable newOptTable = table.transform(tableProjects, rexBuilder);
    RelNode relTableScan =
        OdpsLogicalTableScan.create(scan.getCluster(), newOptTable);

    /**
     * 3. remap the projectnodes  and filternodes
     */
    List<RexNode> newProjectExpList =
        shuttleList(project.getProjects(), table,
            ((OdpsRelOptTable) scan.getTable()).getTableRowType(),
            rexBuilder, refMapping);

    RelNode input = relTableScan;
    if (filter != null) {
      RexNode filterRexNode = filter.getCondition().accept(
          shuttle(table, ((OdpsRelOptTable) scan.getTable()).getTableRowType(),
              rexBuilder, refMapping));
      // The rewritten condition is placed directly on the new scan, under the Project.
      input = RelOptUtil.createFilter(input, filterRexNode,
          OdpsRelFactories.ODPS_LOGICAL_FILTER_FACTORY);
    }

    // The Project is built even if it is an identity one, and the result is passed through strip
    // before it is registered.
    final RelNode newProject =
        OdpsRelOptUtils.strip(call.builder()
            .push(input)
            .project(newProjectExpList, project.getRowType().getFieldNames(),
                true).build());

    call.transformTo(newProject);
  }

  private List<RexNode> shuttleList(
      List<RexNode> rexNodeList, OdpsRelOptTable odpsRelOptTable, RelDataType dataType,
      RexBuilder rexBuilder, Mappings.TargetMapping refMapping) {
    List<RexNode> newRexNodeList = new ArrayList<>();
    if (rexNodeList != null && rexNodeList.size() > 0) {
      for (RexNode rexNode : rexNodeList) {
        newRexNodeList.add(rexNode.accept(shuttle(odpsRelOptTable, dataType, rexBuilder, refMapping)));
      }
    }

    return newRexNodeList;
  }

  /**
   * Rewrites a reference to scan column r as a reference to the new scan position of underlying
   * column getProjects().get(r), typed from that column's field in the table row type; e.g. r=2
   * with projects [0,2,5] targets column 5, which becomes position 1.
   */
  private static RexShuttle shuttle(
      final OdpsRelOptTable odpsRelOptTable, final RelDataType dataType,
      RexBuilder inRexBuilder, final Mappings.TargetMapping prjtMapping ) {
    final RexBuilder rexBuilder = inRexBuilder;
    return new RexShuttle() {
      @Override public RexNode visitInputRef(RexInputRef ref) {
        return rexBuilder.makeInputRef(
            dataType.getFieldList().get(odpsRelOptTable.getProjects().get(ref.getIndex())).getType(),
            prjtMapping.getTarget(odpsRelOptTable.getProjects().get(ref.getIndex())));
      }
    };
  }
}
