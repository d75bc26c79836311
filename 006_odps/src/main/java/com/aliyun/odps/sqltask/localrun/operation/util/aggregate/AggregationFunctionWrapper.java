/*
 * Runs SQL aggregate functions locally over groups of DataRow objects by adapting built-in
 * aggregation evaluators to the stages of a planned aggregation item. process picks a path from
 * the item's stage. Partial and complete stages build a fresh evaluator and buffer, feed every row
 * through iterateRow, then emit either the partial buffer or the final result. The final stage
 * reads buffers back out of the rows, merges them into the first non-null one and terminates it.
 * Nested subclasses supply only the evaluator, an initial buffer and per-row feeding; the current
 * evaluator and buffer live in shared fields that iterateRow reads.
 */
package com.aliyun.odps.sqltask.localrun.operation.util.aggregate;

import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.SchemaProtos;

import com.aliyun.odps.compiler.function.IsComparable;
import com.aliyun.odps.compiler.function.JavaAggregationEvaluator;
import com.aliyun.odps.compiler.function.builtin.odps.BuiltInAggregationFunctions;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Base adapter parameterised by result type R, running buffer type B and partial-result type P.
 * Subclasses must implement createAggregationEvaluator so that it also sets their own typed
 * evaluator field, because iterateRow calls that field rather than aggEval.
 */
public abstract class AggregationFunctionWrapper<R, B, P> {
    /**
     * Shared by every wrapper instance; problems found in the constructor and in process are
     * logged here instead of thrown.
     */
    public static Logger logger = ConsoleLogger.createLogger();
    /**
     * The function's parameters in call order; each one is a column reference, a constant or a
     * null literal, and getInputValue resolves them against a row.
     */
    protected List<Expression.Parameter> inputCols;
    protected String outputColName;
    /**
     * Stays null when the function carries no result type info.
     */
    protected TypeInfo outputType;
    /**
     * Stays null when the function has no partial results; terminatePartial adds one entry per
     * element of this list.
     */
    protected List<SchemaProtos.Schema.Columns> partialResultsCols;

    /**
     * Parsed TypeInfo for each parameter, in the same order as inputCols.
     */
    protected List<TypeInfo> inputTypes;

    protected AggregateProtos.AggregationItem aggItem;

    /**
     * Replaced with a new evaluator by processComplete, producePartialResult, merge and a non-null
     * terminateBuffer, so no evaluator state carries over between those calls.
     */
    protected JavaAggregationEvaluator<R,B,P> aggEval;

    /**
     * Per-call running state that iterateRow updates and the terminate and merge paths read; two
     * process calls running at once on one instance would overwrite each other's buffer.
     */
    protected B buffer;

    /**
     * Derives input types, input columns, output alias, output type and partial-result columns
     * from the planned item; only an all-null parameter list stops construction.
     */
    public AggregationFunctionWrapper(AggregateProtos.AggregationItem item) {
        aggItem = item;

        // 输入的类型
        inputTypes = item.getFunction().getParametersList().stream()
                .map(param -> TypeInfoParser.getTypeInfoFromTypeString(LocalRunUtils.generateColumnTypeInfo(param.getTypeInfo())))
                .collect(Collectors.toList());

        // 输入的字段
        inputCols = item.getFunction().getParametersList();
        // For example COUNT(NULL), whose single parameter is a null literal, is rejected here,
        // while a call with zero parameters passes because the list is empty.
        if (!inputCols.isEmpty() && inputCols.stream().allMatch(col -> col.hasNull())) {
            throw new IllegalArgumentException(
                    "All columns are null for aggregation: " + aggItem);
        }

        // 输出字段
        outputColName = item.getAlias();

        // 输出的类型 (a partial stage carries none: its output is the partial results)
        if (item.getFunction().hasResultTypeInfo()) {
            // The protocol type info is first rendered to a type string by LocalRunUtils and then
            // parsed back into a TypeInfo.
            outputType = TypeInfoParser.getTypeInfoFromTypeString(LocalRunUtils.generateColumnTypeInfo(item.getFunction().getResultTypeInfo()));
        }
        if (item.getFunction().hasPartialResults()) {
            partialResultsCols = item.getFunction().getPartialResults().getColumnsList();
        }

        // A missing alias is only logged; the wrapper is still built and usable.
        if (outputColName == null || outputColName.isEmpty()) {
            logger.logError("No output column found for aggregate item: " + item);
        }
    }

    /**
     * Resolves one parameter for one row: a reference is looked up in the row by source and column
     * name, a constant is converted to a Java object, and a null literal yields null.
     */
    protected Object getInputValue(Expression.Parameter inputCol, DataRow row) {
        if (inputCol.hasReference()) {
            return row.getData(inputCol.getReference().getFrom(), inputCol.getReference().getName());
        } else if (inputCol.hasConstant()) {
            return LocalRunUtils.getConstantObject(inputCol.getConstant());
        } else if (inputCol.hasNull()) {
            return null;
        }
        // A parameter that is none of reference, constant or null literal cannot be evaluated, so
        // it fails here instead of yielding null.
        throw new IllegalArgumentException(
            "Failed to get value for input col: " + inputCol);
    }

