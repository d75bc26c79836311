/*
 * Converts a physical project node into a Select protobuf operator, or drops it from the plan.
 * When the context marks the node for removal, no operator is emitted and the node's id is pointed
 * at the tasks of its input. Otherwise every named projection becomes a Select expression with an
 * alias, referencing the input by its target id, and the operator is registered with the schema.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SelectProtos;

import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;

public class ProjectToPot implements PotConverter.ConvertFunction<OdpsPhysicalProject> {

    @Override
    public void apply(
            OdpsPhysicalProject node,
            int ordinal,
            RelNode parent,
            PotConverter.ConvertContext ctx
    ) {

        // When markRemoveRelNode returns true, this node's origin id is mapped to each task found
        // under the input's origin id, so later task lookups by this id reach the input's tasks.
        if (ctx.markRemoveRelNode(node)) {
            String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
            Collection<Pot.Task.Builder> inputTasks =
                    ctx.getTask(ctx.getNode2OpIdMapping().getOpOriginId(node.getInput(0)));
            // The tasks are iterated from a fresh list rather than from the collection returned by
            // getTask.
            Collection<Pot.Task.Builder> current = Lists.newArrayList(inputTasks);
            current.forEach(t -> ctx.getOpId2TaskMap().put(opId, t));
            return;
        }

        List<Pair<RexNode, String>> project = node.getNamedProjects();
        String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        String parentId;

        // The assert only rejects a node with no inputs and runs only when assertions are enabled;
        // getInput() below reads the single input.
        assert !node.getInputs().isEmpty() : "Projection have multiple input which is not expected.";

        RelNode input = node.getInput();
        parentId = ctx.getNode2OpIdMapping().getOpTargetId(input);
        SelectProtos.Select.Builder sel = SelectProtos.Select.newBuilder().setId(opId).setParentId(parentId);

        // Projections are emitted in node order, each expression converted relative to this node
        // and its alias derived from the projection's name through ConvertUtils.getReferenceName.
        for (Pair<RexNode, String> p : project) {
            RexNode rexNode = p.getKey();

            Expression.ScalarExpression expr =
                    ProtoExpressions.convertRexNode2ScalarExpr(rexNode, node, ctx);
            String alias = ConvertUtils.getReferenceName(p.getValue());
            sel.addExpressions(
                    SelectProtos.Select.Expressions.newBuilder()
                            .setExpression(expr)
                            .setAlias(alias)
            );
        }

        sel.setSchema(Schemas.schema(parent, node, ctx));

        // The Select is registered under sel.getId(), which equals opId.
        ctx.addPhysicalOperator(
                Pot.PhysicalOperator.newBuilder().setSelect(sel),
                sel.getId(),
                node
        );
    }
}
