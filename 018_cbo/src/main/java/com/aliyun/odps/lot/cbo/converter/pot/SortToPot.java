/*
 * Converts a physical sort into a sort-by, a limit, or both chained. When both are emitted, the
 * sort-by takes the node's origin id and the limit gets that id plus "_limit", with the sort-by as
 * its parent. The node's target id then moves to the limit, so consumers of the node read from the
 * limit.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.LimitProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Sortby;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSort;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexLiteral;

/**
 * A sort becomes a sort-by on its collation and, when it has a fetch, a limit after it; a sort
 * with a fetch and no collation is the limit alone.
 */
public class SortToPot implements PotConverter.ConvertFunction<OdpsPhysicalSort> {

    @Override
    public void apply(OdpsPhysicalSort node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput());
        // The sort is treated as sorted only if it has at least one field collation.
        boolean sorted = !node.getCollation().getFieldCollations().isEmpty();
        // A sort with neither collation nor fetch still yields a sort-by, with no orders.
        if (sorted || node.fetch == null) {
            Sortby.SortBy.Builder sort = Sortby.SortBy.newBuilder()
                .setId(opId)
                .setParentId(parentId)
                .addAllOrders(ProtoExpressions.convertCollationToOrder(node.getCollation(), node, ctx))
                .setSchema(Schemas.schema(parent, node, ctx));
            ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setSortBy(sort), opId, node);
        }
        if (node.fetch != null) {
            // If the origin id is op3, a sorted limit gets op3_limit; an unsorted one reuses op3
            // and reads directly from the input.
            String limitId = sorted ? opId + "_limit" : opId;
            LimitProtos.Limit.Builder limit = LimitProtos.Limit.newBuilder()
                .setId(limitId)
                .setParentId(sorted ? opId : parentId)
                .setCount(((Number) ((RexLiteral) node.fetch).getValue2()).longValue())
                .setSchema(Schemas.schema(parent, node, ctx));
            ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setLimit(limit), limitId, node, sorted);
            // Without this, consumers would take the sort-by's id and skip the limit.
            ctx.getNode2OpIdMapping().setOpTargetId(node, limitId);
        }
    }
}
