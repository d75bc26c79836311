/*
 * Projects each input row through the select's scalar expressions, producing exactly one output
 * row per input row. Setup builds the output columns from each expression's alias and type and
 * publishes them downstream. It then compiles one ScalarExpressionProcessor per expression against
 * the input's meta. process evaluates these processors in expression order, so setup must come
 * first because procs is only filled there.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SelectProtos;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSelect extends DataOperation {

    protected SelectProtos.Select select;
    /**
     * Element i evaluates select.getExpressions(i). The list is appended to in setupLocalRunData.
     */
    protected List<ScalarExpressionProcessor> procs = new ArrayList<>();

    public DataSelect(Map<String, Object> settings) {
        super(settings);
        select = (SelectProtos.Select) settings.get("data.select");
    }

    public DataSelect(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
        // findFirst().get() throws NoSuchElementException when no select operator in the plan has
        // this operation's id.
        select = pot.getPot().getTasksList().stream()
                .flatMap(t -> t.getOperatorTreeList().stream())
                .filter(op -> op.hasSelect() && op.getSelect().getId().equals(operationId))
                .map(op -> op.getSelect())
                .findFirst().get();
    }

    @Override
    public int process() {
        LocalRunReadIterator inputIter = getInputData().getReadIterator();
        stats.opStart();
        while (inputIter.hasNext()) {
            DataRow row = inputIter.next();
            stats.incInputRowCount(1);
            stats.incInputByteCount(row.getByteCount());

            // Values are added in expression order, which matches the column order of outputMeta
            // built in setup. For expressions [a+1 AS x, b AS y], a row gives [a+1, b] under
            // columns x, y.
            List<Object> data = new ArrayList<>();
            for (int i = 0; i < select.getExpressionsCount(); i++) {
                Object result = procs.get(i).evaluate(row);
                data.add(result);
            }
            DataRow dataRow = new DataRow(outputMeta, data);
            stats.incOutputRowCount(1);
            // Input stats use the source row's size, while output stats use the size of the newly
            // built row.
            stats.incOutputByteCount(dataRow.getByteCount());
            addProcessedData(dataRow);
        }
        flushOutput();
        stats.opEnd();
        processSuccess = true;
        return 0;
    }

    @Override
    public void setupLocalRunData() {
        // 输出数据结构放在output中，因此setup数据时遍历Select的expr列表，生成输出
        pullData();
        List<ColumnMeta> outputCols = new ArrayList<>();
        for (int i = 0; i < select.getExpressionsCount(); i++) {
            SelectProtos.Select.Expressions exp = select.getExpressions(i);
            String outColName = exp.getAlias();
            TypeInfo colType = TypeInfoParser.getTypeInfoFromTypeString(
                    LocalRunUtils.generateColumnTypeInfo(exp.getExpression().getTypeInfo()));
            // Each column is tagged with this operation's id and the alias. Downstream lookups by
            // (from, name) therefore resolve (operationId, alias).
            ColumnMeta columnMeta = new ColumnMeta(operationId, outColName, colType);
            outputCols.add(columnMeta);
        }
        outputMeta = new DataSetMeta(outputCols);
        // This must follow the outputMeta assignment, since pushMetaData hands that meta to each
        // downstream output.
        pushMetaData();
        for (int i = 0; i < select.getExpressionsCount(); i++) {
            Expression.ScalarExpression expression = select.getExpressions(i).getExpression();
            // Expressions are compiled against the meta of the first input, which pullData above
            // has already linked.
            ScalarExpressionProcessor proc = new ScalarExpressionProcessor(expression, getInputData().getMetaData());
            proc.generateCode();
            proc.buildCode();
            // Processors are appended in the same order as the output columns, keeping
            // procs.get(i) aligned with column i.
            procs.add(proc);
        }
        dataSetup = true;
    }
}
