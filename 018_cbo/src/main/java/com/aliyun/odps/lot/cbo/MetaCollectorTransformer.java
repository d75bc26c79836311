/*
 * Adds metadata-collection branches to a physical plan: each table sink that writes hash- or
 * range-distributed data gets a matching chain MetaCollector → StreamlineWrite → StreamlineRead →
 * MetaSink, built over the same input as the sink. transform flattens a VirtualRoot into its
 * inputs and runs one MetaCollectorVisitor over each root. The visitor stores every meta sink it
 * builds in its list. If the list stays empty, the plan comes back unchanged. Otherwise the
 * original roots and the new meta sinks become the inputs of a single OdpsPhysicalVirtualNode.
 */
package com.aliyun.odps.lot.cbo;

import com.aliyun.odps.lot.cbo.planner.Transformer;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.OdpsRelOptPartition;
import com.aliyun.odps.lot.cbo.rel.core.VirtualRoot;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMetaCollector;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMetaSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalVirtualNode;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RelRangeDistribution;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;

/**
  * add meta collector nodes for table sinks
 */
public class MetaCollectorTransformer implements Transformer {
    /**
     * Static entry point that makes a throwaway transformer; it holds no state of its own between
     * calls.
     */
    public static RelNode go(RelNode roots) {
        MetaCollectorTransformer instance = new MetaCollectorTransformer();
        return instance.transform(roots);
    }
    @Override
    public RelNode transform(RelNode root) {
        // A fresh visitor per call keeps the meta sinks of one plan out of the next plan.
        MetaCollectorVisitor visitor = new MetaCollectorVisitor();
        List<RelNode> roots = Lists.newArrayList();
        // The children of a VirtualRoot are taken directly, so the result is one flat virtual node
        // rather than a virtual node nested inside another.
        if (root instanceof VirtualRoot) {
            roots.addAll(root.getInputs());
        } else {
            roots.add(root);
        }

        for (RelNode iroot: roots) {
            visitor.go(iroot);
        }

        // When no sink qualified, the very same root object is returned, including an existing
        // VirtualRoot.
        if (visitor.getMetaCollectorRoots().isEmpty()) {
            return root;
        }

        // The original roots keep their order and come first, followed by the meta sinks in the
        // order they were visited.
        roots.addAll(visitor.getMetaCollectorRoots());
        return OdpsPhysicalVirtualNode.create(roots);
    }

    /**
     * Depth-first walk through the plan in which super.visit descends into a node's inputs.
     * Handled sinks return early, so the subtree below them is not searched.
     */
    private static class MetaCollectorVisitor extends RelVisitor {
        private List<RelNode> metaCollectorRoots = new ArrayList<>();