    /**
     * Resolves every parameter for a row, keeping call order and keeping null entries so callers
     * can test for them.
     */
    protected List<Object> getInputValues(DataRow row) {
        return inputCols.stream().map(col -> getInputValue(col, row)).collect(Collectors.toList());
    }

    /**
     * 针对不同的阶段，调用不同的处理方式
     */
    public List<Object> process(List<DataRow> inputRows) {
        // Stays null if the stage matches none of the branches below, and that null is returned to
        // the caller.
        List<Object> ret = null;
        // Both partial stages take the same path: aggregate the raw rows and emit the intermediate
        // buffer instead of a final value.
        if (aggItem.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1 || aggItem.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2) {
            ret = producePartialResult(inputRows);
        } else if (aggItem.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Final) {
            // Several rows in a final stage each carry a partial buffer, so they are merged into
            // one before terminating.
            if (inputRows.size() > 1) {
                ret = merge(inputRows);
                // merge returns a one-element list holding either the merged buffer or null when
                // every row's buffer was null; terminateBuffer turns that null into 0 for COUNT
                // and null otherwise.
                ret = terminateBuffer((B) ret.get(0));
            } else {
                // A single row needs no merge; the list must hold at least one row, since get(0)
                // on an empty list throws IndexOutOfBoundsException.
                ret = terminate(inputRows.get(0));
            }
        } else if (aggItem.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Complete) {
            ret = processComplete(inputRows);
        } else {
            // An unrecognised stage is only logged, so process returns null rather than a list.
            logger.logError("Unknown stage for aggregation item stage: " + aggItem.getFunction().getStage());
        }

        return ret;
    }

    /**
     * Aggregates raw rows straight to the final value in one pass, for stages that have no
     * separate partial step.
     */
    public List<Object> processComplete(List<DataRow> inputRows) {
        // The evaluator must exist before iterateRow runs, because each subclass's iterateRow
        // calls the typed evaluator field set here.
        aggEval = createAggregationEvaluator();
        buffer = createBuffer();
        // With no rows the buffer keeps its initial state from createBuffer, so the result is
        // whatever the evaluator returns for an untouched buffer.
        inputRows.forEach(row -> iterateRow(row));

        // The returned list has exactly one element, the terminated result.
        return terminateComplete();
    }

    /**
     * Same pass as processComplete, but the buffer is handed on as an intermediate value for a
     * later final stage.
     */
    public List<Object> producePartialResult(List<DataRow> inputRows) {
        aggEval = createAggregationEvaluator();
        buffer = createBuffer();
        inputRows.forEach(row -> iterateRow(row));

        return terminatePartial();
    }

    /**
     * Converts the running buffer with the evaluator's terminatePartial and places the same object
     * once for each partial-result column; with two such columns the list holds two references to
     * one buffer.
     */
    protected List<Object> terminatePartial() {
        List<Object> data = new ArrayList<>();
        P newBuffer = aggEval.terminatePartial(buffer);
        // Relies on partialResultsCols having been set, which the constructor does only when the
        // function has partial results.
        partialResultsCols.forEach(partCol -> data.add(newBuffer));

        return data;
    }

    /**
     * Wraps the evaluator's final value for the buffer in a one-element list.
     */
    protected List<Object> terminateComplete() {
        List<Object> data = new ArrayList<>();
        R result = aggEval.terminate(buffer);
        data.add(result);

        return data;
    }

    /**
     * 输入的是一个buffer
     */
    protected List<Object> terminate(DataRow inputRow) {
        String fromTable = inputCols.get(0).getReference().getFrom();
        String colName = inputCols.get(0).getReference().getName();
        // The buffer is read by column name alone through the single-argument getData, using the
        // first parameter's reference name, and is stored in the shared buffer field.
        buffer = (B)inputRow.getData(colName);
        return terminateBuffer(buffer);
    }

    /**
     * 输入Buffer，输出结果
     */
    protected List<Object> terminateBuffer(B buffer) {
        List<Object> ret = new ArrayList<>();

        // A null buffer means no partial results reached this stage; COUNT must still report 0
        // while every other function reports NULL.
        if (buffer == null) {
            // The match is exact and case-sensitive on the function name; any other spelling falls
            // through to the null result.
            if(aggItem.getFunction().getFunction().getName().equals("COUNT")) {
                ret.add(0L);
            } else {
                ret.add(null);
            }
            return ret;
        }

        // A new evaluator is built here because this path can run without processComplete or
        // producePartialResult having created one.
        aggEval = createAggregationEvaluator();
        R result = aggEval.terminate(buffer);
        ret.add(result);

        return ret;
    }

