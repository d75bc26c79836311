/*
 * Physical ODPS table sink, plus the rule that turns a no-convention LogicalTableSink into it. The
 * rule converts the input to the ODPS convention and adds a physical project when the sink's
 * projects are not an identity. When dynamic partitions need it, the rule first inserts a
 * reshuffle: a project, a streamline write/read pair hashed and sorted on the partition columns,
 * and a project back to the original columns. refTransform only permutes the projects through the
 * input mapping. Identity is by reference, and the denoised signature depends only on originId.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.cost.OdpsRelOptCostImpl;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalTableSink;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.utils.Feature;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelRecordType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalTableSink extends TableSink implements OdpsPRel, OdpsPhysicalIdentifier {
    /**
     * Set only through setOriginId; getSignature uses it when denoising, and null contributes
     * nothing.
     */
    Integer originId;

    protected OdpsPhysicalTableSink(RelOptCluster cluster, RelTraitSet traits,
                                    RelNode input, RelOptTable table, RelOptPartition partition,
                                    ImmutableList<StatisticEntry> stats, boolean isOverwrite, List<RexNode> projects) {
        super(cluster, RelTraitSetUtil.convertDelivered(traits), input, table, partition, stats, isOverwrite, projects);
    }

    @Override
    protected RelNode copy(RelTraitSet traitSet,
                           RelNode input,
                           RelOptTable table,
                           RelOptPartition partition,
                           ImmutableList<StatisticEntry> stats,
                           boolean isOverwrite,
                           List<RexNode> projects) {
        return new OdpsPhysicalTableSink(input.getCluster(), traitSet, input, table, partition, stats, isOverwrite, projects);
    }


    public static OdpsPhysicalTableSink create(
            RelNode input, RelTraitSet traitSet, RelOptTable table, RelOptPartition partition,
            ImmutableList<StatisticEntry> stats, boolean isOverwrite, List<RexNode> projects) {
        return new OdpsPhysicalTableSink(input.getCluster(), traitSet, input, table, partition, stats, isOverwrite, projects);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Example: 1000 input rows of 50 bytes average give dSize 50000. The ODPS factory receives
        // this node's row count, 0 CPU, 50000 and 100000 in the last slot; any other factory gets
        // input rows, 0 CPU and 50000.
        double dRows = mq.getRowCount(getInput());
        double dCpu = 0.0;
        double dSize = dRows * mq.getAverageRowSize(getInput());
        RelOptCostFactory costFactory = planner.getCostFactory();
        if (costFactory instanceof OdpsRelOptCostImpl.OdpsCostFactory) {
            return ((OdpsRelOptCostImpl.OdpsCostFactory)costFactory).makeCost(
                    mq.getRowCount(this),
                    dCpu,
                    dSize,
                    0,
                    2 * dSize
            );
        } else {
            return planner.getCostFactory().makeCost(dRows, dCpu, dSize);
        }

    }


    public static final RelOptRule ODPS_DYNAMIC_PARTITION_RESHUFFLE_RULE =
            new OdpsDynamicPartitionReshuffleRule();


    @Override
    public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
        // The transition is transparent: the node's own trait set is offered alongside whatever
        // the parent requires.
        return TraitTransitionInfo.create(
            TraitTransitionInfo.TransitMode.TRANSPARENT,
            ImmutableList.of(getTraitSet()),
            parentTraits
        );
    }

    @Override
    public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
        assert inputMappings.size() == 1 && newInputs.size() == 1;
        Mapping inputMapping = inputMappings.get(0);
        // Each project is rewritten through the input mapping. Example: if input column 2 moves to
        // 0, a project $2 becomes $0.
        RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(inputMapping);
        List<RexNode> newProjects = projects.stream()
                .map(p -> OdpsRexUtil.apply(visitor, p))
                .collect(Collectors.toList());

        RelNode newNode = create(newInputs.get(0), RelTraitSetUtil.applyStrict(traitSet, inputMapping),
                table, partition, stats, isOverwrite, newProjects);

        // Only the rebuilt node is meaningful; the mapping half of the returned pair is null.
        return Pair.of(newNode, null);
    }

    /**
     * Build dynamic partition RelNode
     */
    public static class OdpsDynamicPartitionReshuffleRule extends OdpsRelOptRule {
        public OdpsDynamicPartitionReshuffleRule() {
            // Matches any no-convention LogicalTableSink regardless of its input.
            super(operand(LogicalTableSink.class, Convention.NONE, rel -> true, any()),
                    "OdpsDynamicPartitionReshuffleRule");
        }

        /**
         * Requires a non-null partition whose dynamic spec values are all RexInputRef. Each key's
         * column index becomes both a hash key and an ascending sort key, in the map's iteration
         * order.
         */
        RelNode buildReshuffleDynamicPartition(RelOptRuleCall call, LogicalTableSink tableSink) {
            List<OdpsRelFieldCollation> fieldCollations = new ArrayList<>();
            List<Integer> partitions = new ArrayList<>();

            for (String key : tableSink.getPartition().getDynamicPartitionSpec().keySet()) {
                Object value = tableSink.getPartition().getDynamicPartitionSpec().get(key);
                assert value instanceof RexInputRef;
                partitions.add(((RexInputRef) value).getIndex());
                fieldCollations.add(new OdpsRelFieldCollation(((RexInputRef) value).getIndex(),
                        RelFieldCollation.Direction.ASCENDING));
            }

            RelNode input = tableSink.getInput();
            RelDataType relDataType = input.getRowType();
            assert relDataType instanceof RelRecordType;


            RexBuilder rexBuilder = tableSink.getCluster().getRexBuilder();
            RelDataTypeFactory typeFactory = tableSink.getCluster().getTypeFactory();
            List<RexNode> exprs4ProjectOne = new ArrayList<>();
            List<String> fields4ProjectOne = new ArrayList<>();

            // Identity projection over every input column; it is copied below before any random
            // column is added, so the top project restores the original row shape.
            for (int i = 0; i < relDataType.getFieldList().size(); i++) {
                RelDataTypeField field = relDataType.getFieldList().get(i);
                exprs4ProjectOne.add(rexBuilder.makeInputRef(input, i));
                fields4ProjectOne.add(field.getName());
            }

            List<RexNode> exprs4ProjectOther = new ArrayList<>(exprs4ProjectOne);
            List<String> fields4ProjectOther = new ArrayList<>(fields4ProjectOne);

            OptimizerConfig config = OdpsRelContext.getInstance(tableSink.getCluster()).getConfig();
            OptimizerConfig.ShuffleType reshuffleType = config.getDPReshuffleType();
            // With the DEFAULT shuffle type, a column is appended holding TOBIGINT of 10.0 times a
            // seeded random value. It becomes an extra hash key but not a sort key, so rows with
            // one partition value can spread over several hash targets.
            if (reshuffleType == OptimizerConfig.ShuffleType.DEFAULT) {
                RelDataType doubleNotNullable = typeFactory.createTypeWithNullability(
                        typeFactory.createSqlType(SqlTypeName.DOUBLE), false);
                RexNode randomRangeConstant = rexBuilder.makeLiteral(10.0, doubleNotNullable, false);
                RexNode multiplyCall = rexBuilder.makeCall(OdpsSqlStdOperatorTable.MPL, ImmutableList.of(randomRangeConstant,
                        OdpsRexUtil.getRandWithSeed(typeFactory, rexBuilder)));
                RexNode tobigintCall = rexBuilder.makeCall(OdpsSqlStdOperatorTable.TOBIGINT, ImmutableList.of(multiplyCall));
                exprs4ProjectOne.add(tobigintCall);
                StringBuilder randomColName = new StringBuilder("COL_4_TABLE_SINK_RESHUFFLE_");
                // Picks the first free numeric suffix. Example: if the input already has
                // COL_4_TABLE_SINK_RESHUFFLE_0, the new column is named
                // COL_4_TABLE_SINK_RESHUFFLE_1.
                for (int i = 0; ; i++) {
                    if (fields4ProjectOne.indexOf(randomColName + String.valueOf(i)) == -1) {
                        randomColName.append(i);
                        break;
                    }
                }
                fields4ProjectOne.add(randomColName.toString());
                // The random column is always last, so its hash key index is the new list size
                // minus one.
                partitions.add(exprs4ProjectOne.size() - 1);

            }


            // This node, the sort exchange and relNode come from the rule's builder and are used
            // here only for their row types. The returned tree is assembled from the physical
            // nodes below.
            RelNode projectOneNode = call.builder().push(tableSink.getInput()).project(exprs4ProjectOne, fields4ProjectOne, true).build();

            RelDistribution relDistribution = OdpsRelDistributions.hash(partitions);
            RelCollation relCollation = OdpsRelCollations.of(fieldCollations);
            RelNode sortExchange = OdpsRelFactories.DEFAULT_SORT_EXCHANGE_FACTORY.createSortExchange(
                    projectOneNode, relDistribution, OdpsRelCollations.of(fieldCollations));
            RelNode relNode = call.builder().push(sortExchange).project(exprs4ProjectOther, fields4ProjectOther, true).build();

            // The bottom project reads the input converted to the ODPS convention and may include
            // the random column.
            OdpsPhysicalProject bottomProject = OdpsPhysicalProject.create(
                    convertRequired(tableSink.getInput(), tableSink.getCluster().traitSet().replace(OdpsRel.CONVENTION)),
                    exprs4ProjectOne, projectOneNode.getRowType());
            // Write and read share the same hash distribution and collation, so the read side
            // delivers rows grouped and sorted by partition keys.
            OdpsPhysicalStreamlineWrite sw = OdpsPhysicalStreamlineWrite.create(bottomProject, relDistribution,
                    relCollation, -1L, 0L, ShuffleMode.DEFAULT, reshuffleType);
            RelNode sr = OdpsPhysicalStreamlineRead.create(sw, relDistribution, relCollation, -1L, 0L);

            // Side effect on the cluster's shared config, made each time this reshuffle is built.
            config.set("com.aliyun.odps.dynamicpt.records.sorted", "true");
            // The top project keeps only the original columns, dropping any random column.
            return OdpsPhysicalProject.create(sr, exprs4ProjectOther, relNode.getRowType());
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            LogicalTableSink tableSink = call.rel(0);
            RelNode input = tableSink.getInput();
            // The reshuffled tree replaces the original input and keeps its column order, so the
            // sink's project indices still resolve.
            if (needDynamicPartition(tableSink)) {
                input = buildReshuffleDynamicPartition(call, tableSink);
            }
            RelDataType inputRowType = input.getRowType();
            RelTraitSet requiredTrait = tableSink.getTraitSet();

            // Output names are looked up by each project's input index, which requires every
            // project to be a RexInputRef.
            List<String> fieldNames = Lists.newArrayList();
            for (RexNode r: tableSink.getProjects()) {
                assert r instanceof RexInputRef;
                fieldNames.add(inputRowType.getFieldNames().get(((RexInputRef)r).getIndex()));
            }

            // Without dynamic partitioning, and for a sink whose distribution is ANY, the required
            // traits adopt the input's own distribution and collation. This avoids forcing an
            // exchange when the feature is unresolved.
            if (!Feature.UNNECESSARY_EXCHANGE.isResolved() && !needDynamicPartition(tableSink) &&
                    tableSink.getTraitSet().getTrait(RelDistributionTraitDef.INSTANCE).getType() == RelDistribution.Type.ANY) {
                requiredTrait = requiredTrait
                        .replace(input.getTraitSet().getTrait(RelDistributionTraitDef.INSTANCE))
                        .replace(input.getTraitSet().getTrait(RelCollationTraitDef.INSTANCE));

                if (RexUtil.isIdentity(tableSink.getProjects(), inputRowType)) {
                    input = convertRequired(input, requiredTrait.replace(OdpsRel.CONVENTION));
                } else {
                    input = OdpsPhysicalProject.create(
                        convertRequired(input, requiredTrait.replace(OdpsRel.CONVENTION)),
                        tableSink.getProjects(),
                        fieldNames
                    );
                }
            } else {
                // Otherwise the project sits over the input in plain ODPS convention and is then
                // converted to the sink's full required traits.
                if (RexUtil.isIdentity(tableSink.getProjects(), inputRowType)) {
                    input = convertRequired(input, requiredTrait.replace(OdpsRel.CONVENTION));
                } else {
                    RelNode project = OdpsPhysicalProject.create(
                            convertRequired(input, OdpsRel.CONVENTION),
                            tableSink.getProjects(),
                            fieldNames
                    );
                    input = convertRequired(project, requiredTrait.replace(OdpsRel.CONVENTION));
                }
            }
            // The new sink keeps the logical sink's original projects and traits, with only the
            // convention switched to ODPS.
            OdpsPhysicalTableSink node = new OdpsPhysicalTableSink(
                tableSink.getCluster(),
                tableSink.getTraitSet().replace(OdpsRel.CONVENTION),
                input,
                tableSink.getTable(),
                tableSink.getPartition(),
                tableSink.getStats(),
                tableSink.isOverwrite(),
                tableSink.getProjects()
            );
            call.transformTo(node);
        }
    }

    /**
     * True only when a partition exists, reshuffle is enabled, and the dynamic spec is non-empty.
     * In addition, the table must either lack cluster-by or clustering must not be enforced; the
     * table is assumed to be an OdpsRelOptTable.
     */
    private static boolean needDynamicPartition(TableSink tableSink) {
        if (tableSink.getPartition() == null) {
            return false;
        }
        OptimizerConfig config = OdpsRelContext.getInstance(tableSink.getCluster()).getConfig();
        if (!config.enableDynamicPartitionReshuffle()) {
            return false;
        }
        Map<String, Object> dynPartList = tableSink.getPartition().getDynamicPartitionSpec();
        return (dynPartList != null && dynPartList.size() != 0) &&
                    (!((OdpsRelOptTable) tableSink.getTable()).getTable().hasClusterBy() ||
                            !config.getEnforceClustering());
    }


    @Override
    public int getSignature(boolean denoise) {
        // Denoised signatures depend only on originId (0 when null), so sinks sharing an origin
        // collide; otherwise the object hash is used.
        if (denoise) {
            int hashcode = 0;
            if (originId != null) hashcode ^= Integer.hashCode(originId);
            return hashcode;
        }
        return hashCode();
    }

    @Override
    public boolean isIdentical(RelNode rel) {
        // Reference equality: a sink is identical only to itself, never to a structurally equal
        // copy.
        return rel == this;
    }

    public Integer getOriginId() {
        return originId;
    }

    public void setOriginId(Integer originId) {
        this.originId = originId;
    }
}
