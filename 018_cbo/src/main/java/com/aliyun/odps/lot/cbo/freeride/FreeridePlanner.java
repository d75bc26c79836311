/*
 * Adds side branches to a physical plan that collect column statistics while an overwriting table
 * sink writes its data. The inner FreerideRewriter walks the tree. For each overwriting sink whose
 * table has a statistics plan, it builds a chain of operators over the sink's input: optional
 * sampling, a projection of per-item arguments, a partial hash aggregate grouped by project, table
 * and partition values, a singleton streamline exchange, and a final sorted aggregate. The chain
 * ends with struct and binary packing, a TRANS_COLS table function scan and an ad hoc sink.
 * ColStat objects carry per-column state from one step to the next, so the steps must run in that
 * fixed order, and plan() joins the new sinks with the original roots.
 */
package com.aliyun.odps.lot.cbo.freeride;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionArgumentInfo;
import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.function.FunctionResolveException;
import com.aliyun.odps.compiler.function.FunctionResolver;
import com.aliyun.odps.compiler.function.ResolvedAggregationFunctionSignature;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentInfo;
import com.aliyun.odps.compiler.function.SimpleFunctionArgumentsInfo;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.converter.type.CompileType2RelDataTypeConverter;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsAggregateCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalFilter;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScanFunctionScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalVirtualNode;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRel;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.rel.odps.ShuffleMode;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsSqlAggFunction;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.type.OdpsSqlStdOperatorTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends RelVisitor, but the traversal itself is done by the inner FreerideRewriter. The cached
 * cluster helpers below are read by that class and by its ColStat steps.
 */
public class FreeridePlanner extends RelVisitor {
    private static final Log LOG = LogFactory.getLog(FreeridePlanner.class);
    private final RelOptCluster cluster;
    private final FunctionResolver functionResolver;
    private final TypeConversion typeConversion;
    private final RexBuilder rexBuilder;
    private final RelDataTypeFactory typeFactory;
    private final RelDataType stringType;
    /**
     * Nullable BIGINT and BINARY types, built once, serve as literal and result types throughout
     * the generated expressions. stringType comes from OdpsRexUtil.
     */
    private final RelDataType bigintType;
    private final RelDataType binaryType;
    private final CompileType2RelDataTypeConverter compileType2RelDataTypeConverter;

