package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.Pot;
import alsario.odps.pot.Streamlineread;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;

import org.apache.calcite.rel.RelNode;

/**
 * The reading end of a shuffle, the first operator of a new task: it merges the written parts in
 * the order of its collation and keeps at most its limit of rows.
 */
public class StreamLineReadToPot implements PotConverter.ConvertFunction<OdpsPhysicalStreamlineRead> {

    @Override
    public void apply(OdpsPhysicalStreamlineRead node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput());
        Streamlineread.StreamlineRead.Builder sr = Streamlineread.StreamlineRead.newBuilder()
            .setId(opId)
            .setParentId(parentId)
            .setSchema(Schemas.schema(parent, node, ctx))
            .addAllSortBy(ProtoExpressions.convertCollationToOrder(node.getCollation(), node, ctx));
        // A negative limit means none and leaves the field unset; 0 is kept as a limit of zero
        // rows.
        if (node.getLimit() >= 0) {
            sr.setLimit(node.getLimit());
        }
        ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setStreamlineRead(sr), opId, node);
    }
}
