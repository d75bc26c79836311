/*
 * Converts a physical sorted aggregate into a streamed aggregate operator. Its parent is the
 * target id of its single input. Group keys become column references, and each aggregate call is
 * converted by ProtoExpressions into an aggregation item. The result is registered under the
 * node's origin id.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.Pot;
import alsario.odps.pot.Streamedaggregate;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;

/**
 * A sorted aggregate becomes a streamed aggregate: its input arrives sorted on the group keys, so
 * each group is aggregated as it streams by.
 */
public class SortedAggregateToPot implements PotConverter.ConvertFunction<OdpsPhysicalSortedAggregate> {

    @Override
    public void apply(OdpsPhysicalSortedAggregate node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        // The assertion only runs with assertions enabled; otherwise any inputs after the first
        // are ignored.
        assert node.getInputs().size() == 1;
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput(0));
        Streamedaggregate.StreamedAggregate.Builder agg = Streamedaggregate.StreamedAggregate.newBuilder()
            .setId(opId)
            .setParentId(parentId)
            .setSchema(Schemas.schema(parent, node, ctx));
        // The group set is a bit set iterated in ascending column order, so the group-by columns
        // follow column positions, not the query's text.
        for (Integer i : node.getGroupSet()) {
            agg.addGroupByColumns(ProtoExpressions.reference(i, node, ctx));
        }
        for (AggregateCall call : node.getAggCallList()) {
            // Every call must be an OdpsAggregateCall; any other AggregateCall fails the cast.
            agg.addAggregationItems(ProtoExpressions.convertAggregateFunction((OdpsAggregateCall) call, node, ctx));
        }
        ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setStreamedAggregate(agg), opId, node);
    }
}
