/*
 * Converts an ad hoc sink node into a DataSink physical operator wrapping an AdhocSink, wired to
 * its input by op ids and registered in the conversion context under the node's origin op id.
 * Configuration and context state decide which parameters the AdhocSink carries.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.pot.AdhocSinkProtos;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;

import org.apache.calcite.rel.RelNode;

public class AdhocSinkToPot implements PotConverter.ConvertFunction<OdpsPhysicalAdhocSink> {

    @Override
    public void apply(OdpsPhysicalAdhocSink node,
                      int ordinal,
                      RelNode parent,
                      PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput());
        AdhocSinkProtos.AdhocSink.Builder as = AdhocSinkProtos.AdhocSink.newBuilder();
        OdpsRelContext odpsRelContext = OdpsRelContext.getInstance(node.getCluster());

        // The cache setting defaults to false; only when it is set is the sink marked in_memory.
        if (odpsRelContext.getConfig().getBool("odps.sql.enable.cache", false)) {
            as.addParameters(alsario.odps.KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                .setKey("in_memory")
                .setValue("true"));
        }

        RelNode tableSinkOfFreeride = ctx.getTableSinkOfFreerideAdhocSink(node);
        // When the context links this sink to a freeride table sink, stats collection is turned on
        // and that sink's origin op id is passed as the freeride_tablesink parameter.
        if (tableSinkOfFreeride != null) {
            as.setCollectStats(true);
            as.addParameters(KeyValuePropertyProtos.KeyValueProperty.newBuilder()
                    .setKey("freeride_tablesink")
                    .setValue(ctx.getNode2OpIdMapping().getOpOriginId(tableSinkOfFreeride)));
        }
        DataSinkProtos.DataSink ds = DataSinkProtos.DataSink.newBuilder()
            .setSchema(Schemas.schema(parent, node, ctx))
            .setId(opId)
            .setParentId(parentId)
            .setAdhocSink(as)
            .build();
        ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder()
            .setDataSink(ds), opId, node);
    }
}
