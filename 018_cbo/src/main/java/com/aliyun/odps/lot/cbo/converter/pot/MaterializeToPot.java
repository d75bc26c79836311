/*
 * Converts a physical materialize node into a Materialize protobuf operator that names this node's
 * id, its input's target id, the column storage indexes to materialize and the output schema, then
 * registers it with the conversion context.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.MaterializeProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMaterialize;

import org.apache.calcite.rel.RelNode;

public class MaterializeToPot implements PotConverter.ConvertFunction<OdpsPhysicalMaterialize> {

    @Override
    public void apply(
            OdpsPhysicalMaterialize node,
            int ordinal,
            RelNode parent,
            PotConverter.ConvertContext ctx
    ) {
        String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput());

        MaterializeProtos.Materialize.Builder builder = MaterializeProtos.Materialize.newBuilder();

        builder.setId(opId)
                .setParentId(parentId);

        for (int i = 0; i < node.getMaterializeColumns().size(); i++) {
            // Each column number is lowered by one before being stored as a storage index, so a
            // materialize column of 3 becomes index 2.
            builder.addNeededMaterializeStorageIndex(node.getMaterializeColumns().get(i) - 1);
        }

        builder.setSchema(Schemas.schema(parent, node, ctx));

        // Unlike the other converters, the materialize message is built here before being placed
        // in the physical operator.
        ctx.addPhysicalOperator(
                Pot.PhysicalOperator.newBuilder()
                        .setMaterialize(builder.build()),
                opId,
                node
        );
    }

}
