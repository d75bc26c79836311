/*
 * Converts a meta-collector node into a MetaCollect protobuf operator and registers it. The node's
 * distribution type picks range or hash clustering. Its cluster-by and sort-by collations become
 * order entries holding a field reference, direction and null direction. An optional dynamic
 * partition is added, and range clustering also takes a sample rate from the configuration.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.Clusterdescription;
import alsario.odps.pot.Metacollect;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMetaCollector;

import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;

public class MetaCollectorToPot implements PotConverter.ConvertFunction<OdpsPhysicalMetaCollector> {


    @Override
    public void apply(
            OdpsPhysicalMetaCollector node,
            int ordinal,
            RelNode parent,
            PotConverter.ConvertContext ctx
    ) {
        String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput());
        OdpsRelContext relContext = ctx.getOdpsRelContext();
        SchemaProtos.Schema schema = Schemas.schema(parent, node, ctx);
        // Only RANGE_DISTRIBUTED gives range clustering; every other distribution type is written
        // as HASH.
        boolean rangeClustering = node.getType() == RelDistribution.Type.RANGE_DISTRIBUTED;
        Metacollect.MetaCollect.Builder metaCollect = Metacollect.MetaCollect.newBuilder()
                .setId(opId)
                .setParentId(parentId)
                .setSchema(schema)
                .setClusterType(rangeClustering ? Clusterdescription.ClusterType.RANGE
                        : Clusterdescription.ClusterType.HASH);


        // Each collation's field index is turned into a reference relative to this node before
        // being paired with its direction and null direction.
        for (RelFieldCollation fieldCollation : node.getClusterBy().getFieldCollations()) {
            metaCollect.addClusterBy(OdpsRelFieldCollation.createOrderBuilder(
                    ProtoExpressions.reference(fieldCollation.getFieldIndex(), node, ctx),
                    fieldCollation.getDirection(),
                    fieldCollation.nullDirection)
            );
        }

        for (RelFieldCollation fieldCollation : node.getSortBy().getFieldCollations()) {
            metaCollect.addSortBy(OdpsRelFieldCollation.createOrderBuilder(
                    ProtoExpressions.reference(fieldCollation.getFieldIndex(), node, ctx),
                    fieldCollation.getDirection(),
                    fieldCollation.nullDirection)
            );
        }

        // A dynamic partition is converted only when the list is non-null and non-empty.
        if (node.getDynamicPartition() != null && node.getDynamicPartition().size() > 0) {
            metaCollect.setDynamicPartition(ProtoExpressions.convertDynamicPartition(
                    node, node.getDynamicPartition(), ctx)
            );
        }


        // The sample rate is written only for range clustering; hash clustering leaves it unset.
        if (rangeClustering) {
            metaCollect.setSampleRate(relContext.getConfig().getClusterSampleRate());
        }

        ctx.addPhysicalOperator(
                Pot.PhysicalOperator.newBuilder().setMetaCollect(metaCollect),
                metaCollect.getId(),
                node
        );
    }
}
