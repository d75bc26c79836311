/*
 * Converts a physical streamline write into its operator, reading from the input's target id. The
 * distribution's type sets the write mode and its keys become shuffle-by column references. The
 * collation becomes the per-part sort order, and a non-negative limit caps each writer.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.Pot;
import alsario.odps.pot.Streamlinewrite;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;

import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;

/**
 * The writing end of a shuffle: how rows are distributed (and on which columns), how each part is
 * sorted, and how many rows each writer keeps.
 */
public class StreamLineWriteToPot implements PotConverter.ConvertFunction<OdpsPhysicalStreamlineWrite> {

    @Override
    public void apply(OdpsPhysicalStreamlineWrite node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput());
        RelDistribution distribution = node.getDistribution();
        Streamlinewrite.StreamlineWrite.Builder sw = Streamlinewrite.StreamlineWrite.newBuilder()
            .setId(opId)
            .setParentId(parentId)
            .setDist(ProtoExpressions.convertStreamlineWriteType(distribution.getType()))
            .setSchema(Schemas.schema(parent, node, ctx))
            .addAllSortBy(ProtoExpressions.convertCollationToOrder(node.getCollation(), node, ctx));
        // Keys are added in the distribution's own order; an empty key list adds no shuffle
        // columns.
        for (Integer key : distribution.getKeys()) {
            sw.addShuffleBy(ProtoExpressions.reference(key, node, ctx));
        }
        // A negative limit means no limit; zero is kept and sent as a limit of zero rows.
        if (node.getLimit() >= 0) {
            sw.setLimit(node.getLimit());
        }
        ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setStreamlineWrite(sw), opId, node);
    }
}
