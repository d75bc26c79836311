/*
 * Converts a table function scan into an apply operator over the scan's single input. The scan's
 * call must be a RexCall whose operator is a WrapApplySqlFunction; each function it wraps is
 * converted into one UDTF entry, in list order. The operator is registered under the node's origin
 * id.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.ApplyProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScanFunctionScan;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;

/**
 * A table function scan becomes an apply of the UDTFs its call wraps, each run on every input
 * row.
 */
public class TableFunctionScanToPot implements PotConverter.ConvertFunction<OdpsPhysicalTableScanFunctionScan> {

    @Override
    public void apply(OdpsPhysicalTableScanFunctionScan node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        // The assertion only runs with assertions enabled; otherwise any inputs after the first
        // are ignored.
        assert node.getInputs().size() == 1;
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput(0));
        ApplyProtos.Apply.Builder apply = ApplyProtos.Apply.newBuilder()
            .setId(opId)
            .setParentId(parentId)
            .setSchema(Schemas.schema(parent, node, ctx));
        OdpsSqlFunction.WrapApplySqlFunction function =
            (OdpsSqlFunction.WrapApplySqlFunction) ((RexCall) node.getCall()).getOperator();
        for (RexNode call : function.getFunctions()) {
            // Each wrapped function must itself be a RexCall.
            apply.addUdtfs(ProtoExpressions.convertTableValuedFunction((RexCall) call, node, ctx));
        }
        ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setApply(apply), opId, node);
    }
}
