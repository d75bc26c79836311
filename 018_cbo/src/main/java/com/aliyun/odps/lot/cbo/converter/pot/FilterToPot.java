/*
 * Converts a filter node into a Filter physical operator holding its condition converted to a
 * scalar expression, its schema, its origin op id and its single input's target op id as parent.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.FilterProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalFilter;

import org.apache.calcite.rel.RelNode;

public class FilterToPot implements PotConverter.ConvertFunction<OdpsPhysicalFilter> {

    @Override
    public void apply(OdpsPhysicalFilter node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        assert node.getInputs().size() == 1;
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput(0));
        FilterProtos.Filter.Builder flt = FilterProtos.Filter.newBuilder()
            .setCondition(ProtoExpressions.convertRexNode2ScalarExpr(node.getCondition(), node, ctx))
            .setId(opId)
            .setParentId(parentId)
            .setSchema(Schemas.schema(parent, node, ctx));
        // flt.getId() is the origin op id set above, so the operator is registered under it.
        ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder()
            .setFilter(flt), flt.getId(), node);
    }
}
