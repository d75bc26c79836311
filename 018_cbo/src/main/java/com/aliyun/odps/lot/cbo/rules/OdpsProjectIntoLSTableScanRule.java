/*
 * Prunes the columns read from a LogicalQueryableTableScan by wrapping the scan in a new
 * LogicalQueryableTableScan and pushing a projection of just the referenced fields into it. The
 * original project's expressions are renumbered onto the narrowed columns and placed on top. The
 * original project is then given zero importance in the planner.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.logical.LogicalQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsProjectIntoLSTableScanRule extends OdpsRelOptRule {

  public static final OdpsProjectIntoLSTableScanRule INSTANCE =
      new OdpsProjectIntoLSTableScanRule();

  OdpsProjectIntoLSTableScanRule() {
    super(
        operand(
            Project.class,
            Convention.NONE,
            project -> true,
            operand(
                LogicalQueryableTableScan.class,
                Convention.NONE,
                scan -> true,
                any()
            )
        ),
        "OdpsProjectIntoLSTableScanRule"
    );
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Project project = call.rel(0);
    TableScan scan = call.rel(1);
    RexBuilder rexBuilder = project.getCluster().getRexBuilder();

    RelOptUtil.InputFinder inputFinder = new RelOptUtil.InputFinder();
    for (RexNode rexNode : project.getProjects()) {
      rexNode.accept(inputFinder);
    }

    // Collects every scan field that any project expression reads.
    ImmutableBitSet projectBitSet = inputFinder.inputBitSet.build();
    int projectSize = projectBitSet.cardinality();
    // If the project reads as many fields as the scan produces, there is nothing to prune.
    if (projectSize >= scan.getRowType().getFieldCount()) {
      return;
    }

    LogicalQueryableTableScan lsScan =
        LogicalQueryableTableScan.create(scan.getCluster(), scan);

    // Maps each referenced scan index to a dense new position in ascending order. For example, a
    // 5-field scan whose project reads $1 and $4 gives 1 to 0 and 4 to 1, and projectSize is 2.
    final Map<Integer, Integer> mapping = Maps.newHashMap();
    int newIndex = 0;
    List<RexNode> newProjects = Lists.newArrayList();
    List<String> fieldNames = Lists.newArrayList();
    for (Integer index : projectBitSet) {
      mapping.put(index, newIndex);
      ++newIndex;
      // The pushed projection refers to fields by their original scan index, with each field's
      // type taken from the scan row.
      newProjects.add(
          rexBuilder.makeInputRef(
              scan.getRowType().getFieldList().get(index).getType(),
              index
          )
      );
      fieldNames.add(scan.getRowType().getFieldNames().get(index));
    }

    OdpsLogicalProject projectInLS = OdpsLogicalProject.create(
        lsScan,
        newProjects,
        fieldNames
    );
    lsScan.push(projectInLS);

    Mappings.TargetMapping refMapping =
        org.apache.calcite.util.mapping.Mappings.target(
            new IntFunction<Integer>() {
              @Override
              public Integer apply(int i) {
                // Only indexes in projectBitSet are looked up, since the shuttle visits only the
                // references the project contains.
                return mapping.get(i);
              }
            },
            scan.getRowType().getFieldCount(),
            projectSize
        );

    org.apache.calcite.rex.RexVisitor<RexNode> shuttle =
        new RexPermuteInputsShuttle(refMapping, project);
    // Rewrites each original expression so that, in the example, $4 + $1 becomes $1 + $0 against
    // the narrowed columns.
    List<RexNode> topProjects = Lists.newArrayList();
    for (RexNode rexNode : project.getProjects()) {
      topProjects.add(rexNode.accept(shuttle));
    }
    RelNode newProject = OdpsRelOptUtils.strip(
        call.builder()
            .push(lsScan)
            .project(topProjects, project.getRowType().getFieldNames(), true)
            .build()
    );

    call.transformTo(newProject);
    // The matched project is given zero importance so the planner favours the pruned form.
    call.getPlanner().setImportance(project, 0);
  }
}
