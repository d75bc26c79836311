/*
 * Adds dynamic-filter endpoints to an OdpsMultiJoin's inputs. Thresholds come from the cluster's
 * OptimizerConfig, and row and distinct-key counts come from Calcite metadata. The input with the
 * smallest qualifying distinct-key count becomes the producer. Large, more varied inputs become
 * consumers, and all endpoints are tagged with the multi-join id. The rewritten join is registered
 * as an equivalent alternative through transformTo.
 */
package com.aliyun.odps.lot.cbo.rules.df;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.core.DynamicFilter;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalDynamicFilter;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.ImmutableBitSet;

public class DynamicFilterInjectRule extends OdpsRelOptRule {
    public static final DynamicFilterInjectRule INSTANCE = new DynamicFilterInjectRule();

    protected DynamicFilterInjectRule() {
        super(operand(OdpsMultiJoin.class, any()));
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        OdpsMultiJoin multiJoin = call.rel(0);
        List<RelNode> inputs = multiJoin.getInputs();
        List<List<Integer>> keys = multiJoin.getInputKeyIndex();
        OptimizerConfig config = OdpsRelContext.getInstance(multiJoin.getCluster()).getConfig();
        double sl = config.getDynamicFilterThreshold();
        double ss = config.getDynamicFilterNdvThreshold();
        double ndvRatio = config.getDynamicFilterNdvRatio();
        RelMetadataQuery mq = call.getMetadataQuery();

        List<Double> rcs = Lists.newArrayList();
        List<Double> ndvs = Lists.newArrayList();
        for (RelNode r : inputs) {
            rcs.add(mq.getRowCount(r));
        }
        // Stop unless at least one input has more rows than sl, because a consumer must itself
        // exceed sl.
        if (rcs.stream().noneMatch(c -> c > sl)) {
            return;
        }
        int producerIndex = -1;
        double minNdv = Double.MAX_VALUE;
        for (int i = 0; i < inputs.size(); i++) {
            RelNode input = inputs.get(i);
            ImmutableBitSet bits = ImmutableBitSet.of(keys.get(i));
            Double ndv = mq.getDistinctRowCount(input, bits, null);
            // When metadata gives no distinct count, assume half the row count; for example, 1000
            // rows gives an ndv of 500.
            if (ndv == null) {
                ndv = rcs.get(i) / 2d;
            }
            // The producer must be below ss and allowed by the multi-join. Because the comparison
            // is strict, ties keep the earlier index. Every input's ndv is still recorded for the
            // consumer test.
            if (ndv < ss && ndv < minNdv && multiJoin.isProducerApplicable(i)) {
                producerIndex = i;
                minNdv = ndv;
            }
            ndvs.add(ndv);
        }

        if (producerIndex < 0) {
            // 选不出一个合适的producer
            return;
        }

        List<Integer> consumerIndexes = Lists.newArrayList();
        for (int i = 0; i < inputs.size(); i++) {
            if (i == producerIndex) {
                continue;
            }
            // A consumer's ndv must exceed ndvRatio times the producer's. For example, with minNdv
            // 100 and ratio 10, an input needs ndv above 1000 and more than sl rows.
            if ((ndvs.get(i) / minNdv) > ndvRatio && rcs.get(i) > sl) {
                consumerIndexes.add(i);
            }
        }
        List<RelNode> newInputs = Lists.newArrayList();
        // The producer and consumer wrappers all receive this same seq value.
        int seq = multiJoin.getId();
        for (int i = 0; i < inputs.size(); i++) {
            RelNode input = inputs.get(i);
            if (i == producerIndex) {
                input = OdpsPhysicalDynamicFilter.create(input, keys.get(i), seq, DynamicFilter.EndPointType.PRODUCER);
            } else if (consumerIndexes.contains(i)) {
                input = OdpsPhysicalDynamicFilter.create(input, keys.get(i), seq, DynamicFilter.EndPointType.CONSUMER);
            }
            newInputs.add(input);
        }
        // Inputs that are neither producer nor consumer are passed through unchanged.
        call.transformTo(multiJoin.copy(multiJoin.getTraitSet(), newInputs));
    }
}
