/*
 * Converts a buffer node into a Buffer physical operator that carries the node's schema, its
 * origin op id and its input's target op id as parent, and registers it in the conversion context
 * under that op id.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.BufferProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalBufferOperator;

import org.apache.calcite.rel.RelNode;

public class BufferOperatorToPot implements PotConverter.ConvertFunction<OdpsPhysicalBufferOperator> {

    @Override
    public void apply(OdpsPhysicalBufferOperator node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput());
        SchemaProtos.Schema schema = Schemas.schema(parent, node, ctx);
        BufferProtos.Buffer.Builder bufOp = BufferProtos.Buffer.newBuilder()
            .setId(opId)
            .setParentId(parentId)
            .setSchema(schema);
        ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder()
            .setBuffer(bufOp), opId, node);
    }
}
