/*
 * Derives column names, types and dataset metadata for a single aggregation item, reading its
 * function parameters, its partial-result schema and its result type. getOutputMeta copies the
 * input columns first and then appends the aggregated columns that match the function's stage.
 * Column types are built the same way throughout: the protobuf type info is turned into a type
 * string by LocalRunUtils and then parsed into a TypeInfo. addColumn grows a TableMeta's column or
 * partition array by one and puts the new column at the end.
 */
package com.aliyun.odps.sqltask.localrun.operation.util.aggregate;

import alsario.odps.ExpressionProtos;
import alsario.odps.TypeInfoProtos;
import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.SchemaProtos;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AggregateUtils {
    private static Logger logger = ConsoleLogger.createLogger();

    /**
     * Gives each parameter's reference name in parameter order. An item with no function, or a
     * function with no parameters, gives an empty list.
     */
    public static List<String> getInputCols(AggregateProtos.AggregationItem item) {
        List<String> ret = new ArrayList<>();
        if (item.hasFunction()) {
            Expression.AggregationFunction function = item.getFunction();
            if (function.getParametersList() != null && !function.getParametersList().isEmpty()) {
                for (Expression.Parameter parameter : function.getParametersList()) {
                    ret.add(parameter.getReference().getName());
                }
            }
        }
        return ret;
    }

    /**
     * Gives null when the item has no alias, so callers must accept a null name.
     */
    public static String getOutputColName(AggregateProtos.AggregationItem item) {
        if (item.hasAlias()) {
            return item.getAlias();
        }
        return null;
    }

    /**
     * Gives the partial-result column names in schema order. The list is empty when the item has
     * no function or the function has no partial results.
     */
    public static List<String> getPartialResultsCols(AggregateProtos.AggregationItem item) {
        List<String> ret = new ArrayList<>();
        if (item.hasFunction()) {
            Expression.AggregationFunction function = item.getFunction();
            if (function.hasPartialResults()) {
                for (SchemaProtos.Schema.Columns col : function.getPartialResults().getColumnsList()) {
                    ret.add(col.getReference().getName());
                }
            }
        }
        return ret;
    }

    public static Column getOutputColumn(AggregateProtos.AggregationItem item) {
        String colName = getOutputColName(item);
        // The type comes from the function's final result type, not from any partial-result
        // column. The name may be null when the item has no alias.
        TypeInfo colType = TypeInfoParser.getTypeInfoFromTypeString(LocalRunUtils.generateColumnTypeInfo(item.getFunction().getResultTypeInfo()));
        return new Column(colName, colType);
    }

    /**
     * Builds the output as the input columns followed by the stage's own columns. Example: input
     * (a, b) at Partial_1 with partial columns (s, c) gives (a, b, s, c). The same input at Final
     * gives (a, b, alias), and that last column's source is operationId. Any other stage returns
     * only the copied input columns.
     */
    public static DataSetMeta getOutputMeta(AggregateProtos.AggregationItem item, DataSetMeta inputMeta, String operationId) {
        DataSetMeta outputMeta = new DataSetMeta(new ArrayList<>());

        inputMeta.columnMeta.forEach(inputColumnMeta -> {
            outputMeta.addColumnMeta(inputColumnMeta);
        });

        Expression.AggregationFunction.FunctionStage funcStage = item.getFunction().getStage();
        if (funcStage == Expression.AggregationFunction.FunctionStage.Partial_1
                || funcStage == Expression.AggregationFunction.FunctionStage.Partial_2) {
            // Each partial column keeps the source and name from its own reference and takes its
            // own type info.
            for (SchemaProtos.Schema.Columns col : item.getFunction().getPartialResults().getColumnsList()) {
                TypeInfo colType = TypeInfoParser.getTypeInfoFromTypeString(LocalRunUtils.generateColumnTypeInfo(col.getTypeInfo()));
                outputMeta.addColumnMeta(new ColumnMeta(col.getReference().getFrom(), col.getReference().getName(), colType));
            }
        } else if (funcStage == Expression.AggregationFunction.FunctionStage.Final
                || funcStage == Expression.AggregationFunction.FunctionStage.Complete) {
            TypeInfo outputType = TypeInfoParser.getTypeInfoFromTypeString(LocalRunUtils.generateColumnTypeInfo(item.getFunction().getResultTypeInfo()));
            // The result column is sourced from operationId rather than from a reference, and it
            // is named by the alias, which is empty when no alias is set.
            outputMeta.addColumnMeta(new ColumnMeta(operationId, item.getAlias(), outputType));
        }

        return outputMeta;
    }

    /**
     * 将类型 Category 按名称转为 ODPS 定义的 OdpsType.
     */
    public static OdpsType categoryToOdpsType(TypeInfoProtos.TypeInfo.Category category) {
        String categoryName = category.name();
        // Enum.valueOf needs an OdpsType constant whose name exactly matches the category name;
        // otherwise it throws IllegalArgumentException.
        return OdpsType.valueOf(categoryName);
    }

    public static void addColumn(TableMeta tableMeta, Column column) {
        addColumn(tableMeta, column, false);
    }

    /**
     * Copies the existing array into a new one that is one slot larger and puts the column in the
     * last slot. A null array counts as empty. Example: with 2 partition columns, a 3-slot array
     * is built and the column goes to index 2. Each call allocates a new array.
     */
    public static void addColumn(TableMeta tableMeta, Column column, boolean partition) {
        if (partition) {
            int partColCount = tableMeta.getPartitions() == null ? 0 : tableMeta.getPartitions().length;
            Column[] newPartCols = new Column[partColCount + 1];
            for (int i = 0; i < partColCount; i++) {
                newPartCols[i] = tableMeta.getPartitions()[i];
            }
            newPartCols[partColCount] = column;
            tableMeta.setPartitions(newPartCols);
        } else {
            int colCount = tableMeta.getCols() == null ? 0 : tableMeta.getCols().length;
            Column[] newCols = new Column[colCount + 1];
            for (int i = 0; i < colCount; i++) {
                newCols[i] = tableMeta.getCols()[i];
            }
            newCols[colCount] = column;
            tableMeta.setCols(newCols);
        }
    }

    /**
     * Every parameter becomes a ColumnMeta from its reference's source and name. All of them are
     * typed with LocalRunUtils.defaultTypeInfo rather than the parameter's own type info.
     */
    public static ArrayList<ColumnMeta> parseAggregationColumnMetas(AggregateProtos.AggregationItem item) {
        List<ColumnMeta> columnMetas = item.getFunction()
                .getParametersList()
                .stream()
                .map(param -> {
                    ExpressionProtos.Reference ref = param.getReference();
                    return new ColumnMeta(ref.getFrom(), ref.getName(), LocalRunUtils.defaultTypeInfo);
                })
                .collect(Collectors.toList());
        // Copied into an ArrayList because the return type requires that concrete class.
        return new ArrayList<>(columnMetas);
    }
}
