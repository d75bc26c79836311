/*
 * Prunes a shared Spool down to the input fields that its parents actually read. The rule applies
 * only when every parent is a Project. It unions the fields referenced by all the parents. When
 * that set is smaller than the input's field count, it puts a Project of just those fields under
 * the Spool and gives the Spool copy the kept field indexes.
 */
package com.aliyun.odps.lot.cbo.rules.spool;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.core.Spool;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.CommonRelSubExprRule;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

public class ProjectSpoolTransposeRule extends CommonRelSubExprRule {
    public static final ProjectSpoolTransposeRule INSTANCE =
            new ProjectSpoolTransposeRule();

    protected ProjectSpoolTransposeRule() {
        super(operand(Spool.class, Convention.NONE, any()));
    }

    @Override
    public boolean matches(RelOptRuleCall call) {
        List<RelNode> parents = call.getParents();
        return parents != null && parents.stream().allMatch(n -> n instanceof Project);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        Spool spool = (Spool) call.rel(0);
        RelNode input = spool.getInput();
        List<RelNode> parents = call.getParents();
        ImmutableBitSet refBits = ImmutableBitSet.of();
        for (RelNode r : parents) {
            assert r instanceof Project;
            List<RexNode> projects = ((Project) r).getProjects();
            // Each Project adds the field indexes its expressions reference, e.g. parents using
            // {0,2} and {2,3} give {0,2,3}.
            refBits = refBits.union(RelOptUtil.InputFinder.bits(projects, null));
        }
        // only prune when the parents use fewer fields than the input provides
        if (refBits.cardinality() < input.getRowType().getFieldCount()) {
            List<RexNode> projects = Lists.newArrayList();
            List<String> aliases = Lists.newArrayList();
            RelDataType type = spool.getRowType();
            // Bits iterate in ascending order, so the pruned fields keep their relative order and
            // their names from the Spool row type.
            for (Integer i : refBits) {
                projects.add(RexInputRef.of(i, type));
                aliases.add(type.getFieldNames().get(i));
            }
            RelFactories.ProjectFactory factory = OdpsRelFactories.ODPS_LOGICAL_PROJECT_FACTORY;
            RelNode bottom = factory.createProject(input, projects, aliases);
            // For a 5-field input and refs {0,2,3}, the bottom projects $0, $2 and $3, and the
            // copy receives the list [0, 2, 3].
            RelNode newSpool = spool.copy(spool.getTraitSet(), bottom, refBits.toList());
            call.transformTo(newSpool);
        }
    }
}