        @Override
        public void visit(RelNode node, int ordinal, RelNode parent) {
            // A table sink is handled here and never descended into, so any sink below it is not
            // visited.
            if (node instanceof OdpsPhysicalTableSink) {
                /* check distribution and partition, add distribution meta collector */
                OdpsPhysicalTableSink sinkNode = (OdpsPhysicalTableSink) node;
                RelTraitSet traitSet = sinkNode.getTraitSet();
                RelDistribution dist = traitSet.getTrait(RelDistributionTraitDef.INSTANCE);
                RelCollation collation = traitSet.getTrait(RelCollationTraitDef.INSTANCE);

                // Only hash and range distributed sinks get a collector. Every other distribution
                // type returns without any change.
                if (dist.getType() != RelDistribution.Type.HASH_DISTRIBUTED &&
                        dist.getType() != RelDistribution.Type.RANGE_DISTRIBUTED) {
                    return ; /* do nothing */
                }

                OdpsRelOptTable table = (OdpsRelOptTable) sinkNode.getTable();
                OdpsTable odpsTable = table.getTable();

                RelDistribution.Type requiredDistributionType;

                // Appending into a partitioned table is decided by the partition's distribution.
                // An overwrite or a non-partitioned table is decided by the table's required
                // distribution.
                if (!sinkNode.isOverwrite() && table.getTable().isPartitioned()) {
                   /* dynamic partition distribution check */
                    if (sinkNode.getPartition().getDynamicPartitionSpec() != null &&
                            !sinkNode.getPartition().getDynamicPartitionSpec().isEmpty()) {
                        if (odpsTable.getRequiredDistribution().getType() == RelDistribution.Type.ANY) {
                            return ;
                        } else {
                            throw new RuntimeException("Insert into cluster table not support dynamic shuffle");
                        }
                    }
                    // For a static partition, a partition whose own distribution is ANY is
                    // skipped. Otherwise the code falls through and builds a collector.
                    OdpsRelOptPartition partition = (OdpsRelOptPartition) sinkNode.getPartition();
                    if ((partition.getPartition().getDistribution().getType() == RelDistribution.Type.ANY)) {
                        return;
                    }
                } else {
                    // For an overwrite or a non-partitioned table, a table that requires ANY
                    // distribution is skipped. A non-empty dynamic partition is accepted only when
                    // the required distribution is HASH; otherwise it is rejected.
                    requiredDistributionType = odpsTable.getRequiredDistribution().getType();
                    if (requiredDistributionType == RelDistribution.Type.ANY) {
                        return;
                    } else if (sinkNode.getPartition() != null &&
                            sinkNode.getPartition().getDynamicPartitionSpec() != null &&
                            !sinkNode.getPartition().getDynamicPartitionSpec().isEmpty() &&
                            requiredDistributionType != RelDistribution.Type.HASH_DISTRIBUTED) {
                        /* insert overwrite clustering table only support dynamic shuffle in hash cluster table */
                        throw new RuntimeException("Insert overwrite table not support dynamic shuffle for Range Clustering Table");
                    }
                }

                // The collector reads the sink's input, so it sees exactly the rows the sink
                // writes.
                RelNode input = ((OdpsPhysicalTableSink) node).getInput();

                // The collector's traits are the cluster defaults with only the ODPS convention
                // set; the sink's distribution and collation are not carried over.
                RelTraitSet inputTraitSet = node.getCluster().traitSet().replace(OdpsRel.CONVENTION);
                RelNode metaCollector;
                // For a range-distributed sink, the key collation comes from the sink's
                // RelRangeDistribution, and an empty dynamic-partition map is passed.
                if (dist.getType() == RelDistribution.Type.RANGE_DISTRIBUTED) {
                    RelRangeDistribution requiredRangeDistribution = (RelRangeDistribution) dist;
                    metaCollector =
                            new OdpsPhysicalMetaCollector(
                                    node.getCluster(),
                                    inputTraitSet,
                                    input,
                                    requiredRangeDistribution.getCollation(),
                                    collation,
                                    dist.getType(),
                                    ImmutableMap.of()
                            );
                } else if (dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
                    // For a hash-distributed sink, the keys are the table's clustering key column
                    // indexes, in order. For example, clustering keys [3, 1] become collations on
                    // field 3 and then field 1.
                    List<OdpsRelFieldCollation> fields = new ArrayList<>();
                    for (Integer k : odpsTable.getClusteringKeys()) {
                        fields.add(new OdpsRelFieldCollation(k));
                    }
                    // An empty map is used when there is no partition or no dynamic spec;
                    // otherwise the sink's own dynamic partition spec is passed through.
                    Map<String, Object> dynamicParts = new LinkedHashMap<String, Object>();
                    if (sinkNode.getPartition() != null &&
                            sinkNode.getPartition().getDynamicPartitionSpec() != null) {
                        dynamicParts = sinkNode.getPartition().getDynamicPartitionSpec();
                    }
                    metaCollector =
                            new OdpsPhysicalMetaCollector(
                                    node.getCluster(),
                                    inputTraitSet, input,
                                    OdpsRelCollations.of(fields),
                                    collation,
                                    dist.getType(),
                                    dynamicParts
                            );
                } else {
                    throw new RuntimeException("Not support distribution type: " + dist.getType());
                }

                // The collected rows are ordered by output field 2 and then field 0, with one
                // OdpsRelFieldCollation per index.
                RelCollation streamCollation =
                        OdpsRelCollations.of(
                                ImmutableList.of(2, 0).stream()
                                        .map(OdpsRelFieldCollation::new)
                                        .collect(Collectors.toList())
                        );
                // This write, together with the matching read below, gathers all collector output
                // onto a single instance in streamCollation order. Both calls get the same -1 and
                // 0L arguments.
                RelNode streamlineWrite = OdpsPhysicalStreamlineWrite.create(
                        metaCollector,
                        OdpsRelDistributions.SINGLETON,
                        streamCollation,
                        -1,
                        0L);

                RelNode streamlineRead =
                        OdpsPhysicalStreamlineRead.create(
                                streamlineWrite,
                                OdpsRelDistributions.SINGLETON,
                                streamCollation, -1, 0L);

                // The meta sink consumes the gathered stream and keeps a reference to the original
                // table sink node, which ties the collected metadata to the table being written.
                RelNode metasink = OdpsPhysicalMetaSink.create(
                        input.getCluster(),
                        inputTraitSet,
                        streamlineRead,
                        node
                );
                // Recorded here so that transform can add it as an extra root.
                metaCollectorRoots.add(metasink);
                return;
            } else if (node instanceof OdpsPhysicalAdhocSink) {
                // Adhoc sinks are neither handled nor descended into.
                return;
            }
            // Any other node simply continues the walk into its inputs.
            super.visit(node, ordinal, parent);
        }

        private List<RelNode> getMetaCollectorRoots() {
            return metaCollectorRoots;
        }
    }
}
