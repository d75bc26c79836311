/*
 * Converts an expand node into an Expand physical operator: each project list of the node becomes
 * one ExpandSet holding its expressions converted to scalar expressions in the same order, and the
 * operator carries the node's schema, origin op id and its single input's target op id.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.ExpandProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalExpand;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

public class ExpandToPot implements PotConverter.ConvertFunction<OdpsPhysicalExpand> {

    @Override
    public void apply(OdpsPhysicalExpand node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        assert node.getInputs().size() == 1;
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput(0));
        ExpandProtos.Expand.Builder expand = ExpandProtos.Expand.newBuilder()
            .setId(opId)
            .setParentId(parentId);
        // Project lists are added in the node's order, so set n matches project list n.
        for (List<RexNode> project : node.getProjects()) {
            ExpandProtos.Expand.ExpandSet.Builder expandSet = ExpandProtos.Expand.ExpandSet.newBuilder();
            for (RexNode rexNode : project) {
                Expression.ScalarExpression expr = ProtoExpressions.convertRexNode2ScalarExpr(rexNode, node, ctx);
                expandSet.addExpressions(expr);
            }
            expand.addExpandSet(expandSet);
        }
        expand.setSchema(Schemas.schema(parent, node, ctx));
        ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder()
            .setExpand(expand), opId, node);
    }
}
