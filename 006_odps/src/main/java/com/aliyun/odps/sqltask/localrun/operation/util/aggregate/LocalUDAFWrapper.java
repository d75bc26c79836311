/*
 * Runs a user-defined aggregate on top of AggregationFunctionWrapper. The constructor builds one
 * Aggregator from the aggregation item, and createBuffer asks it for a Writable buffer. iterateRow
 * converts the first input column's value and feeds it through a LocalUDAFAggregationEvaluator.
 * The terminate methods convert the resulting Writable back to a plain value inside a one-element
 * list. iterateRow uses localEval, which only createAggregationEvaluator assigns, so an evaluator
 * must be created before the first row. Every evaluator shares the single Aggregator instance.
 */
package com.aliyun.odps.sqltask.localrun.operation.util.aggregate;

import alsario.odps.pot.AggregateProtos;

import com.aliyun.odps.compiler.function.JavaAggregationEvaluator;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalUDAFUtil;
import com.aliyun.odps.udf.Aggregator;

import java.util.ArrayList;
import java.util.List;

public class LocalUDAFWrapper extends AggregationFunctionWrapper<Object, Writable, Writable> {

    private Aggregator instance;
    private String funcName;
    private LocalUDAFAggregationEvaluator localEval;

    /**
     * Finishes the buffer that iterateRow built in this wrapper, using the aggEval and buffer
     * fields from the base class.
     */
    @Override
    protected List<Object> terminateComplete() {
        List<Object> data = new ArrayList<>();
        Writable result = (Writable) aggEval.terminate(buffer);
        data.add(LocalUDAFUtil.writableToValue(result));
        return data;
    }

    /**
     * Here the buffer is instead read from the row's first input column. A null there gives an
     * empty list rather than a list holding null.
     */
    @Override
    protected List<Object> terminate(DataRow inputRow) {
        List<Object> ret = new ArrayList<>();
        String colName = inputCols.get(0).getReference().getName();
        buffer = (Writable) inputRow.getData(colName);
        if(buffer == null) {
            return ret;
        }
        // 再次创建evaluator对象
        aggEval = createAggregationEvaluator();
        Writable result = (Writable) aggEval.terminate(buffer);
        ret.add(LocalUDAFUtil.writableToValue(result));
        return ret;
    }

    /**
     * Finishes a buffer supplied by the caller. aggEval is replaced, and later calls in this
     * wrapper see the new evaluator.
     */
    @Override
    protected List<Object> terminateBuffer(Writable buffer) {
        List<Object> ret = new ArrayList<>();
        // 再次创建evaluator对象
        aggEval = createAggregationEvaluator();
        Writable result = (Writable) aggEval.terminate(buffer);
        ret.add(LocalUDAFUtil.writableToValue(result));
        return ret;
    }


    /**
     * funcName and the Aggregator both come from item.getFunction(); the instance is built once
     * here and reused for every buffer and evaluator.
     */
    public LocalUDAFWrapper(AggregateProtos.AggregationItem item) {
        super(item);
        funcName = item.getFunction().getFunction().getName();
        instance = LocalUDAFUtil.createInstance(item.getFunction());
    }

    @Override
    protected JavaAggregationEvaluator<Object, Writable, Writable> createAggregationEvaluator() {
        localEval = new LocalUDAFAggregationEvaluator(instance, funcName);
        return localEval;
    }

    @Override
    protected Writable createBuffer() {
        return instance.newBuffer();
    }

    @Override
    protected void iterateRow(DataRow row) {
        Object value = getInputValue(inputCols.get(0), row);
        // a NULL is handed on as a null argument, as the aggregator reads it
        Writable writable = value == null ? null : LocalUDAFUtil.valueToWritable(value);
        Writable[] args = {writable};
        localEval.iterate(buffer, args);
    }
}