    /**
     * 输入的是一些buffer，输出是一个Buffer
     */
    protected List<Object> merge(List<DataRow> inputRows) {
        List<Object> ret = new ArrayList<>();
        // Buffers are looked up by the first parameter's reference column name only, through the
        // single-argument getData.
        String fromTable = inputCols.get(0).getReference().getFrom();
        String colName = inputCols.get(0).getReference().getName();


        int idx = 0;
        // The scan leaves idx on the first non-null buffer, or at the list size if there is none.
        for(;idx < inputRows.size(); idx++) {
            buffer = (B)inputRows.get(idx).getData(colName);
            if (buffer != null) {
                break;
            }
        }

        // 全是空的，直接返回
        if (buffer == null) {
            // The caller hands this null to terminateBuffer, which gives 0 for COUNT and null
            // otherwise.
            ret.add(null);
            return ret;
        }

        // Created only after a non-null buffer was found, since the all-null case returns before
        // any merge.
        aggEval = createAggregationEvaluator();

        // Pre-incrementing idx starts the merge after the buffer already chosen as the target, so
        // it is not merged into itself.
        for(idx++; idx < inputRows.size(); idx++) {
            Object partBuf = inputRows.get(idx).getData(colName);
            // Null buffers are skipped, and so is any row holding the very same buffer instance as
            // the target, compared by reference.
            if (partBuf != null && partBuf != buffer) {
                ((JavaAggregationEvaluator) aggEval).merge(buffer, partBuf);
            }
        }

        // The evaluator's merge is called for its effect on buffer and its return value is
        // discarded, so the list holds the object taken from the first non-null row.
        ret.add(buffer);

        return ret;
    }


    /**
     * Must build a new evaluator and also assign it to the subclass's typed field that iterateRow
     * uses.
     */
    abstract protected JavaAggregationEvaluator<R,B,P> createAggregationEvaluator();

    /**
     * Returns the starting buffer for a pass over raw rows; the initial field values decide what
     * an empty group yields.
     */
    abstract protected B createBuffer();

    /**
     * Adds one row to the shared buffer, usually after resolving and null-checking the row's input
     * values.
     */
    abstract protected void iterateRow(DataRow row);


