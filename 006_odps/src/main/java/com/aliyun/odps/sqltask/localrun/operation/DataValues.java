/*
 * Emits the constant rows written in the plan, one row per tuple, with no upstream input.
 * setupLocalRunData builds the output schema from the plan's schema and must run first, since
 * process creates every row on outputMeta.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;
import alsario.odps.pot.ValuesProtos;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * values operator
 */
public class DataValues extends DataOperation {

    protected ValuesProtos.Values values;

    public DataValues(Map<String, Object> settings) {
        super(settings);
        this.values = (ValuesProtos.Values) settings.get("data.values");
    }

    /**
     * Finds the values operator whose id equals this operation's id among all tasks' operator
     * trees; throws NoSuchElementException when none matches.
     */
    public DataValues(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings);
        this.values = pot.getPot()
                         .getTasksList().stream()
                         .flatMap(task -> task.getOperatorTreeList().stream())
                         .filter(operator -> operator.hasValues() && operator.getValues().getId().equals(this.operationId))
                         .map(operator -> operator.getValues())
                         .findFirst()
                         .get();
    }

    @Override
    public int process() {
        stats.opStart();

        for (ValuesProtos.Values.Tuples tuples : values.getTuplesList()) {
            List<Object> dataList = new ArrayList<>();
            // Each tuple position holds a constant expression converted to a Java value; position
            // i fills output column i.
            for (int i = 0; i < tuples.getTupleCount(); i++) {
                values.getSchema().getColumns(i);
                Expression.ScalarExpression tuple = tuples.getTuple(i);
                dataList.add(LocalRunUtils.getConstantObject(tuple.getConstant()));
            }
            DataRow dataRow = new DataRow(this.outputMeta, dataList);

            long byteCount = dataRow.getByteCount();
            // With no upstream, the input counts mirror the output counts.
            stats.incInputRowCount(1);
            stats.incOutputRowCount(1);
            stats.incInputByteCount(byteCount);
            stats.incOutputByteCount(byteCount);

            addProcessedData(dataRow);
        }

        flushOutput();
        stats.opEnd();
        this.processSuccess = true;
        return 0;
    }

    @Override
    public void setupLocalRunData() {
        // Nothing is pulled: the schema comes only from the plan.
        outputMeta = new DataSetMeta(LocalRunUtils.constructColumnsMetaFromSchema(this.values.getSchema()));
        pushMetaData();
        dataSetup = true;
    }
}
