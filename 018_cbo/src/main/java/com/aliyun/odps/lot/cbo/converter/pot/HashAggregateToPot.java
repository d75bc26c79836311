/*
 * Converts a hash aggregate node into a HashAggregate physical operator: group-by columns become
 * references to the grouped ordinals, each aggregate call is converted in order, and, when the
 * node has an indicator, each grouping set is packed into an int bitmask over positions in the
 * group set.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.pot.HashAggregateProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;

import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.util.ImmutableBitSet;

public class HashAggregateToPot implements PotConverter.ConvertFunction<OdpsPhysicalHashAggregate> {

    @Override
    public void apply(OdpsPhysicalHashAggregate node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
        final String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
        assert node.getInputs().size() == 1;
        final String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput(0));
        // Any phase other than FINAL produces a partial result.
        HashAggregateProtos.HashAggregate.Builder agg = HashAggregateProtos.HashAggregate.newBuilder()
            .setId(opId)
            .setParentId(parentId)
            .setSchema(Schemas.schema(parent, node, ctx))
            .setPartialResult(node.getPhase() != AbstractAggregate.Phase.FINAL);
        // Group-by columns follow the ascending ordinal order of the group set.
        for (Integer i : node.getGroupSet()) {
            agg.addGroupByColumns(ProtoExpressions.reference(i, node, ctx));
        }

        for (AggregateCall call : node.getAggCallList()) {
            agg.addAggregationItems(ProtoExpressions.convertAggregateFunction((OdpsAggregateCall)call, node, ctx));
        }
        // add groupingsets info if indicator is true
        if (node.indicator) {
            for (ImmutableBitSet bitSet : node.getGroupSets()) {
                ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
                // Bits are renumbered to positions within the group set: with group set {2,5,7},
                // grouping set {5,7} sets positions 1 and 2, packed as 6.
                List<Integer> setBits = node.getGroupSet().asList();
                for (int i = 0; i < setBits.size(); i++) {
                    if (bitSet.get(setBits.get(i))) {
                        builder.set(i);
                    }
                }
                agg.addGroupingSets(bitSet2Int(builder.build()));
            }
        }
        ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder()
                                        .setHashAggregate(agg)
            , opId, node);

    }

    /**
     * Sets bit i of the result for each set position i, e.g. positions {0,2} give 5.
     */
    private int bitSet2Int(ImmutableBitSet bitSet) {
        int ret = 0;
        // Only positions below 32 are accepted, since the result is built in an int.
        if (bitSet.length() > 32) {
            throw new RuntimeException("ImmutableBitSet size: " + bitSet.length() + " is too big in GroupingSets feature");
        }
        for (Integer i : bitSet.asList()) {
            ret |= ret | (1 << i);
        }
        return ret;
    }
}
