/*
 * Estimates average byte sizes of columns and rows for the planner. SOURCE publishes them so that
 * Calcite routes average-column-size and average-row-size queries to the overloads here by node
 * class. Pass-through nodes forward to their input, and aggregates and table functions build their
 * output layout from input sizes plus type-based sizes. Multi-joins concatenate their inputs'
 * lists, and table scans read column statistics. averageTypeValueSize supplies fixed per-type
 * estimates where nothing better exists, and averageRowSize sums a node's column list. Table scan
 * lookups also record statistics requests in the shared ColumnStatRef of the cluster's
 * OdpsRelContext.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.freeride.ColumnStatRef;
import com.aliyun.odps.lot.cbo.plan.OdpsColMetadata;
import com.aliyun.odps.lot.cbo.rel.core.UserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.GroupingSetsUtil;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableSink;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.aliyun.odps.lot.cbo.type.TypeUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMdSize;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.MapSqlType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableNullableList;
import org.apache.calcite.util.Pair;

public class OdpsRelMdSize extends RelMdSize {
    /**
     * reflectiveSource binds only the two listed metadata methods. It dispatches each call to the
     * overload here whose first parameter type best matches the node.
     */
    public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(
        new OdpsRelMdSize(), new Method[]{BuiltInMethod.AVERAGE_COLUMN_SIZES.method,
        BuiltInMethod.AVERAGE_ROW_SIZE.method});

    /**
     * A subset has no columns of its own. Sizes come from its best plan, or from its original node
     * before a best plan is chosen.
     */
    @SuppressWarnings("all")
    public List<Double> averageColumnSizes(RelSubset rel, RelMetadataQuery mq) {
        RelNode chooseRel = rel.getBest() != null ? rel.getBest() : rel.getOriginal();
        assert chooseRel != null;
        return mq.getAverageColumnSizes(chooseRel);
    }

    /**
     * Fallback for node types with no specific overload: one type-based estimate per output field,
     * ignoring inputs.
     */
    public List<Double> averageColumnSizes(RelNode rel, RelMetadataQuery mq) {
        return defaultAverageRowSize(rel);
    }

    /**
     * Sums the per-column sizes and fills null entries through the inherited
     * averageFieldValueSize; Pair.zip stops at the shorter of the two lists. The result is floored
     * at 0.5, so a row with no fields still costs 0.5. Example: sizes [4.0, 8.0] give 12.0.
     */
    @Override
    public Double averageRowSize(RelNode rel, RelMetadataQuery mq) {
        List<Double> averageColumnSizes = mq.getAverageColumnSizes(rel);
        if (averageColumnSizes == null) {
            averageColumnSizes = defaultAverageRowSize(rel);
        }

        Double d = 0.0;
        List<RelDataTypeField> fields = rel.getRowType().getFieldList();
        for (Pair<Double, RelDataTypeField> p : Pair.zip(averageColumnSizes, fields)) {
            if (p.left == null) {
                d += averageFieldValueSize(p.right);
            } else {
                d += p.left;
            }
        }

        return Math.max(d, 0.5);
    }

    /**
     * Marks the variable-length types. For these, a table scan takes the size from column
     * statistics when they exist rather than from averageTypeValueSize.
     */
    static boolean isTypeUsingMeta(SqlTypeName typeName) {
        switch (typeName) {
            case BINARY:
            case VARCHAR:
            case VARBINARY:
            case ARRAY:
            case MAP:
            return true;
            default:
                return false;
        }
    }

    /**
     * Returns a fixed byte estimate per SQL type, recursing into element, key, value and field
     * types for composites.
     */
    public Double averageTypeValueSize(RelDataType type) {
        double precision = 1.0;
        // A precision of -1 means none is declared, which leaves the 1.0 default.
        if (type.getPrecision() != -1) {
            precision = type.getPrecision();
        }

        switch (type.getSqlTypeName()) {
            case BINARY:
                return 100.0;
            case VARCHAR:
                // String-typed VARCHAR is a flat 100. Other VARCHAR is two bytes per character
                // capped at 100, so VARCHAR(20) gives 40 and VARCHAR(80) gives 100.
                return TypeUtil.isStringType(type) ?
                        100.0 : Math.min(precision * 2, 100.0);
            case VARBINARY:
                assert false;
                return Math.min(precision, 100.0);
            case ARRAY:
                // Assumes ten elements per array, so ARRAY<INTEGER> gives 40. With no component
                // type the estimate is 100.
                return type.getComponentType() != null
                        ? 10.0 * averageTypeValueSize(type.getComponentType())
                        : 100.0;
            case MAP:
                // Assumes ten entries, each a key plus a value, so MAP<INTEGER, BIGINT> gives 10 ×
                // (4 + 8) = 120.
                MapSqlType map = (MapSqlType) type;
                return 10.0 * (averageTypeValueSize(map.getKeyType()) +
                        averageTypeValueSize(map.getValueType()));
            case BOOLEAN:
            case TINYINT:
                return 1.0;
            case SMALLINT:
                return 2.0;
            case DECIMAL:
                return 24.0;
            case INTEGER:
            case REAL:
                return 4.0;
            case DATE:
            case TIME:
            case BIGINT:
            case DOUBLE:
            case FLOAT:
            case TIMESTAMP:
            case INTERVAL_DAY_SECOND:
            case INTERVAL_YEAR_MONTH:
                return 8.0;
            case CHAR:
                // Two bytes per declared character, so CHAR(5) gives 10, and CHAR with no declared
                // precision gives 2.
                return precision * 2.0;
            case ROW:
                // A row costs the sum of its fields, so (INTEGER, DOUBLE) gives 12.
                Double average = 0.0;
                for (RelDataTypeField field : type.getFieldList()) {
                    average += averageTypeValueSize(field.getType());
                }
                return average;
            default:
                return 100.0;
        }
    }

    /**
     * Streamline reads, streamline writes and table sinks keep their input's columns, so sizes
     * pass straight through.
     */
    public List<Double> averageColumnSizes(OdpsPhysicalStreamlineRead rel, RelMetadataQuery mq) {
        return mq.getAverageColumnSizes(rel.getInput());
    }

    public List<Double> averageColumnSizes(OdpsPhysicalStreamlineWrite rel, RelMetadataQuery mq) {
        return mq.getAverageColumnSizes(rel.getInput());
    }

    public List<Double> averageColumnSizes(OdpsPhysicalTableSink rel, RelMetadataQuery mq) {
        assert rel.getInputs().size() == 1;
        return mq.getAverageColumnSizes(rel.getInput(0));
    }

    /**
     * Sizes are those of the scan's root plan.
     */
    public List<Double> averageColumnSizes(AbstractQueryableTableScan rel, RelMetadataQuery mq) {
        return mq.getAverageColumnSizes(rel.getRoot());
    }

    /**
     * Output columns are laid out as the group keys, then a grouping id when indicator is set,
     * then one entry per aggregate call. ROW-typed calls are flattened into one entry per field.
     * Example: group set {0, 2} over input sizes [4, 8, 100] starts the list with [4, 100].
     */
    public List<Double> averageColumnSizes(AbstractAggregate rel, RelMetadataQuery mq) {
        final List<Double> inputColumnSizes = mq.getAverageColumnSizesNotNull(rel.getInput());
        assert inputColumnSizes != null;

        final ImmutableList.Builder<Double> list = ImmutableList.builder();
        for (int key : rel.getGroupSet()) {
            list.add(inputColumnSizes.get(key));
        }

        if (rel.indicator) {
            // GROUPING__ID
            list.add(4.0);
        }


        // A ROW result is expanded so that each of its fields gets its own entry rather than one
        // summed size.
        for (AggregateCall aggregateCall : rel.getAggCallList()) {
            if (aggregateCall.type.getSqlTypeName() == SqlTypeName.ROW) {
                for (RelDataTypeField f : aggregateCall.type.getFieldList()) {
                    list.add(averageTypeValueSize(f.getType()));
                }
            } else {
                list.add(averageTypeValueSize(aggregateCall.type));
            }
        }

        return list.build();
    }

    /**
     * Uses the same key-then-aggregate layout with two differences. The grouping id is added when
     * grouping sets exist and is sized from its type. ROW-typed calls get a single summed entry.
     */
    public List<Double> averageColumnSizes(OdpsLogicalAggregate rel, RelMetadataQuery mq) {
        final List<Double> inputColumnSizes = mq.getAverageColumnSizesNotNull(rel.getInput());

        final ImmutableList.Builder<Double> list = ImmutableList.builder();
        for (int key : rel.getGroupSet()) {
            list.add(inputColumnSizes.get(key));
        }

        if (rel.hasGroupingSets()) {
            list.add(averageTypeValueSize(GroupingSetsUtil.getGroupingIdType(rel.getCluster().getTypeFactory())));
        }

        for (AggregateCall aggregateCall : rel.getAggCallList()) {
            list.add(averageTypeValueSize(aggregateCall.type));
        }

        return list.build();
    }

    /**
     * Places each input's column sizes at that input's field offset. An input with no sizes leaves
     * its slots null, and so does every input when semiJoin is true. leftCount still advances past
     * those fields, so later inputs stay aligned. Example: with inputs of 2 and 3 fields, the
     * second input's sizes go in slots 2 to 4.
     */
    public List<Double> averageJoinColumnSizes(OdpsMultiJoin rel, boolean semiJoin,
                                               RelMetadataQuery mq) {
        int fieldCount = rel.getRowType().getFieldCount();
        Double[] sizes = new Double[fieldCount];
        int leftCount = 0;
        int nNull = 0;
        for (RelNode relNode : rel.getInputs()) {
            List<Double> columnSizes = semiJoin ? null :
                    mq.getAverageColumnSizes(relNode);
            if (columnSizes == null) {
                ++nNull;
            } else {
                for (int i = 0; i < columnSizes.size(); i++) {
                    sizes[leftCount + i] = columnSizes.get(i);
                }
            }
            leftCount += relNode.getRowType().getFieldCount();
        }
        // The whole list falls back to type-based estimates only when no input gave sizes. Partial
        // nulls are kept, which the nullable list allows.
        if (nNull == rel.getInputs().size()) {
            return defaultAverageRowSize(rel);
        }
        return ImmutableNullableList.copyOf(sizes);
    }

    /**
     * A semi-join makes every input count as unknown, which yields type-based defaults.
     */
    public List<Double> averageColumnSizes(OdpsMultiJoin rel, RelMetadataQuery mq) {
        return averageJoinColumnSizes(rel, rel.hasSemiJoin(), mq);
    }

    /**
     * Output columns are the passed-through input columns first, then the columns produced by the
     * wrapped functions.
     */
    public List<Double> averageColumnSizes(TableFunctionScan rel,
                                           RelMetadataQuery mq) {
        assert rel.getInputs().size() == 1;
        List<Double> inputColumnSizes = mq.getAverageColumnSizes(rel.getInput(0));
        RexCall call = (RexCall) rel.getCall();
        List<Double> columnSizes = new ArrayList<Double>();
        RelColumnMapping tmpColumnMapping;
        assert call.getOperator() instanceof OdpsSqlFunction.WrapApplySqlFunction;
        Iterable<RexNode> calls =
                ((OdpsSqlFunction.WrapApplySqlFunction) call.getOperator()).getFunctions();
        // totalField counts the functions' output fields, so inputCnt is the number of passthrough
        // columns. Example: 5 output fields with functions producing 3 leave 2.
        int totalField = 0;
        for (RexNode rexNode : calls) {
            totalField += rexNode.getType().getFieldCount();
        }
        //对udtf节点和passthrough的节点进行区分处理
        int inputCnt = rel.getRowType().getFieldCount() - totalField;
        for (int i = 0; i < inputCnt; i++) {
            // Finds the column mapping whose output is column i, and the size of that mapping's
            // input column is reused. If several mappings match, the last one wins.
            tmpColumnMapping = null;
            for (RelColumnMapping columnMapping : rel.getColumnMappings()) {
                if (columnMapping.iOutputColumn == i) {
                    tmpColumnMapping = columnMapping;
                }
            }
            assert tmpColumnMapping != null;
            columnSizes.add(inputColumnSizes.get(tmpColumnMapping.iInputColumn));
        }
        // The remaining columns take type-based sizes from the call's row type, read from index
        // inputCnt onward.
        for (int i = inputCnt; i < call.getType().getFieldCount(); i++) {
            columnSizes.add(averageTypeValueSize(call.getType().getFieldList().get(i).getType()));
        }
        assert columnSizes.size() == rel.getRowType().getFieldCount();
        return columnSizes;
    }

    /**
     * Returns one entry per scan field, in field order. Variable-length columns are gathered for a
     * statistics lookup, and those that are not partition columns are also registered as
     * AVG_COL_LEN requests in the context's ColumnStatRef.
     */
    @Override
    public List<Double> averageColumnSizes(TableScan rel, RelMetadataQuery mq) {
        List<RelDataTypeField> fields = rel.getRowType().getFieldList();
        final ImmutableList.Builder<Double> list = ImmutableList.builder();

        ColumnStatRef csRef =
                OdpsRelContext.getInstance(rel.getCluster()).getColumnStatRef();

        List<String> colNameLst = Lists.newArrayList();

        for (RelDataTypeField field : fields) {
            if(isTypeUsingMeta(field.getType().getSqlTypeName())){
                colNameLst.add(field.getName());

                OdpsRelOptTable tbl = (OdpsRelOptTable)rel.getTable();
                // Partition columns are still looked up, but they are not registered as statistics
                // requests.
                if (!((OdpsRelOptTable)rel.getTable()).getTable().
                        getPartitionColumnNames().contains(field.getName())) {
                    csRef.addColumnStatRef(tbl.getName(), field.getName(),
                            ColumnStatRef.ColumnStatItem.AVG_COL_LEN);
                }
            }
        }

        // Each field takes the statistic whose column name matches it. It takes a type-based size
        // when no name matches or no statistics came back, so every branch adds exactly one entry
        // per field.
        List<OdpsColMetadata> colStats = ((OdpsRelOptTable)rel.getTable()).getColStats(colNameLst);
        if(colStats != null && colStats.size() > 0){
            for (RelDataTypeField field : fields) {
                boolean foundStat = false;
                for(Ord<OdpsColMetadata> ord : Ord.zip(colStats)){
                    if(! field.getName().equals(ord.e.getColumnName())){
                        continue;
                    } else {
                        foundStat = true;
                    }

                    if(ord.e.getAvgColLen() == -1){
                        //列没有统计信息
                        list.add(averageTypeValueSize(field.getType()));
                    }else{
                        list.add(ord.e.getAvgColLen());
                    }
                    break;
                }

                if(!foundStat){
                    //如果没有统计信息，用原来的method
                    list.add(averageTypeValueSize(field.getType()));
                }
            }
        }else{
            for (RelDataTypeField field : fields) {
                list.add(averageTypeValueSize(field.getType()));
            }
        }

        return list.build();
    }

    /**
     * The cast selects the inherited Join overload, which derives sizes from both inputs. Without
     * passthrough, only type-based defaults are used.
     */
    public List<Double> averageColumnSizes(UserDefinedJoin rel, RelMetadataQuery mq) {
        if (rel.allowsPpdPassthrough()) {
            return averageColumnSizes((Join) rel, mq);
        } else {
            return defaultAverageRowSize(rel);
        }
    }

    /**
     * Returns a per-column list rather than a single row size, with one averageTypeValueSize per
     * output field.
     */
    public List<Double> defaultAverageRowSize(RelNode rel) {
        List<RelDataTypeField> fields = rel.getRowType().getFieldList();
        final ImmutableList.Builder<Double> list = ImmutableList.builder();
        for (RelDataTypeField field : fields) {
            list.add(averageTypeValueSize(field.getType()));
        }
        return list.build();
    }

    /**
     * Estimates the size of an expression evaluated over a row whose column sizes are
     * inputColumnSizes. An input reference takes its column's size, and a literal takes the
     * inherited typeValueSize of its value.
     */
    public Double averageRexSize(RexNode node, List<Double> inputColumnSizes) {
        switch (node.getKind()) {
            case INPUT_REF:
                return inputColumnSizes.get(((RexInputRef) node).getIndex());
            case LITERAL:
                return typeValueSize(node.getType(), ((RexLiteral) node).getValue());
            default:
                if (node instanceof RexCall) {
                    RexCall call = (RexCall) node;
                    // Calls are matched by operator name. The listed string functions take their
                    // first operand's size, CONCAT sums all operands, CHR is 1 byte and WHEN takes
                    // its second operand. Example: CONCAT over columns sized 20 and 30 gives 50.
                    // Any other call or expression falls back to its type's estimate.
                    switch (call.getOperator().getName()) {
                        case "TOUPPER":
                        case "TOLOWER":
                        case "TRIM":
                        case "LTRIM":
                        case "RTRIM":
                        case "REVERSE":
                        case "SUBSTR":
                        case "REGEXP_EXTRACT":
                        case "REGEXP_REPLACE":
                            return averageRexSize(call.operands.get(0), inputColumnSizes);
                        case "CONCAT":
                            return call.operands.stream()
                                    .mapToDouble(o -> averageRexSize(o, inputColumnSizes))
                                    .sum();
                        case "CHR":
                            return 1.;
                        case "WHEN":
                            return averageRexSize(call.operands.get(1), inputColumnSizes);
                    }
                }
                return averageTypeValueSize(node.getType());
        }
    }

}
