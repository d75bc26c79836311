/*
 * Column pruning through an OdpsMultiJoin that has no semi-join items. The rule gathers the fields
 * that the project above and the join's keys and conditions read. It narrows each input to those
 * fields and renumbers the keys, items and projects through one old-to-new mapping. It then
 * rebuilds the multi join with a fresh row type and puts the permuted project back on top. It does
 * nothing when every field is in use.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Column pruning through a multi join: every input keeps only the columns that the project above
 * or the join's keys and conditions read. Multi joins with semi-join items, whose right inputs add
 * no output columns, are left alone.
 */
public class ProjectOdpsMultiJoinTransposeRule extends OdpsRelOptRule {

  public static final ProjectOdpsMultiJoinTransposeRule INSTANCE =
      new ProjectOdpsMultiJoinTransposeRule();

  private ProjectOdpsMultiJoinTransposeRule() {
    super(operand(Project.class, Convention.NONE, p -> true,
        operand(OdpsMultiJoin.class, Convention.NONE,
            j -> j.getJoinItems().stream().allMatch(i -> i.getSemiJoinType() == null), any())),
        OdpsRelFactories.LOGICAL_BUILDER, "ProjectOdpsMultiJoinTransposeRule");
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    Project project = call.rel(0);
    OdpsMultiJoin join = call.rel(1);
    List<RexNode> joinExprs = new ArrayList<>(join.getLeftMostParentJoinKeys());
    for (OdpsJoinItem item : join.getJoinItems()) {
      joinExprs.add(item.getCondition());
      joinExprs.addAll(item.getJoinKeys());
    }
    // used holds field positions in the multi join's combined numbering, the same numbering the
    // inputs' offsets follow below.
    ImmutableBitSet used = RelOptUtil.InputFinder.bits(project.getProjects(), null)
        .union(RelOptUtil.InputFinder.bits(joinExprs, null));
    int total = join.getRowType().getFieldCount();
    if (used.cardinality() == total) {
      return;
    }
    RelBuilder builder = call.builder();
    List<RelNode> inputs = new ArrayList<>();
    Map<Integer, Integer> map = new HashMap<>();
    int offset = 0;
    // Example: inputs with 3 and 2 fields, used = {1, 3}. The first input keeps [1], mapped 1 to
    // 0. The second input keeps its field 0 (global 3), mapped 3 to 1. The join shrinks from 5
    // fields to 2.
    for (RelNode input : join.getInputs()) {
      int n = input.getRowType().getFieldCount();
      List<Integer> kept = new ArrayList<>();
      for (int i = 0; i < n; i++) {
        if (used.get(offset + i)) {
          kept.add(i);
        }
      }
      if (kept.isEmpty()) {
        kept.add(0); // an input keeps one column, so its rows are still there to join
      }
      for (int k : kept) {
        // map.size() is the next free position, so new positions follow input order without gaps.
        map.put(offset + k, map.size());
      }
      // An input that keeps all its fields is reused as it is instead of gaining a no-op project.
      inputs.add(kept.size() == n ? input : builder.push(input).project(builder.fields(kept)).build());
      offset += n;
    }
    // Re-added first columns can refill every position; for example, an unused single-column input
    // gets its one field back, and then nothing is saved.
    if (map.size() == total) {
      return;
    }
    Mappings.TargetMapping mapping = Mappings.target(map, total, map.size());
    List<OdpsJoinItem> items = new ArrayList<>();
    for (OdpsJoinItem item : join.getJoinItems()) {
      // Each item's keys and condition are renumbered into the pruned layout.
      items.add(item.apply(mapping));
    }
    List<RexNode> keys = new ArrayList<>();
    for (RexNode key : join.getLeftMostParentJoinKeys()) {
      keys.add(RexUtil.apply(mapping, key));
    }
    // The row type is derived again from the pruned inputs and renumbered items, since the old one
    // has dropped columns.
    RelNode newJoin = join.copy(keys, items, inputs,
        JoinRewriter.deriveJoinRowType(join.getCluster().getTypeFactory(), inputs, items));
    List<RexNode> projects = RexPermuteInputsShuttle.of(mapping).apply(project.getProjects());
    // The project keeps its original field names; force true adds it even when it looks trivial.
    call.transformTo(builder.push(newJoin)
        .project(projects, project.getRowType().getFieldNames(), true).build());
  }
}
