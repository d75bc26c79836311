/*
 * Converts a meta-sink node into a DataSink protobuf operator whose MetaSink part names the target
 * id of the node's table sink. The sink takes this node's origin id, its input's target id as
 * parent and the output schema, so both the input and the table sink must already be mapped.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.Metasink;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMetaSink;

import org.apache.calcite.rel.RelNode;

public class MetaSinkToPot implements PotConverter.ConvertFunction<OdpsPhysicalMetaSink> {


    @Override
    public void apply(
            OdpsPhysicalMetaSink node,
            int ordinal,
            RelNode parent,
            PotConverter.ConvertContext ctx
    ) {

        String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput());
        // The table sink is referenced by its target id, like any parent, so it must be mapped
        // before this sink is converted.
        String tableSinkId = ctx.getNode2OpIdMapping().getOpTargetId(node.getTableSink());
        SchemaProtos.Schema schema = Schemas.schema(parent, node, ctx);
        DataSinkProtos.DataSink.Builder dataSink = DataSinkProtos.DataSink.newBuilder()
                .setId(opId)
                .setParentId(parentId)
                .setSchema(schema);
        Metasink.MetaSink.Builder metaSink = Metasink.MetaSink.newBuilder()
                .setTableSinkId(tableSinkId);
        // The MetaSink is nested inside the DataSink, and the operator is registered as a DataSink
        // under the same id.
        dataSink.setMetaSink(metaSink);
        ctx.addPhysicalOperator(
                Pot.PhysicalOperator.newBuilder().setDataSink(dataSink),
                dataSink.getId(),
                node
        );
    }


}