    /**
     * COUNT(*) adapter: every row counts, whatever its values.
     */
    static public class CountStarWrapper extends
        AggregationFunctionWrapper<Long, BuiltInAggregationFunctions.CountBuffer,BuiltInAggregationFunctions.CountBuffer> {
        /**
         * Typed view of the evaluator that aggEval also holds; it is set only by
         * createAggregationEvaluator.
         */
        private BuiltInAggregationFunctions.COUNT.CountStar concreteAggEval;

        public CountStarWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Long,BuiltInAggregationFunctions.CountBuffer,BuiltInAggregationFunctions.CountBuffer> createAggregationEvaluator() {
            concreteAggEval = new BuiltInAggregationFunctions.COUNT.CountStar();
            return (JavaAggregationEvaluator) concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.CountBuffer createBuffer() {
            BuiltInAggregationFunctions.CountBuffer ret = new BuiltInAggregationFunctions.CountBuffer();
            // Starting at 0 makes a group with no rows count to 0 rather than null.
            ret.count = 0L;
            return ret;
        }

        @Override
        protected void iterateRow(DataRow row) {
            // The row is not read at all; each call adds one row to the count.
            concreteAggEval.iterate(buffer);
        }
    }

    /**
     * COUNT(col) adapter over the first parameter.
     */
    static public class CountColWrapper extends
        AggregationFunctionWrapper<Long, BuiltInAggregationFunctions.CountBuffer,BuiltInAggregationFunctions.CountBuffer> {
        private BuiltInAggregationFunctions.COUNT.CountCol concreteAggEval;

        public CountColWrapper(AggregateProtos.AggregationItem item) {

            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Long,BuiltInAggregationFunctions.CountBuffer,BuiltInAggregationFunctions.CountBuffer> createAggregationEvaluator() {
            concreteAggEval = new BuiltInAggregationFunctions.COUNT.CountCol();
            return (JavaAggregationEvaluator) concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.CountBuffer createBuffer() {
            BuiltInAggregationFunctions.CountBuffer ret = new BuiltInAggregationFunctions.CountBuffer();
            ret.count = 0L;
            return ret;
        }

        @Override
        protected void iterateRow(DataRow row) {
            // Unlike the sum and average wrappers, a null value is passed on, so the evaluator
            // itself decides whether nulls are counted.
            Object value = getInputValue(inputCols.get(0), row);
            concreteAggEval.iterate(buffer, value);
        }
    }

    /**
     * COUNT over several columns, where a row counts only when every parameter is non-null.
     */
    static public class CountColsWrapper extends
        AggregationFunctionWrapper<Long, BuiltInAggregationFunctions.CountBuffer, BuiltInAggregationFunctions.CountBuffer> {
        private BuiltInAggregationFunctions.COUNT.CountCols concreteAggEval;

        public CountColsWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Long, BuiltInAggregationFunctions.CountBuffer, BuiltInAggregationFunctions.CountBuffer> createAggregationEvaluator() {
            concreteAggEval = new BuiltInAggregationFunctions.COUNT.CountCols();
            return (JavaAggregationEvaluator) concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.CountBuffer createBuffer() {
            BuiltInAggregationFunctions.CountBuffer ret = new BuiltInAggregationFunctions.CountBuffer();
            ret.count = 0L;
            return ret;
        }

        @Override
        protected void iterateRow(DataRow row) {
            List<Object> argList = getInputValues(row);
            // For example, with parameters (a, b) and a row where b is NULL, the row is skipped
            // and the count does not change.
            boolean anyNull = argList.stream().anyMatch(obj -> obj == null);
            if (anyNull) {
                return;
            }
            // The array is sized from inputCols, which matches argList since getInputValues maps
            // every parameter.
            Object[] args = new Object[inputCols.size()];
            argList.toArray(args);
            // The second argument is an empty array; every value goes in the first.
            concreteAggEval.iterate(buffer, args, new Object[0]);
        }
    }

    /**
     * SUM over BIGINT values; the first parameter's value is cast to Long, so a value of another
     * type fails with ClassCastException.
     */
    static public class SumBigintWrapper extends
            AggregationFunctionWrapper<Long, BuiltInAggregationFunctions.SumBuffer<Long>, BuiltInAggregationFunctions.SumBuffer<Long>> {
        private BuiltInAggregationFunctions.SUM.SumBigint concreteAggEval;

        public SumBigintWrapper(AggregateProtos.AggregationItem item) {

            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Long, BuiltInAggregationFunctions.SumBuffer<Long>, BuiltInAggregationFunctions.SumBuffer<Long>> createAggregationEvaluator() {
            BuiltInAggregationFunctions builtInFuncs = new BuiltInAggregationFunctions();
            BuiltInAggregationFunctions.SUM sum = builtInFuncs.new SUM();
            concreteAggEval = sum.new SumBigint();

            return (JavaAggregationEvaluator) concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.SumBuffer<Long> createBuffer() {
            BuiltInAggregationFunctions.SumBuffer<Long> ret = new BuiltInAggregationFunctions.SumBuffer<Long>();
            // The sum stays null until the first non-null value starts it at 0, so a group of only
            // NULLs (or of no rows) sums to NULL.
            return ret;
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = getInputValue(inputCols.get(0), row);
            // Null inputs are skipped, so only non-null values start or change the sum.
            if (value != null) {
                if (buffer.sum == null) {
                    // Starting the sum here, on the first non-null value, keeps an all-NULL group
                    // at a null sum while other groups begin adding from 0.
                    buffer.sum = 0L;
                }
                concreteAggEval.iterate(buffer, (Long) value);
            }
        }
    }

    /**
     * SUM over DOUBLE values, with the same null handling as the BIGINT sum.
     */
    static public class SumDoubleWrapper extends
            AggregationFunctionWrapper<Double, BuiltInAggregationFunctions.SumBuffer<Double>, BuiltInAggregationFunctions.SumBuffer<Double>> {
        private BuiltInAggregationFunctions.SUM.SumDouble concreteAggEval;

        public SumDoubleWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInAggregationFunctions.SumBuffer<Double>, BuiltInAggregationFunctions.SumBuffer<Double>> createAggregationEvaluator() {
            BuiltInAggregationFunctions builtInFuncs = new BuiltInAggregationFunctions();
            BuiltInAggregationFunctions.SUM sum = builtInFuncs.new SUM();
            concreteAggEval = sum.new SumDouble();

            return (JavaAggregationEvaluator) concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.SumBuffer<Double> createBuffer() {
            // The sum field is left unset so that a group with no non-null values ends with a null
            // sum.
            return new BuiltInAggregationFunctions.SumBuffer<Double>();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = getInputValue(inputCols.get(0), row);
            if (value != null) {
                if (buffer.sum == null) {
                    // The sum starts at 0.0 only once a non-null value arrives; the value must
                    // already be a Double for the cast below.
                    buffer.sum = new Double(0.0);
                }
                concreteAggEval.iterate(buffer, (Double) value);
            }
        }
    }

    /**
     * SUM over DECIMAL values, with the same null handling as the other sum wrappers.
     */
    static public class SumDecimalWrapper extends
            AggregationFunctionWrapper<BigDecimal, BuiltInAggregationFunctions.SumBuffer<BigDecimal>, BuiltInAggregationFunctions.SumBuffer<BigDecimal>> {
        private BuiltInAggregationFunctions.SUM.SumDecimal concreteAggEval;

        public SumDecimalWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<BigDecimal, BuiltInAggregationFunctions.SumBuffer<BigDecimal>, BuiltInAggregationFunctions.SumBuffer<BigDecimal>> createAggregationEvaluator() {
            BuiltInAggregationFunctions builtInFuncs = new BuiltInAggregationFunctions();
            BuiltInAggregationFunctions.SUM sum = builtInFuncs.new SUM();
            this.concreteAggEval = sum.new SumDecimal();

            return (JavaAggregationEvaluator) concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.SumBuffer<BigDecimal> createBuffer() {
            return new BuiltInAggregationFunctions.SumBuffer<BigDecimal>();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = getInputValue(inputCols.get(0), row);
            if (value != null) {
                if (buffer.sum == null) {
                    // The sum starts at BigDecimal zero only on the first non-null value, keeping
                    // all-NULL groups at a null sum.
                    buffer.sum = new BigDecimal(0);
                }
                concreteAggEval.iterate(buffer, (BigDecimal) value);
            }
        }
    }

    /**
     * AVG returning DOUBLE; both Long and Double inputs are accepted.
     */
    static public class AvgDoubleWrapper extends
            AggregationFunctionWrapper<Double, BuiltInAggregationFunctions.AvgBuffer<Double>, BuiltInAggregationFunctions.AvgBuffer<Double>> {
        private BuiltInAggregationFunctions.AVG.AvgDouble concreteAggEval;

        public AvgDoubleWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInAggregationFunctions.AvgBuffer<Double>, BuiltInAggregationFunctions.AvgBuffer<Double>> createAggregationEvaluator() {
            BuiltInAggregationFunctions builtInFuncs = new BuiltInAggregationFunctions();
            BuiltInAggregationFunctions.AVG avg = builtInFuncs.new AVG();
            concreteAggEval = avg.new AvgDouble();

            return (JavaAggregationEvaluator) concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.AvgBuffer<Double> createBuffer() {
            BuiltInAggregationFunctions.AvgBuffer<Double> ret = new BuiltInAggregationFunctions.AvgBuffer<Double>();
            // Unlike the sum wrappers, sum and count both start at zero here, so the evaluator is
            // left to handle a group with no values.
            ret.sum = new Double(0.0);
            ret.count = 0L;
            return ret;
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = getInputValue(inputCols.get(0), row);
            if (value != null) {
                // Long inputs are widened first: a BIGINT value of 3 becomes 3.0 before iterating;
                // any other non-Long value is cast to Double.
                Double dValue = (value instanceof Long) ? new Double(((Long)value).doubleValue()) : (Double)value;
                concreteAggEval.iterate(buffer, dValue);
            }
        }
    }

    /**
     * AVG over DECIMAL values.
     */
    static public class AvgDecimalWrapper extends
            AggregationFunctionWrapper<BigDecimal, BuiltInAggregationFunctions.AvgBuffer<BigDecimal>, BuiltInAggregationFunctions.AvgBuffer<BigDecimal>> {
        private BuiltInAggregationFunctions.AVG.AvgDecimal concreteAggEval;

        public AvgDecimalWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<BigDecimal, BuiltInAggregationFunctions.AvgBuffer<BigDecimal>, BuiltInAggregationFunctions.AvgBuffer<BigDecimal>> createAggregationEvaluator() {
            BuiltInAggregationFunctions builtInFuncs = new BuiltInAggregationFunctions();
            BuiltInAggregationFunctions.AVG avg = builtInFuncs.new AVG();
            concreteAggEval = avg.new AvgDecimal();
            return (JavaAggregationEvaluator) concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.AvgBuffer<BigDecimal> createBuffer() {
            BuiltInAggregationFunctions.AvgBuffer<BigDecimal> ret = new BuiltInAggregationFunctions.AvgBuffer<BigDecimal>();
            ret.count = 0L;
            // Sum and count both start at zero before any row is read.
            ret.sum = new BigDecimal(0);
            return ret;
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = getInputValue(inputCols.get(0), row);
            if (value != null) {
                // Nulls are skipped; non-null values must already be BigDecimal.
                concreteAggEval.iterate(buffer, (BigDecimal) value);
            }
        }
    }

    /**
     * MIN for any Comparable type; nulls are skipped and the buffer holds the single current
     * value.
     */
    static public class Min<@IsComparable R extends java.lang.Comparable<R>> extends
            AggregationFunctionWrapper<R, BuiltInAggregationFunctions.SingleValueBuffer<R>, BuiltInAggregationFunctions.SingleValueBuffer<R>> {
        private BuiltInAggregationFunctions.MIN.Min<R> concreteAggEval;

        public Min(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<R, BuiltInAggregationFunctions.SingleValueBuffer<R>, BuiltInAggregationFunctions.SingleValueBuffer<R>> createAggregationEvaluator() {
            BuiltInAggregationFunctions builtInFuncs = new BuiltInAggregationFunctions();
            BuiltInAggregationFunctions.MIN outMin = builtInFuncs.new MIN();
            concreteAggEval = outMin.new Min<R>();
            // The evaluator's type parameters match exactly, so it is returned without the raw
            // cast the other wrappers use.
            return concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.SingleValueBuffer<R> createBuffer() {
            return new BuiltInAggregationFunctions.SingleValueBuffer<R>();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = getInputValue(inputCols.get(0), row);
            if (value != null) {
                // The cast to R is unchecked, so a value of the wrong type is not caught at this
                // point.
                concreteAggEval.iterate(buffer, (R) value);
            }
        }
    }

    /**
     * MAX for any Comparable type, built the same way as Min with the MAX evaluator.
     */
    static public class Max<@IsComparable R extends java.lang.Comparable<R>> extends
            AggregationFunctionWrapper<R, BuiltInAggregationFunctions.SingleValueBuffer<R>, BuiltInAggregationFunctions.SingleValueBuffer<R>> {
        private BuiltInAggregationFunctions.MAX.Max<R> concreteAggEval;

        public Max(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<R, BuiltInAggregationFunctions.SingleValueBuffer<R>, BuiltInAggregationFunctions.SingleValueBuffer<R>> createAggregationEvaluator() {
            BuiltInAggregationFunctions builtInFuncs = new BuiltInAggregationFunctions();
            BuiltInAggregationFunctions.MAX outMax = builtInFuncs.new MAX();
            concreteAggEval = outMax.new Max<R>();
            return concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.SingleValueBuffer<R> createBuffer() {
            return new BuiltInAggregationFunctions.SingleValueBuffer<R>();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = getInputValue(inputCols.get(0), row);
            if (value != null) {
                // Null values are skipped so they never reach the comparison.
                concreteAggEval.iterate(buffer, (R) value);
            }
        }
    }

    /**
     * CORR over two parameters of types M and N, read as a pair from each row.
     */
    static public class Corr<M, N> extends
            AggregationFunctionWrapper<Double, BuiltInLocalRunAggregationFunctions.CorrBuffer, BuiltInLocalRunAggregationFunctions.CorrBuffer> {
        private BuiltInLocalRunAggregationFunctions.CORR.Evaluator<M, N> concreteAggEval;

        public Corr(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInLocalRunAggregationFunctions.CorrBuffer, BuiltInLocalRunAggregationFunctions.CorrBuffer> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.CORR.Evaluator<M, N>();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.CorrBuffer createBuffer() {
            return new BuiltInLocalRunAggregationFunctions.CorrBuffer();
        }

        @Override
        protected void iterateRow(DataRow row) {

            // Both values are read through the parameters' reference fields directly rather than
            // through getInputValue.
            Object value0 = row.getData(inputCols.get(0).getReference().getFrom(), inputCols.get(0).getReference().getName());
            Object value1 = row.getData(inputCols.get(1).getReference().getFrom(), inputCols.get(1).getReference().getName());
            // A row adds to the correlation only when both values are non-null.
            if (value0 != null && value1 != null) {
                concreteAggEval.iterate(buffer, (M) value0, (N)value1);
            }
        }
    }

    /**
     * Population standard deviation over the first parameter's column.
     */
    static public class StdDev<T> extends
            AggregationFunctionWrapper<Double, BuiltInLocalRunAggregationFunctions.StdDevBuffer, BuiltInLocalRunAggregationFunctions.StdDevBuffer> {
        private BuiltInLocalRunAggregationFunctions.StdDev.Evaluator<T> concreteAggEval;

        public StdDev(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInLocalRunAggregationFunctions.StdDevBuffer, BuiltInLocalRunAggregationFunctions.StdDevBuffer> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.StdDev.Evaluator<T>();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.StdDevBuffer createBuffer() {
            return new BuiltInLocalRunAggregationFunctions.StdDevBuffer();
        }

        @Override
        protected void iterateRow(DataRow row) {
            // Read through the reference fields directly rather than getInputValue; null values
            // are skipped.
            Object value = row.getData(inputCols.get(0).getReference().getFrom(), inputCols.get(0).getReference().getName());
            if (value != null) {
                concreteAggEval.iterate(buffer, (T) value);
            }
        }
    }

    /**
     * Sample standard deviation, fed the same way as StdDev.
     */
    static public class StdDevSamp<T> extends
            AggregationFunctionWrapper<Double, BuiltInLocalRunAggregationFunctions.StdDevSampBuffer, BuiltInLocalRunAggregationFunctions.StdDevSampBuffer> {
        private BuiltInLocalRunAggregationFunctions.StdDevSamp.Evaluator<T> concreteAggEval;

        public StdDevSamp(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInLocalRunAggregationFunctions.StdDevSampBuffer, BuiltInLocalRunAggregationFunctions.StdDevSampBuffer> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.StdDevSamp.Evaluator<T>();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.StdDevSampBuffer createBuffer() {
            return new BuiltInLocalRunAggregationFunctions.StdDevSampBuffer();
        }

        @Override
        protected void iterateRow(DataRow row) {
            // Null values are skipped before the evaluator sees them.
            Object value = row.getData(inputCols.get(0).getReference().getFrom(), inputCols.get(0).getReference().getName());
            if (value != null) {
                concreteAggEval.iterate(buffer, (T) value);
            }
        }
    }

    /**
     * MEDIAN over DOUBLE values; the buffer keeps the non-null values passed to it.
     */
    static public class MedianDoubleWrapper extends
            AggregationFunctionWrapper<Double, BuiltInLocalRunAggregationFunctions.AllDataBuffer<Double>, BuiltInLocalRunAggregationFunctions.AllDataBuffer<Double>> {
        private BuiltInLocalRunAggregationFunctions.Median.DoubleEvaluator concreteAggEval;

        public MedianDoubleWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInLocalRunAggregationFunctions.AllDataBuffer<Double>, BuiltInLocalRunAggregationFunctions.AllDataBuffer<Double>> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.Median.DoubleEvaluator();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.AllDataBuffer<Double> createBuffer() {
            return new BuiltInLocalRunAggregationFunctions.AllDataBuffer<Double>();
        }

        @Override
        protected void iterateRow(DataRow row) {
            // Read through the reference fields directly; non-null values must already be Double.
            Object value = row.getData(inputCols.get(0).getReference().getFrom(), inputCols.get(0).getReference().getName());
            if (value != null) {
                concreteAggEval.iterate(buffer, (Double) value);
            }
        }
    }

    /**
     * MEDIAN over DECIMAL values, fed the same way as the DOUBLE version.
     */
    static public class MedianDecimalWrapper extends
            AggregationFunctionWrapper<BigDecimal, BuiltInLocalRunAggregationFunctions.AllDataBuffer<BigDecimal>, BuiltInLocalRunAggregationFunctions.AllDataBuffer<BigDecimal>> {
        private BuiltInLocalRunAggregationFunctions.Median.DecimalEvaluator concreteAggEval;

        public MedianDecimalWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<BigDecimal, BuiltInLocalRunAggregationFunctions.AllDataBuffer<BigDecimal>, BuiltInLocalRunAggregationFunctions.AllDataBuffer<BigDecimal>> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.Median.DecimalEvaluator();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.AllDataBuffer<BigDecimal> createBuffer() {
            return new BuiltInLocalRunAggregationFunctions.AllDataBuffer<BigDecimal>();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = row.getData(inputCols.get(0).getReference().getFrom(), inputCols.get(0).getReference().getName());
            if (value != null) {
                // Non-null values must already be BigDecimal for this cast.
                concreteAggEval.iterate(buffer, (BigDecimal) value);
            }
        }
    }

    /**
     * WM_CONCAT adapter taking a separator and a string per row.
     */
    static public class WmConcatWrapper extends
            AggregationFunctionWrapper<String, BuiltInLocalRunAggregationFunctions.WmConcatBuffer, BuiltInLocalRunAggregationFunctions.WmConcatBuffer> {
        private BuiltInLocalRunAggregationFunctions.WM_CONCAT.WmConcat concreteAggEval;

        public WmConcatWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<String, BuiltInLocalRunAggregationFunctions.WmConcatBuffer, BuiltInLocalRunAggregationFunctions.WmConcatBuffer> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.WM_CONCAT.WmConcat();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.WmConcatBuffer createBuffer() {
            BuiltInLocalRunAggregationFunctions.WmConcatBuffer buffer =  new BuiltInLocalRunAggregationFunctions.WmConcatBuffer();
            // The HA_INTERNAL1 field starts as an empty string instead of null before any row is
            // added.
            buffer.HA_INTERNAL1 = "";
            return buffer;
        }

        @Override
        protected void iterateRow(DataRow row) {
            // The first parameter is the separator and the second the string; both may be
            // constants or references since they go through getInputValue.
            Object seperator = getInputValue(inputCols.get(0), row);
            Object str = getInputValue(inputCols.get(1), row);
            // A row is added only when both separator and string are non-null.
            if (seperator != null && str != null) {
                concreteAggEval.iterate(buffer, (String) seperator, (String) str);
            }
        }
    }

    /**
     * One wrapper for both COLLECT_LIST and COLLECT_SET; the function name chooses the evaluator.
     */
    static public class CollectList<T> extends
            AggregationFunctionWrapper<List<T>, BuiltInLocalRunAggregationFunctions.CollectListBuffer<T>, BuiltInLocalRunAggregationFunctions.CollectListBuffer<T>> {
        private BuiltInLocalRunAggregationFunctions.AbstractCollectListEvaluator<T> concreteAggEval;
        private String funcName;

        public CollectList(AggregateProtos.AggregationItem item) {
            super(item);
            // The name is read after super(item) because aggItem is set in the base constructor.
            funcName = aggItem.getFunction().getFunction().getName();
        }

        @Override
        protected JavaAggregationEvaluator<List<T>, BuiltInLocalRunAggregationFunctions.CollectListBuffer<T>, BuiltInLocalRunAggregationFunctions.CollectListBuffer<T>> createAggregationEvaluator() {
            // Only the exact name COLLECT_LIST selects the list evaluator; any other name gets the
            // set evaluator.
            if ("COLLECT_LIST".equals(funcName)) {
                concreteAggEval = new BuiltInLocalRunAggregationFunctions.COLLECT_LIST.Evaluator<T>();
            } else {
                concreteAggEval = new BuiltInLocalRunAggregationFunctions.COLLECT_SET.Evaluator<T>();
            }
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.CollectListBuffer createBuffer() {
            BuiltInLocalRunAggregationFunctions.CollectListBuffer buffer =  new BuiltInLocalRunAggregationFunctions.CollectListBuffer();
            // The values list starts empty, so the buffer holds an empty list rather than null
            // when no row is added.
            buffer.values = new ArrayList<>();
            return buffer;
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = getInputValue(inputCols.get(0), row);
            if (value != null) {
                // Null values are skipped and are never collected.
                concreteAggEval.iterate(buffer, (T) value);
            }
        }
    }

    /**
     * VAR_POP adapter; unlike most wrappers here, its partial type is the type parameter T rather
     * than the buffer type.
     */
    static public class VarPop<T> extends
            AggregationFunctionWrapper<Double, BuiltInLocalRunAggregationFunctions.VarianceBuffer, T> {
        private BuiltInLocalRunAggregationFunctions.VarPop.VarEval concreteAggEval;

        public VarPop(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInLocalRunAggregationFunctions.VarianceBuffer, T> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.VarPop.VarEval<>();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.VarianceBuffer createBuffer() {
            return new BuiltInLocalRunAggregationFunctions.VarianceBuffer();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = row.getData(inputCols.get(0).getReference().getFrom(), inputCols.get(0).getReference().getName());
            if (value != null) {
                // The raw Object is passed on without a cast, and nulls are skipped.
                concreteAggEval.iterate(buffer, value);
            }
        }
    }

    /**
     * VAR_SAMP adapter, fed the same way as VarPop.
     */
    static public class VarSamp<T> extends
            AggregationFunctionWrapper<Double, BuiltInLocalRunAggregationFunctions.VarianceBuffer, T> {
        private BuiltInLocalRunAggregationFunctions.VarSamp.Eval concreteAggEval;

        public VarSamp(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInLocalRunAggregationFunctions.VarianceBuffer, T> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.VarSamp.Eval<>();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.VarianceBuffer createBuffer() {
            return new BuiltInLocalRunAggregationFunctions.VarianceBuffer();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = row.getData(inputCols.get(0).getReference().getFrom(), inputCols.get(0).getReference().getName());
            if (value != null) {
                // Non-null values go to the evaluator uncast.
                concreteAggEval.iterate(buffer, value);
            }
        }
    }

    /**
     * COVAR_POP over two reference parameters, both passed uncast.
     */
    static public class CovarPop<P1,P2> extends
            AggregationFunctionWrapper<Double, BuiltInLocalRunAggregationFunctions.CovarianceBuffer, BuiltInLocalRunAggregationFunctions.CovarianceBuffer> {
        private BuiltInLocalRunAggregationFunctions.CovarPop.Evaluator concreteAggEval;

        public CovarPop(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInLocalRunAggregationFunctions.CovarianceBuffer, BuiltInLocalRunAggregationFunctions.CovarianceBuffer> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.CovarPop.Evaluator<>();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.CovarianceBuffer createBuffer() {
            return new BuiltInLocalRunAggregationFunctions.CovarianceBuffer();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object v1 = row.getData(inputCols.get(0).getReference().getFrom(), inputCols.get(0).getReference().getName());
            Object v2 = row.getData(inputCols.get(1).getReference().getFrom(), inputCols.get(1).getReference().getName());
            // A row counts only when both values are non-null.
            if (v1 != null && v2 != null) {
                concreteAggEval.iterate(buffer, v1, v2);
            }
        }
    }

    /**
     * COVAR_SAMP adapter, fed the same way as CovarPop.
     */
    static public class CovarSamp<P1,P2> extends
            AggregationFunctionWrapper<Double, BuiltInLocalRunAggregationFunctions.CovarianceBuffer, BuiltInLocalRunAggregationFunctions.CovarianceBuffer> {
        private BuiltInLocalRunAggregationFunctions.CovarSamp.Evaluator concreteAggEval;

        public CovarSamp(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<Double, BuiltInLocalRunAggregationFunctions.CovarianceBuffer, BuiltInLocalRunAggregationFunctions.CovarianceBuffer> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.CovarSamp.Evaluator<>();
            return concreteAggEval;
        }

        @Override
        protected BuiltInLocalRunAggregationFunctions.CovarianceBuffer createBuffer() {
            return new BuiltInLocalRunAggregationFunctions.CovarianceBuffer();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object v1 = row.getData(inputCols.get(0).getReference().getFrom(), inputCols.get(0).getReference().getName());
            Object v2 = row.getData(inputCols.get(1).getReference().getFrom(), inputCols.get(1).getReference().getName());
            // Rows where either value is null are skipped.
            if (v1 != null && v2 != null) {
                concreteAggEval.iterate(buffer, v1, v2);
            }
        }
    }

    /**
     * Adapter for the at-most-one-row aggregate.
     */
    static public class AtMostOneRowWrapper<T> extends
            AggregationFunctionWrapper<T, BuiltInAggregationFunctions.AtMostOneRowBuffer<T>, BuiltInAggregationFunctions.AtMostOneRowBuffer<T>> {
        private BuiltInLocalRunAggregationFunctions.AtMostOneRow.Evaluator<T> concreteAggEval;

        public AtMostOneRowWrapper(AggregateProtos.AggregationItem item) {
            super(item);
        }

        @Override
        protected JavaAggregationEvaluator<T,BuiltInAggregationFunctions.AtMostOneRowBuffer<T>,BuiltInAggregationFunctions.AtMostOneRowBuffer<T>> createAggregationEvaluator() {
            concreteAggEval = new BuiltInLocalRunAggregationFunctions.AtMostOneRow.Evaluator<T>();
            return concreteAggEval;
        }

        @Override
        protected BuiltInAggregationFunctions.AtMostOneRowBuffer<T> createBuffer() {
            return new BuiltInAggregationFunctions.AtMostOneRowBuffer<T>();
        }

        @Override
        protected void iterateRow(DataRow row) {
            Object value = getInputValue(inputCols.get(0), row);
            // No null check here: every row, including one whose value is null, reaches the
            // evaluator.
            concreteAggEval.iterate(buffer, (T)value);
        }
    }
}
