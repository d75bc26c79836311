package com.aliyun.odps.lot.cbo.converter.pot;

import com.aliyun.odps.lot.cbo.rel.core.Spool;

import org.apache.calcite.rel.RelNode;

/**
 * A spool left in the plan adds no operator: it stands for its input, whose operator ids it takes,
 * with its own schema of the common columns.
 */
public class SpoolToPot implements PotConverter.ConvertFunction<Spool> {

    @Override
    public void apply(Spool node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        PotConverter.ConvertContext.NodeIdMapping ids = ctx.getNode2OpIdMapping();
        // Operators above the spool then read straight from its input's operator.
        ids.setOpOriginId(node, ids.getOpOriginId(node.getInput()));
        ids.setOpTargetId(node, ids.getOpTargetId(node.getInput()));
        // Called only to register the spool's schema; no operator is added.
        Schemas.schema(parent, node, ctx);
    }
}