    public FreeridePlanner(RelOptCluster cluster) {
        this.cluster = cluster;
        OdpsRelContext context = OdpsRelContext.getInstance(cluster);
        functionResolver = context.getFunctionResolver();
        typeConversion = context.getTypeConversion();
        rexBuilder = cluster.getRexBuilder();
        typeFactory = cluster.getTypeFactory();
        stringType = OdpsRexUtil.createStringType(cluster.getTypeFactory());
        bigintType = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.BIGINT), true);
        binaryType = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.BINARY), true);
        // The legacy-decimal and decimal-scale settings from the config decide how the return
        // types of resolved functions are turned into RelDataType values.
        compileType2RelDataTypeConverter = new CompileType2RelDataTypeConverter(typeFactory,
                context.getConfig().isLegacyDecimal(),
                context.getConfig().capDecimalScale());
    }

    /**
     * Runs the rewriter, which maps each new ad hoc sink to the table sink it mirrors. When it
     * finds nothing, the original root is returned and the context is left unchanged.
     */
    public RelNode plan(RelNode root) {
        FreerideRewriter rewriter = new FreerideRewriter();
        Map<RelNode, RelNode> freerideAdhocSinks = rewriter.rewrite(root);
        if (freerideAdhocSinks.isEmpty()){
            return root;
        }
        // Records the sink map in the cluster's shared context before the new root is built.
        OdpsRelContext.getInstance(cluster).setFreerideAdhocSinks(freerideAdhocSinks);
        List<RelNode> roots = Lists.newArrayList();
        // Flattens an existing virtual root so the result has a single virtual level. For example,
        // a virtual root over [A, B] plus new sinks S1 and S2 yields a virtual node over [A, B,
        // S1, S2].
        if (root instanceof OdpsPhysicalVirtualNode) {
            roots.addAll(root.getInputs());
        } else {
            roots.add(root);
        }
        roots.addAll(freerideAdhocSinks.keySet());
        return OdpsPhysicalVirtualNode.create(roots);
    }

    /**
     * Parses a JSON object that maps column names to comma-separated item names. For example,
     * {"c1":"min,max","c2":"ndv"} gives c1 → [MIN, MAX] and c2 → [NDV], because names are
     * upper-cased before the enum lookup. Values are read with getAsString, so they must be JSON
     * strings. If parsing fails, the error is logged and whatever was collected so far is
     * returned, which may be an empty map.
     */
    static public Map<String, List<ColumnStatRef.ColumnStatItem>> parseUserDefinedAllowedItems(String statStr) {
        Map<String, List<ColumnStatRef.ColumnStatItem>> ret = new HashMap<>();
        try {
            Gson gson = new Gson();
            JsonObject js = (JsonObject)gson.fromJson(statStr, JsonObject.class);
            for (Map.Entry<String, JsonElement> it : js.entrySet()) {
                String colName = it.getKey();
                String[] items = StringUtils.split(it.getValue().getAsString(), ",");
                List<ColumnStatRef.ColumnStatItem> stats = new ArrayList<>();
                for (String item : items) {
                    if (item == null || item.isEmpty()) continue;
                    try {
                        stats.add(ColumnStatRef.ColumnStatItem.valueOf(item.toUpperCase()));
                    } catch (Exception e) {
                        LOG.error(e.fillInStackTrace());
                    }
                }
                ret.put(colName, stats);
            }
        } catch (Exception e) {
            LOG.error(e.fillInStackTrace());
        }
        return ret;
    }

    /**
     * Collects new sinks in a LinkedHashMap, so plan() appends them in the order the visitor
     * handled them.
     */
    class FreerideRewriter extends RelVisitor {
        private Map<RelNode, RelNode> freerideAdhocSinks = Maps.newLinkedHashMap();

        public Map<RelNode, RelNode> rewrite(RelNode root) {
            go(root);
            return freerideAdhocSinks;
        }

        @Override
        public void visit(RelNode node, int ordinal, RelNode parent) {
            // Visits the children first. The statistics branch is built on top of node without
            // replacing it, so the table sink keeps its input and the new branch shares it.
            super.visit(node, ordinal, parent);
            if (parent instanceof OdpsPhysicalTableSink) {
                assert parent.getInputs().size() == 1;
                OdpsPhysicalTableSink tableSink = (OdpsPhysicalTableSink) parent;
                // Only overwrite sinks get a branch. A null or empty statistics plan, or a plan
                // that yields no usable column, also ends the handling early.
                if (!tableSink.isOverwrite()) return;
                String stats = getStats(tableSink);
                OdpsRelOptTable relTable = (OdpsRelOptTable) parent.getTable();
                RelOptPartition relPartition = tableSink.getPartition();
                if (stats == null || stats.isEmpty()) return;
                List<ColStat> colStats = generateStatValue(node, stats, relTable);
                if (colStats.isEmpty()) return;
                // Each step below reads column positions produced by the step before it. The first
                // targetSize columns are always the group keys (project, table, then partition
                // name/value pairs), and the statistics columns follow them.
                node = attachSample(node);
                List<RexNode> target = generateTarget(relTable, relPartition, node);
                node = generateProjectForAggregate(node, target, colStats);
                // targetSize is 2 plus twice the number of partition keys. For example, a table
                // with two partition keys gives 6.
                int targetSize = target.size();
                node = generateHashAggregate(node, targetSize, colStats);
                node = generateStreamline(node, targetSize);
                node = generateSortedAggregate(node, targetSize, colStats);
                node = convertStructProject(node, targetSize, colStats);
                node = convertToStatPbProject(node, targetSize, colStats);
                node = convertToStatRows(node, targetSize, colStats);
                node = convertToFormatedProject(node, targetSize);
                node = generateAdhocSink(node, target);
                freerideAdhocSinks.put(node, parent);
            }
        }

        /**
         * Expects the T target columns followed by one struct column as the last field, which is
         * what convertToStatRows leaves. FIELD extracts col_id as a string and col_stat as binary,
         * so the output has T + 2 columns.
         */
        private RelNode convertToFormatedProject(RelNode node, int target) {
            List<RexNode> projects = Lists.newArrayList();
            for (int i = 0; i < target; ++i) {
                projects.add(rexBuilder.makeInputRef(node, i));
            }
            // project, table, partitions..., col_id, col_stat
            RexNode statCol = rexBuilder.makeInputRef(node, node.getRowType().getFieldCount() - 1);
            // col_id
            projects.add(
                    rexBuilder.makeCall(
                            OdpsSqlFunction.create("", "FIELD", true, ImmutableMap.of(), stringType,
                                    Lists.newArrayList(statCol.getType()), node.getCluster()),
                            (statCol),
                            rexBuilder.makeLiteral("col_id", stringType, false)
                    ));
            // col_stat
            projects.add(
                    rexBuilder.makeCall(
                            OdpsSqlFunction.create("", "FIELD", true, ImmutableMap.of(), binaryType,
                                    Lists.newArrayList(statCol.getType()), node.getCluster()),
                            (statCol),
                            rexBuilder.makeLiteral("col_stat", stringType, false)
                    )
            );

            List<String> names = Lists.newArrayList();
            names.add("project");
            names.add("table");
            // (target - 2) / 2 is the number of partition pairs. With target 6 this adds
            // pt_name_0, pt_value_0, pt_name_1 and pt_value_1.
            for (int i = 0; i < (target - 2) / 2; ++i) {
                names.add("pt_name_" + i);
                names.add("pt_value_" + i);
            }
            names.add("col_id");
            names.add("col_stat");

            return OdpsPhysicalProject.create(node, projects, names);
        }

        /**
         * Builds the group-key expressions: the project and table names as string literals, then
         * one name/value pair per partition key from getPartitionSpec.
         */
        private List<RexNode> generateTarget(OdpsRelOptTable relTable, RelOptPartition relPartition, RelNode node) {
            List<RexNode> targets = Lists.newArrayList();
            targets.add(rexBuilder.makeLiteral(relTable.getTable().getProject(), stringType, false));
            targets.add(rexBuilder.makeLiteral(relTable.getTable().getName(), stringType, false));
            targets.addAll(getPartitionSpec(cluster.getRexBuilder(), relPartition, node.getRowType()));
            return targets;
        }

        /**
         * Maps the formatted columns to the sink's "__"-prefixed field names. The last two input
         * columns always become __col_id and __col_stat, whatever the partition count.
         */
        private RelNode generateAdhocSink(RelNode node, List<RexNode> target) {
            List<Pair<RexNode, String>> fields = Lists.newArrayList();
            assert (target.size() >= 2 && target.size() % 2 == 0);
            fields.add(Pair.of(rexBuilder.makeInputRef(node, 0), "__project"));
            fields.add(Pair.of(rexBuilder.makeInputRef(node, 1), "__table"));
            for (int i = 0; i < (target.size() - 2) / 2; ++i) {
                fields.add(Pair.of(rexBuilder.makeInputRef(node, 2 + i * 2), "__pt_name_" + i));
                fields.add(Pair.of(rexBuilder.makeInputRef(node, 2 + i * 2 + 1), "__pt_value_" + i));
            }
            fields.add(Pair.of(rexBuilder.makeInputRef(node, node.getRowType().getFieldCount() - 2), "__col_id"));
            fields.add(Pair.of(rexBuilder.makeInputRef(node, node.getRowType().getFieldCount() - 1), "__col_stat"));
            return OdpsPhysicalAdhocSink.create(node.getTraitSet(), node, fields, "");
        }

        /**
         * Calls TRANS_COLS through an apply wrapper. The first operand is a BIGINT literal holding
         * T, followed by every input column. The declared result is BIGINT, then the types of the
         * first T columns, then the type of column T, so all stat columns are treated as having
         * column T's type. For example, T = 2 with three ColStats gives 5 input columns, 6
         * operands and a 4-field result named __tf_0_0 to __tf_0_3.
         */
        private RelNode convertToStatRows(RelNode node, int target, List<ColStat> colStats) {
            String APPLY_COLUMN_PREFIX = "__tf_0_";
            List<String> names = Lists.newArrayList();
            List<RelDataType> fields = Lists.newArrayList();
            int indexOfField = 0;
            names.add(APPLY_COLUMN_PREFIX + (indexOfField++));
            fields.add(bigintType);
            for (int i = 0; i < target; ++i) {
                names.add(APPLY_COLUMN_PREFIX + (indexOfField++));
                fields.add(node.getRowType().getFieldList().get(i).getType());
            }
            names.add(APPLY_COLUMN_PREFIX + (indexOfField++));
            fields.add(node.getRowType().getFieldList().get(target).getType());
            RelDataType returnType = typeFactory.createStructType(fields, names);
            List<RelDataType> operandTypes = Lists.newArrayList();
            List<RexNode> operands = Lists.newArrayList();
            operandTypes.add(bigintType);
            operands.add(rexBuilder.makeLiteral(target, bigintType, false));
            for (int i = 0; i < node.getRowType().getFieldCount(); ++i) {
                RexNode o = rexBuilder.makeInputRef(node, i);
                operandTypes.add(o.getType());
                operands.add(o);
            }

            RexNode transCols = rexBuilder.makeCall(
                    returnType,
                    new OdpsSqlFunction.WrapApplySqlFunction(
                            Lists.newArrayList(
                                    rexBuilder.makeCall(
                                            OdpsSqlFunction.create(
                                                    "", "TRANS_COLS",
                                                    true,
                                                    ImmutableMap.<String, String>builder()
                                                            .put("7761796e652e77757740616c69626162612d696e632e636f6d", "false")
                                                            .put("68616e6665692e686640616c69626162612d696e632e636f6d", "false")
                                                            .build(),
                                                    returnType, operandTypes, cluster),
                                            operands)
                            )
                    ),
                    ImmutableList.of());
            // Declares, for each input column index i, a mapping from output column i to column i
            // of input 0, marked as not derived.
            Set<RelColumnMapping> columnMappings = Sets.newLinkedHashSet();
            for (int i = 0; i < node.getRowType().getFieldCount(); ++i) {
                columnMappings.add(new RelColumnMapping(i, 0, i, false));
            }

            node = OdpsPhysicalTableScanFunctionScan.create(cluster, node.getTraitSet(), node, false, transCols,
                    null, transCols.getType(), columnMappings);

            // Starting from index 1 drops the leading BIGINT field. That leaves T target columns
            // plus one stat column, the layout convertToFormatedProject expects.
            List<RexNode> projects = Lists.newArrayList();
            names = Lists.newArrayList();
            // Column prune
            for (int i = 1; i < node.getRowType().getFieldCount(); ++i) {
                projects.add(rexBuilder.makeInputRef(node, i));
                names.add("__freeride_trans_project_" + i);
            }
            return OdpsPhysicalProject.create(node, projects, names);
        }

        /**
         * Replaces each ColStat's struct column with NAMED_STRUCT(col_id, id, col_stat,
         * _TO_STATS_PB(struct)). The column count stays T plus one per ColStat, and each generated
         * call advances the shared index by one.
         */
        private RelNode convertToStatPbProject(RelNode node,  int target, List<ColStat> colStats) {
            List<RexNode> projects = Lists.newArrayList();
            for (int i = 0; i < target; ++i) {
                projects.add(rexBuilder.makeInputRef(node, i));
            }
            int startIndexOfStatPb = target;
            for (int i = 0; i < colStats.size(); ++i) {
                startIndexOfStatPb = colStats.get(i).generateToStatPbProject(node, projects, startIndexOfStatPb);
            }

            List<String> names = Lists.newArrayList();
            for (int i = 0; i < projects.size(); ++i) {
                names.add("__freeride_statpb_col_" + i);
            }
            return OdpsPhysicalProject.create(node, projects, names);
        }

        /**
         * Packs the final aggregate results of each ColStat into one NAMED_STRUCT. The input has
         * one column per item after the T keys, and the output has one column per ColStat. For
         * example, T = 2 with items [NULLS, MIN] and [MAX] reads columns 2–3 and then 4, giving 4
         * columns.
         */
        private RelNode convertStructProject(RelNode node, int target, List<ColStat> colStats) {
            List<RexNode> projects = Lists.newArrayList();
            for (int i = 0; i < target; ++i) {
                projects.add(rexBuilder.makeInputRef(node, i));
            }
            int startIndexOfStructProject = target;
            for (int i = 0; i < colStats.size(); ++i) {
                startIndexOfStructProject = colStats.get(i).generateStructProject(node, projects, startIndexOfStructProject);
            }

            List<String> names = Lists.newArrayList();
            for (int i = 0; i < projects.size(); ++i) {
                names.add("__freeride_struct_col_" + i);
            }
            return OdpsPhysicalProject.create(node, projects, names);
        }

        /**
         * Builds the FINAL-phase sorted aggregate grouped by the first T columns. The running
         * argument index starts at T and is threaded through every ColStat, so each one reads the
         * partial columns directly after those of the ColStat before it.
         */
        private RelNode generateSortedAggregate(RelNode node, int target, List<ColStat> colStats) {
            List<AggregateCall> aggCalls = Lists.newArrayList();
            int startIndexOfSortedAggregateCall = target;
            for (ColStat colStat : colStats) {
                startIndexOfSortedAggregateCall = colStat
                        .generateSortedAggregate(node, aggCalls, target, startIndexOfSortedAggregateCall);
            }
            return OdpsPhysicalSortedAggregate.create(
                    cluster.traitSet().replace(OdpsRel.CONVENTION),
                    node,
                    ImmutableBitSet.range(target),
                    false,
                    aggCalls,
                    AbstractAggregate.Phase.FINAL,
                    AbstractAggregate.Method.TWO
            );
        }

        /**
         * Sends all rows to a singleton distribution sorted ascending, nulls first, on the group
         * columns. The read side copies the write side's distribution and collation, so the sorted
         * aggregate that follows receives rows ordered by the group keys.
         */
        private RelNode generateStreamline(RelNode node,  int target) {
            ImmutableBitSet groupSet = ImmutableBitSet.range(target);
            RelCollation collation = getCollation(groupSet);
            node = OdpsPhysicalStreamlineWrite
                    .create(node, OdpsRelDistributions.SINGLETON, collation, -1, ShuffleMode.DEFAULT);
            return OdpsPhysicalStreamlineRead
                    .create(node, ((OdpsPhysicalStreamlineWrite) node).getDistribution(), ((OdpsPhysicalStreamlineWrite) node).getCollation(), -1, ShuffleMode.DEFAULT);
        }

        /**
         * Builds the PARTIAL-phase hash aggregate grouped by the first T columns. Each ColStat
         * appends one call per item, in item order, and reads the argument indices it stored
         * during generateProjectForAggregate.
         */
        private RelNode generateHashAggregate(RelNode node, int target, List<ColStat> colStats) {
            List<AggregateCall> aggCalls = Lists.newArrayList();
            for (ColStat colStat : colStats) {
                colStat.generateHashAggregate(node, aggCalls, target);
            }
            return OdpsPhysicalHashAggregate.create(node, ImmutableBitSet.range(target), null, false, aggCalls,
                    AbstractAggregate.Phase.PARTIAL, AbstractAggregate.Method.TWO);
        }

        /**
         * Projects the T group-key expressions, then each ColStat's column and derived columns.
         * Column names are numbered by position.
         */
        private RelNode generateProjectForAggregate(RelNode node, List<RexNode> target, List<ColStat> colStats) {
            List<RexNode> projects = Lists.newArrayList();
            List<String> names = Lists.newArrayList();
            for (int i = 0; i < target.size(); ++i) {
                projects.add(target.get(i));
            }
            for (int i = 0; i < colStats.size(); ++i) {
                colStats.get(i).generateProjectForAggregate(node, projects);
            }
            for (int i = 0; i < projects.size(); ++i) {
                names.add("__freeride_aggr_project_" + i);
            }
            return OdpsPhysicalProject.create(node, projects, names);
        }

        /**
         * One instance per column that has statistics. inputRefIndex is the column's position in
         * the sink input, and id is the schema column id. The methods must run in the order
         * projection, hash aggregate, sorted aggregate, struct project, stats project, because
         * arrays filled by earlier methods are read by later ones.
         */
        class ColStat {
            int inputRefIndex;
            String id;
            ColumnStatRef.ColumnStatItem[] items;
            /**
             * For each item, the index of the column in the pre-aggregate projection that its
             * aggregate reads. It is filled by generateProjectForAggregate.
             */
            int[] argIndexOfProjectForAggregate;
            int startIndexOfHashAggregateCall = -1;
            /**
             * Aggregate functions resolved in generateHashAggregate and reused, one per item, by
             * the final stage.
             */
            OdpsSqlAggFunction[] aggFuncs;
            int startIndexOfStatItem = -1;

            public ColStat(int inputRefIndex, String id, ColumnStatRef.ColumnStatItem[] items) {
                assert (items != null && items.length > 0);
                this.inputRefIndex = inputRefIndex;
                this.id = id;
                this.items = items;
            }

            public void generateProjectForAggregate(RelNode input, List<RexNode> projects) {
                argIndexOfProjectForAggregate = new int[items.length];
                RexNode colRef = rexBuilder.makeInputRef(input, inputRefIndex);
                projects.add(colRef);
                List<Type> colArgTypes = Lists.newArrayList(ConvertUtils.convertRelDataType2CompileType(colRef.getType()));
                int indexOfColSelf = projects.size() - 1;
                for (int i = 0; i < items.length; ++i) {
                    ColumnStatRef.ColumnStatItem item = items[i];
                    switch (item) {
                        case NULLS: {
                            ResolvedFunctionSignature sig = getResolvedFunctionSignature("", "ISNULL", colArgTypes, FunctionCategory.SCALAR);
                            RexNode isNullCall =
                                    rexBuilder.makeCall(
                                            OdpsSqlFunction
                                                    .create("", "ISNULL", true,
                                                            ImmutableMap.of(), ReturnTypes
                                                                    .explicit(compileType2RelDataTypeConverter.relDataType(sig.getReturnType())),
                                                            Lists.newArrayList(
                                                                    colRef.getType()), cluster),
                                            (colRef));
                            // IF(ISNULL(col), 1, NULL) is non-null only for null values of the
                            // column. Because COUNT skips nulls, counting this expression gives
                            // the number of null rows.
                            List<RexNode> argOfIf = Lists.newArrayList(isNullCall);
                            argOfIf.add(rexBuilder.makeLiteral(1, typeFactory.createSqlType(SqlTypeName.BIGINT), false));
                            argOfIf.add(rexBuilder.makeNullLiteral(SqlTypeName.BIGINT));
                            projects.add(rexBuilder.makeCall(OdpsSqlStdOperatorTable.IF, argOfIf));
                            argIndexOfProjectForAggregate[i] = projects.size() - 1;
                            break;
                        }
                        case AVG_COL_LEN: {
                            ResolvedFunctionSignature sig =
                                    getResolvedFunctionSignature("", "LENGTHB", colArgTypes, FunctionCategory.SCALAR);
                            RexNode lengthb = rexBuilder.makeCall(
                                    compileType2RelDataTypeConverter.relDataType(sig.getReturnType()),
                                    OdpsSqlStdOperatorTable.LENGTHB, Lists.newArrayList(colRef));
                            // The byte length is converted to DOUBLE before it is averaged.
                            projects.add(rexBuilder.makeCall(OdpsSqlStdOperatorTable.TODOUBLE, lengthb));
                            argIndexOfProjectForAggregate[i] = projects.size() - 1;
                            break;
                        }
                        case MAX_COL_LEN: {
                            ResolvedFunctionSignature sig =
                                    getResolvedFunctionSignature("", "LENGTHB", colArgTypes, FunctionCategory.SCALAR);
                            projects.add(rexBuilder.makeCall(
                                    compileType2RelDataTypeConverter.relDataType(sig.getReturnType()),
                                    OdpsSqlStdOperatorTable.LENGTHB, Lists.newArrayList(colRef)));
                            argIndexOfProjectForAggregate[i] = projects.size() - 1;
                            break;
                        }
                        // MIN, MAX, NDV and TOPK read the raw column, so they share the column's
                        // own index.
                        default:
                            argIndexOfProjectForAggregate[i] = indexOfColSelf;
                            break;
                    }
                }
            }

            /**
             * Maps each item to an aggregate name, resolves it as an AGGREGATOR over its
             * argument's type and adds a Partial_1 call. Calls are named __agg_k, where k counts
             * calls across all ColStats, starting from the list size on entry.
             */
            public void generateHashAggregate(RelNode input, List<AggregateCall> aggCalls, int groupCount) {
                startIndexOfHashAggregateCall = aggCalls.size();
                aggFuncs = new OdpsSqlAggFunction[items.length];
                int indexOfHashAggCall = startIndexOfHashAggregateCall;
                for (int i = 0; i < items.length; ++i) {
                    ColumnStatRef.ColumnStatItem item = items[i];
                    RexNode arg = rexBuilder.makeInputRef(input, argIndexOfProjectForAggregate[i]);
                    List<Type> argTypes = Lists.newArrayList(ConvertUtils.convertRelDataType2CompileType(arg.getType()));
                    String aggName;
                    switch (item) {
                        case NULLS:
                            aggName = "COUNT";
                            break;
                        case AVG_COL_LEN:
                            aggName = "AVG";
                            break;
                        case MAX_COL_LEN:
                            aggName = "MAX";
                            break;
                        case MIN:
                            aggName = "MIN";
                            break;
                        case MAX:
                            aggName = "MAX";
                            break;
                        case NDV:
                            aggName = "NDV";
                            break;
                        case TOPK:
                            aggName = "TOPK";
                            break;
                        default:
                            throw new UnsupportedOperationException("Unknown column statistic item: " + item);
                    }
                    ResolvedFunctionSignature sig =
                            getResolvedFunctionSignature("", aggName, argTypes, FunctionCategory.AGGREGATOR);
                    OdpsSqlAggFunction agg = OdpsRexUtil.createBuiltInAggFunction(aggName,
                            (ResolvedAggregationFunctionSignature) sig, compileType2RelDataTypeConverter);
                    aggFuncs[i] = agg;
                    aggCalls.add(
                            OdpsAggregateCall.create(agg, false,
                                    Lists.newArrayList(argIndexOfProjectForAggregate[i]),
                                    groupCount, input.getRowType(), typeFactory, "__agg_" + (indexOfHashAggCall++),
                                    OdpsAggregateCall.Stage.Partial_1, null));
                }
            }

            /**
             * Consumes the partial outputs in order. NULLS, MIN, MAX, MAX_COL_LEN and NDV take one
             * column, while AVG_COL_LEN and TOPK take two, so their partial forms are expected to
             * emit two columns. For example, starting at 2 with items [NULLS, AVG_COL_LEN], the
             * arguments are [2] and [3, 4], and 5 is returned for the next ColStat.
             */
            public int generateSortedAggregate(RelNode node, List<AggregateCall> aggCalls, int groupSize,
                                               int startIndexOfSortedAggregateCall) {
                assert (aggFuncs.length == items.length);
                int indexOfArg = startIndexOfSortedAggregateCall;
                for (int i = 0; i < aggFuncs.length; ++i) {
                    OdpsSqlAggFunction f = aggFuncs[i];
                    List<Integer> argLists = Lists.newArrayList();
                    switch (items[i]) {
                        case NULLS:
                        case MIN:
                        case MAX:
                        case MAX_COL_LEN:
                        case NDV:
                            argLists.add(indexOfArg++);
                            break;
                        case AVG_COL_LEN:
                        case TOPK:
                            argLists.add(indexOfArg++);
                            argLists.add(indexOfArg++);
                            break;
                        default:
                            throw new RuntimeException("Unexpected stat: " + items[i]);
                    }
                    aggCalls.add(OdpsAggregateCall.create(f, false, argLists,
                            groupSize, node.getRowType(), typeFactory,
                            "__agg_final_" + startIndexOfSortedAggregateCall + i,
                            OdpsAggregateCall.Stage.Final, null));
                }
                return indexOfArg;
            }

            /**
             * Builds alternating name/value operands, one final aggregate column per item. The
             * average length is cast to BIGINT. The NDV result is split with FIELD into
             * numdistinctvalues (BIGINT) and ndvbitvector (BINARY), adding two pairs. Returns the
             * index just past the consumed columns.
             */
            public int generateStructProject(RelNode node, List<RexNode> projects, int startIndexOfStructProject) {
                startIndexOfStatItem = startIndexOfStructProject;
                List<RexNode> operands = Lists.newArrayList();
                for (int i = 0; i < items.length; ++i) {
                    ColumnStatRef.ColumnStatItem cs = items[i];
                    switch (cs) {
                        case NULLS:
                            operands.add(rexBuilder.makeLiteral("countNulls", stringType, false));
                            operands.add(rexBuilder.makeInputRef(node, startIndexOfStructProject++));
                            break;
                        case AVG_COL_LEN:
                            operands.add(rexBuilder.makeLiteral("avglengthbytes", stringType, false));
                            operands.add(rexBuilder.makeCall(OdpsSqlStdOperatorTable.TOBIGINT,
                                    rexBuilder.makeInputRef(node, startIndexOfStructProject++)));
                            break;
                        case MAX_COL_LEN:
                            operands.add(rexBuilder.makeLiteral("maxlengthbytes", stringType, false));
                            operands.add(rexBuilder.makeInputRef(node, startIndexOfStructProject++));
                            break;
                        case MIN:
                            operands.add(rexBuilder.makeLiteral("min", stringType, false));
                            operands.add(rexBuilder.makeInputRef(node, startIndexOfStructProject++));
                            break;
                        case MAX:
                            operands.add(rexBuilder.makeLiteral("max", stringType, false));
                            operands.add(rexBuilder.makeInputRef(node, startIndexOfStructProject++));
                            break;
                        case NDV:
                            operands.add(rexBuilder.makeLiteral("numdistinctvalues", stringType, false));
                            RexNode ndv = rexBuilder.makeInputRef(node, startIndexOfStructProject++);
                            operands.add(
                                    rexBuilder.makeCall(
                                            OdpsSqlFunction.create("", "FIELD", true, ImmutableMap.of(), bigintType,
                                                    Lists.newArrayList(ndv.getType()), cluster),
                                            (ndv),
                                            rexBuilder.makeLiteral("numdistinctvalues", stringType, false)
                                    ));
                            operands.add(rexBuilder.makeLiteral("ndvbitvector", stringType, false));
                            operands.add(rexBuilder.makeCall(
                                    OdpsSqlFunction.create("", "FIELD", true, ImmutableMap.of(), binaryType,
                                            Lists.newArrayList(ndv.getType()), cluster),
                                    (ndv),
                                    rexBuilder.makeLiteral("ndvbitvector", stringType, false)
                            ));
                            break;
                        case TOPK:
                            operands.add(rexBuilder.makeLiteral("topk", stringType, false));
                            operands.add(rexBuilder.makeInputRef(node, startIndexOfStructProject++));
                            break;
                        default:
                            throw new UnsupportedOperationException("Unknown stat item: " + cs);
                    }
                }
                projects.add(rexBuilder.makeCall(getNamedStructOperator(operands), operands));
                return startIndexOfStructProject;
            }

            /**
             * Resolves NAMED_STRUCT against the operands to get its return type, then creates the
             * function with the operands' RelDataTypes.
             */
            SqlOperator getNamedStructOperator(List<RexNode> operands) {
                List<RelDataType> operandTypes = operands.stream().map(a -> a.getType()).collect(Collectors.toList());
                ResolvedFunctionSignature sig = getResolvedFunctionSignature2("", "NAMED_STRUCT",
                        getFunctionArgumentInfo(operands), FunctionCategory.SCALAR);
                return OdpsSqlFunction.create("", "NAMED_STRUCT", true, ImmutableMap.of(),
                        compileType2RelDataTypeConverter.relDataType(sig.getReturnType()), operandTypes, cluster);
            }

            /**
             * Passes literal operands as constant arguments carrying their Java value, while other
             * operands carry only their compile type.
             */
            List<FunctionArgumentInfo> getFunctionArgumentInfo(List<RexNode> args) {
                List<FunctionArgumentInfo> argInfos = Lists.newArrayList();
                for (int i = 0; i < args.size(); ++i) {
                    RexNode a = args.get(i);
                    Type t = ConvertUtils.convertRelDataType2CompileType(a.getType());
                    if (a instanceof RexLiteral) {
                        argInfos.add(new SimpleFunctionArgumentInfo(t, true, OdpsRelOptUtils.getJavaLiteral(a)));
                    } else {
                        argInfos.add(new SimpleFunctionArgumentInfo(t));
                    }
                }
                return argInfos;
            }

            /**
             * Reads one struct column per ColStat and returns the next index. The result's field
             * names col_id and col_stat are what convertToFormatedProject later extracts with
             * FIELD.
             */
            public int generateToStatPbProject(RelNode node, List<RexNode> projects, int startIndexOfStatPb) {
                List<RexNode> operands = Lists.newArrayList();
                operands.add(rexBuilder.makeLiteral("col_id", stringType, false));
                operands.add(rexBuilder.makeLiteral(id, stringType, false));
                operands.add(rexBuilder.makeLiteral("col_stat", stringType, false));
                RexNode colStruct = rexBuilder.makeInputRef(node, startIndexOfStatPb++);

                operands.add(rexBuilder.makeCall(OdpsSqlFunction.create("", "_TO_STATS_PB", true,
                        ImmutableMap.of(),
                        typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.BINARY), true),
                        Lists.newArrayList(colStruct.getType()), cluster), colStruct));
                projects.add(rexBuilder.makeCall(getNamedStructOperator(operands), operands));
                return startIndexOfStatPb;
            }
        }

        /**
         * Looks up every overload of the name in the given category and lets the type conversion
         * pick one. If any resolve errors were collected, only the first is thrown.
         */
        ResolvedFunctionSignature getResolvedFunctionSignature2(String project, String name,
                                                                List<FunctionArgumentInfo> args,
                                                                FunctionCategory category) {
            SimpleFunctionArgumentsInfo argsInfo = new SimpleFunctionArgumentsInfo(args, false, false);
            List<? extends Function> overloads = functionResolver.lookupFunction(project, name, category);
            List<FunctionResolveException> exceptions = Lists.newArrayList();
            ResolvedFunctionSignature sig = typeConversion.resolveOverloads(overloads, argsInfo, exceptions);
            if (!exceptions.isEmpty()) {
                throw exceptions.get(0);
            }
            return sig;
        }

        /**
         * Convenience form where each argument carries only its type, with no constant value.
         */
        ResolvedFunctionSignature getResolvedFunctionSignature(String project, String name, List<Type> argTypes,
                                                               FunctionCategory category) {
            List<FunctionArgumentInfo> args =
                    argTypes.stream().map(a -> new SimpleFunctionArgumentInfo(a)).collect(Collectors.toList());
            return getResolvedFunctionSignature2(project, name, args, category);
        }

        /**
         * Pairs the sink input's fields with the table's fields by position: field i is named from
         * the table and keyed to schema column i. Columns with no entry in the plan, or with no
         * items valid for their type, are skipped. Any exception is logged and the ColStats built
         * so far are returned.
         */
        private List<ColStat> generateStatValue(RelNode node, String stats, OdpsRelOptTable relTable) {
            List<ColStat> colStats = Lists.newArrayList();
            try {
                Map<String, List<ColumnStatRef.ColumnStatItem>> col2ColumnStatItems = parseUserDefinedAllowedItems(stats);
                Gson gson = new Gson();
                JsonObject js = (JsonObject) gson.fromJson(stats, JsonObject.class);
                OdpsTable tbl = relTable.getTable();
                for (int i = 0; i < node.getRowType().getFieldCount(); ++i) {
                    String colName = tbl.getFieldName(i);
                    if (col2ColumnStatItems.containsKey(colName)) {
                        StringUtils.split(js.get(colName).getAsString(), ",");
                        ColumnStatRef.ColumnStatItem[] csItems = getValidColStat(col2ColumnStatItems.get(colName),
                                node.getRowType().getFieldList().get(i).getType());
                        // getValidColStat returns null or a non-empty array, and this check keeps
                        // the ColStat constructor's non-empty assertion from firing.
                        if (csItems != null && csItems.length > 0) {
                            colStats.add(
                                    new ColStat(i, tbl.getTableInternal().getSchema().getColumns().get(i).getId(),
                                            csItems));
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error(e.fillInStackTrace());
            }
            return colStats;
        }

        /**
         * With the setting odps.optimizer.stat.collect.plan present, it is read as a JSON map, and
         * a "project.table" key wins over a bare table-name key. A missing key gives null. Without
         * the setting, the plan comes from the meta service entry named "freeride." plus the table
         * name, or null when none exists.
         */
        private String getStats(OdpsPhysicalTableSink tableSink) {
            // Read the collection plan from the setting, or fall back to the meta service
            OdpsTable table = ((OdpsRelOptTable) tableSink.getTable()).getTable();
            String projectName = table.getProject();
            String tableName = table.getName();
            String stats = OdpsRelContext.getInstance(tableSink.getCluster()).getConfig().get("odps.optimizer.stat.collect.plan");
            if (stats == null) {
                LOG.info("Fetch stat from the meta service");
                HboPlan plan = MetaManagerWrapper.getInstance().getOdps().getProjects().get(table.getProject()).
                        getHboPlan("freeride." + table.getName());
                String collectPlan = plan == null ? null : plan.getPlan();
                LOG.info(String.format("Stat plan of %s: %s", projectName + "." + tableName, collectPlan));
                return collectPlan;
            } else {
                LOG.info("Fetch stat from the setting: " + stats);
                Map<String, String> map = new Gson().fromJson(stats, Map.class);
                if (map.containsKey(projectName + "." + tableName)) {
                    return map.get(projectName + "." + tableName);
                } else {
                    return map.get(tableName);
                }
            }
        }

        /**
         * Adds a filter SAMPLE(100, n) = true when odps.optimizer.stat.collect.sample.ratio is
         * below 1.0. A missing setting means 1.0 and no filter.
         */
        private RelNode attachSample(RelNode node) {
            RexBuilder rexBuilder = node.getCluster().getRexBuilder();
            String ratioString = OdpsRelContext.getInstance(node.getCluster()).getConfig()
                    .get("odps.optimizer.stat.collect.sample.ratio");
            double sampleRatio = 1.0;
            if (ratioString != null) {
                sampleRatio = Double.parseDouble(ratioString);
            }
            // n = round(100 × ratio). For example, ratio 0.25 gives SAMPLE(100, 25), and ratio
            // 0.004 rounds to 0.
            if (sampleRatio < 1.0) {
                RexNode sampleFunction = rexBuilder.makeCall(OdpsSqlStdOperatorTable.SAMPLE,
                        new RexNode[]{
                                rexBuilder.makeBigintLiteral(new BigDecimal(100)),
                                rexBuilder.makeBigintLiteral(new BigDecimal(Math.round(100 * sampleRatio)))});
                RexNode condition = rexBuilder.makeCall(OdpsSqlStdOperatorTable.EQ,
                        new RexNode[]{sampleFunction, rexBuilder.makeLiteral(true)});
                return OdpsPhysicalFilter.create(node, condition);
            } else {
                return node;
            }
        }
    }

    /**
     * Makes an ascending, nulls-first collation over each index in the group set, in increasing
     * index order.
     */
    private RelCollation getCollation(ImmutableBitSet groupSet) {
        ImmutableList.Builder<OdpsRelFieldCollation> fieldCollations = ImmutableList.builder();
        for (Integer i : ImmutableBitSet.of(groupSet)) {
            fieldCollations.add(new OdpsRelFieldCollation(i, RelFieldCollation.Direction.ASCENDING,
                    RelFieldCollation.NullDirection.FIRST));
        }
        return OdpsRelCollations.of(fieldCollations.build());
    }

    /**
     * Emits a name literal and a value for each partition key: static keys first with their
     * literal values as strings, then dynamic keys. Each dynamic value is a reference to one of
     * the trailing input columns. A null partition gives an empty list.
     */
    public static List<RexNode> getPartitionSpec(RexBuilder rexBuilder, RelOptPartition relPartition, RelDataType inputDataType) {
        List<RexNode> spec = Lists.newArrayList();
        RelDataType stringType = OdpsRexUtil.createStringType(rexBuilder.getTypeFactory());
        if (relPartition != null) {
            for (Map.Entry<String, RexLiteral> p : relPartition.getStaticPartitionSpec().entrySet()) {
                spec.add(rexBuilder.makeLiteral(p.getKey(), stringType, false));
                spec.add(rexBuilder.makeLiteral(p.getValue().getValue3(), stringType, false));
            }
            if (!relPartition.getDynamicPartitionSpec().isEmpty()) {
                // Dynamic values are taken from the last fields of the input, in map order. For
                // example, 5 input fields and 2 dynamic keys use fields 3 and 4.
                int s = inputDataType.getFieldCount() - relPartition.getDynamicPartitionSpec().size();
                for (Map.Entry<String, Object> p : relPartition.getDynamicPartitionSpec().entrySet()) {
                    spec.add(rexBuilder.makeLiteral(p.getKey(), stringType, false));
                    RelDataType t = inputDataType.getFieldList().get(s).getType();
                    // INTEGER and BIGINT partition columns are wrapped in TOSTRING, and other
                    // types are referenced as they are.
                    if (t.getSqlTypeName() == SqlTypeName.INTEGER || t.getSqlTypeName() == SqlTypeName.BIGINT) {
                        spec.add(
                                rexBuilder.makeCall(OdpsSqlStdOperatorTable.TOSTRING, rexBuilder.makeInputRef(t, s++)));
                    } else {
                        spec.add(rexBuilder.makeInputRef(t, s++));
                    }
                }
            }
        }
        return spec;
    }

    /**
     * Serializes the ColumnStatRef to JSON with a default Gson.
     */
    public static String getColumnRefString(ColumnStatRef columnStatRef) {
        return (new Gson()).toJson(columnStatRef);
    }

    /**
     * Keeps the items that appear in validStats, preserving the caller's order and any duplicates.
     * A null or empty input gives an empty list.
     */
    private static List<ColumnStatRef.ColumnStatItem> getValidColStat(List<ColumnStatRef.ColumnStatItem> items,
                                                                      List<ColumnStatRef.ColumnStatItem> validStats) {
        List<ColumnStatRef.ColumnStatItem> stats = Lists.newArrayList();
        if (items != null && !items.isEmpty()) {
            for (ColumnStatRef.ColumnStatItem cs : items) {
                try {
                    if (validStats.contains(cs)) {
                        stats.add(cs);
                    }
                } catch (Exception e) {
                    LOG.warn(e.fillInStackTrace());
                }
            }
        }
        return stats;
    }

    /**
     * Chooses the allowed item list from the column's SQL type. Unlisted types give null, as does
     * a type with no overlapping items. Otherwise the filtered items are returned as an array in
     * the user's order.
     */
    public static ColumnStatRef.ColumnStatItem[] getValidColStat(List<ColumnStatRef.ColumnStatItem> items,
                                                                 RelDataType type) {
        List<ColumnStatRef.ColumnStatItem> validColumnStats = null;
        switch (type.getSqlTypeName()) {
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
            case DOUBLE:
            case FLOAT:
            case DECIMAL:
                validColumnStats = ColumnStatRef.NumericColumnStats;
                break;
            case CHAR:
            case VARCHAR:
                validColumnStats = ColumnStatRef.CharColumnStats;
                break;
            case TIMESTAMP:
            case TIME:
            case DATE:
                validColumnStats = ColumnStatRef.TimeColumnStats;
                break;
            case BINARY:
                validColumnStats = ColumnStatRef.BinaryColumnStats;
                break;
            case BOOLEAN:
                validColumnStats = ColumnStatRef.BoolColumnStats;
                break;
            default:
                break;
        }

        if (validColumnStats != null) {
            List<ColumnStatRef.ColumnStatItem> stats = getValidColStat(items, validColumnStats);
            if (stats == null || stats.isEmpty()) {
                return null;
            }
            ColumnStatRef.ColumnStatItem[] statArray = new ColumnStatRef.ColumnStatItem[stats.size()];
            stats.toArray(statArray);
            return statArray;
        }
        return null;
    }

}
