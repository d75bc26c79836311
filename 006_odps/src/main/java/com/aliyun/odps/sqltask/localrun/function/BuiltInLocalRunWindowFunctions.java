/*
 * Implements SQL window functions for local runs. A factory turns a window-function protobuf into
 * one of the WindowFunction subclasses below, and each subclass returns one value per row of a
 * partition. Column references in the call become paramCols and literals become constants, while
 * the DISTINCT flag and the optional frame boundary reach the shared base constructor through a
 * settings map. The functions expect reset before each group, then iterateAll with the sorted
 * group when they read the whole group, then one iterate call per row in order. Without a boundary
 * the aggregates accumulate over the rows seen so far; with one, they rescan the stored group for
 * each row's frame.
 */
package com.aliyun.odps.sqltask.localrun.function;

import alsario.odps.pot.Expression;
import alsario.odps.pot.WindowProtos;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

public class BuiltInLocalRunWindowFunctions {

    public static WindowFunction createWindowFunction(WindowProtos.Window.Functions function) {
        // Parameters are split by kind, keeping call order. Column references go to paramCols and
        // literals to constants. A NULL literal is kept as a null entry, so later constants keep
        // their positions. A parameter of any other kind is dropped.
        List<ColumnMeta> paramCols = new ArrayList<>();
        List<Object> constants = new ArrayList<>();
        function.getFunction().getParametersList().stream().forEach(p -> {
            if (p.hasReference()) {
                paramCols.add(new ColumnMeta(p.getReference().getFrom(), p.getReference().getName()));
            } else if (p.hasConstant()) {
                constants.add(LocalRunUtils.getConstantObject(p.getConstant()));
            } else if (p.hasNull()) {
                constants.add(null);
            }
        });
        // The WindowFunction constructor reads only these two keys. A null boundary means no
        // frame, and the aggregates below then accumulate over every row seen so far in the group.
        Map<String, Object> settings = new HashMap<>();
        boolean isDistinct = function.getFunction().getIsDistinct();
        Expression.WindowFunction.Boundary boundary = function.getFunction().hasBoundary() ?
                function.getFunction().getBoundary() : null;
        settings.put("distinct", isDistinct);
        settings.put("boundary", boundary);
        // Dispatch is by exact, case-sensitive name. A name not matched here, or an input type
        // that a branch does not handle, falls through to the exception at the end.
        String func = function.getFunction().getFunction().getName();
        if (func.equals("ROW_NUMBER")) {
            return new ROW_NUMBER(paramCols, constants, settings);
        } else if (func.equals("RANK")) {
            // The ranking functions compare ORDER BY keys rather than call arguments, so the sort
            // columns are passed in the paramCols slot. Each key is read from the order-by item's
            // column reference.
            List<ColumnMeta> sortCols = function.getFunction().getOrderByList().stream().map(t -> new ColumnMeta(t.getParameter().getReference().getFrom(),
                    t.getParameter().getReference().getName())).collect(Collectors.toList());
            return new WF_RANK(sortCols, constants, settings);
        } else if (func.equals("DENSE_RANK")) {
            List<ColumnMeta> sortCols = function.getFunction().getOrderByList().stream().map(t -> new ColumnMeta(t.getParameter().getReference().getFrom(),
                    t.getParameter().getReference().getName())).collect(Collectors.toList());
            return new WF_DENSE_RANK(sortCols, constants, settings);
        } else if (func.equals("PERCENT_RANK")) {
            List<ColumnMeta> sortCols = function.getFunction().getOrderByList().stream().map(t -> new ColumnMeta(t.getParameter().getReference().getFrom(),
                    t.getParameter().getReference().getName())).collect(Collectors.toList());
            return new WF_PERCENT_RANK(sortCols, constants, settings);
        } else if (func.equals("CUME_DIST")) {
            List<ColumnMeta> sortCols = function.getFunction().getOrderByList().stream().map(t -> new ColumnMeta(t.getParameter().getReference().getFrom(),
                    t.getParameter().getReference().getName())).collect(Collectors.toList());
            return new WF_CUME_DIST(sortCols, constants, settings);
        } else if (func.equals("WF_AVG")) {
            // The class is chosen by the type category of the first argument. Only DOUBLE and
            // DECIMAL have an AVG class; any other category leaves this branch and reaches the
            // exception.
            if (function.getFunction().getParameters(0).getTypeInfo().getCategory().name().equals("DOUBLE")) {
                return new WF_AVG_Double(paramCols, constants, settings);
            } else if (function.getFunction().getParameters(0).getTypeInfo().getCategory().name().equals("DECIMAL")) {
                return new WF_AVG_Decimal(paramCols, constants, settings);
            }
        } else if (func.equals("WF_COUNT")) {
            return new WF_COUNT(paramCols, constants, settings);
        } else if (func.equals("WF_SUM")) {
            // Each SUM class keeps its running total in its own type. A category other than
            // BIGINT, DOUBLE or DECIMAL leaves the switch and reaches the exception.
            String inputType = function.getFunction().getParameters(0).getTypeInfo().getCategory().name();
            switch (inputType) {
                case "BIGINT":
                    return new WF_SUM_BIGINT(paramCols, constants, settings);
                case "DOUBLE":
                    return new WF_SUM_DOUBLE(paramCols, constants, settings);
                case "DECIMAL":
                    return new WF_SUM_DECIMAL(paramCols, constants, settings);
            }
        } else if (func.equals("WF_MAX")) {
            return new WF_MAX(paramCols, constants, settings);
        } else if (func.equals("WF_MIN")) {
            return new WF_MIN(paramCols, constants, settings);
        } else if (func.equals("WF_MEDIAN")) {
            // Only DOUBLE and DECIMAL inputs have a median class; other categories reach the
            // exception.
            String inputType = function.getFunction().getParameters(0).getTypeInfo().getCategory().name();
            switch (inputType) {
                case "DOUBLE":
                    return new WF_MEDIAN_DOUBLE(paramCols, constants, settings);
                case "DECIMAL":
                    return new WF_MEDIAN_DECIMAL(paramCols, constants, settings);
            }
        } else if (func.equals("WF_STDDEV") || func.equals("WF_STDDEV_POP")) {
            return new WF_STDDEV(paramCols, constants, settings);
        } else if (func.equals("WF_STDDEV_SAMP")) {
            return new WF_STDDEV_SAMP(paramCols, constants, settings);
        } else if (func.equals("NTILE")) {
            return new WF_NTILE(paramCols, constants, settings);
        } else if (func.equals("LAG")) {
            return new WF_LAG(paramCols, constants, settings);
        } else if (func.equals("LEAD")) {
            return new WF_LEAD(paramCols, constants, settings);
        } else if (func.equals("NTH_VALUE")) {
            return new WF_NTH_VALUE(paramCols, constants, settings);
        } else if (func.equals("CLUSTER_SAMPLE")) {
            return new WF_CLUSTER_SAMPLE(paramCols, constants, settings);
        }

        throw new IllegalArgumentException("Failed to create builtin window function: " + function);
    }

    /**
     * Base of every window function here, where T is the per-row result type. Subclasses keep
     * per-group state that reset clears and return each row's value from iterate. distinctValues
     * stays null here and is created by the reset of each subclass that uses it, so in DISTINCT
     * mode reset must run before the first iterate.
     */
    public static abstract class WindowFunction<T> {
        protected List<ColumnMeta> paramCols;
        protected List<Object> constants;
        protected Expression.WindowFunction.Boundary boundary;
        /**
         * In this file only ROW_NUMBER and WF_CLUSTER_SAMPLE set this flag to true, and nothing in
         * this class reads it.
         */
        public boolean builtInOrderBy = false;
        public boolean isDistinct = false;
        protected Set<T> distinctValues;

        public WindowFunction(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            this.paramCols = paramCols;
            this.constants = constants;
            // Absent keys keep the defaults: no DISTINCT and a null boundary.
            if (settings.get("distinct") != null) {
                this.isDistinct = (boolean) settings.get("distinct");
            }
            if (settings.get("boundary") != null) {
                this.boundary = (Expression.WindowFunction.Boundary) settings.get("boundary");
            }
        }

        /**
         * Does nothing by default. Subclasses that need the whole partition, for frames, totals or
         * lookups, override it to store or count the group. Those that store it iterate it again
         * on later iterate calls, so the Iterable must support repeated iteration.
         */
        public void iterateAll(Iterable<DataRow> sortedGroup) {

        }

        public abstract void reset();

        /**
         * Called once per row in partition order; returns the value for that row.
         */
        public abstract T iterate(DataRow row);

        /**
         * Several subclasses return null here, so per-row values have to be taken from iterate.
         */
        public abstract T finalResult();

        public void setDistinct(boolean isDistinct) {
            this.isDistinct = isDistinct;
        }
    }

    /**
     * Running or framed average of a DOUBLE column, which stays null until a non-null value is
     * counted. For example, with no frame the values 2, null and 4 give 2.0, 2.0 and 3.0, because
     * the null row changes neither the sum nor the count.
     */
    public static class WF_AVG_Double extends WindowFunction<Double> {
        private long count = 0;
        private double sum = 0.0;
        private Iterable<DataRow> datas;
        /**
         * 0-based position of the current row in the group. iterate increments it after each row,
         * and the frame is located from it.
         */
        private long index;

        public WF_AVG_Double(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public void reset() {
            index = 0;
            count = 0;
            sum = 0.0;
            distinctValues = new HashSet<>();
        }

        /**
         * Rebuilds the aggregate from scratch for the frame around position index. Row num is
         * included when index + begin <= num <= index + end; for example, begin -1 and end 1 at
         * index 3 cover rows 2 to 4. Positions before 0 or past the group never occur, which clips
         * the frame. Each call restarts at the first row, so a row costs up to index + end + 2
         * steps.
         */
        private void evaluateRowsInBoundary(long index) {
            count = 0;
            sum = 0.0;
            distinctValues = new HashSet<>();
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOneRow(row);
                }
                // This test runs after the inclusion check and uses num's value before the
                // increment. So the row at index + end is still counted, and the loop stops on the
                // next row.
                if (num++ - index > end) {
                    break;
                }
            }
        }

        private void evaluateOneRow(DataRow row) {
            Object value = row.getData(paramCols.get(0));
            if (value != null) {
                // In DISTINCT mode, a value counts only the first time it appears in the current
                // set. In frame mode the set is cleared for each frame.
                if (isDistinct) {
                    if (!distinctValues.contains(value)) {
                        count += 1;
                        // Casting an Object to double unboxes a Double, so the cell must hold a
                        // Double; any other box throws ClassCastException.
                        sum += (double) value;
                        distinctValues.add((double)value);
                    }
                } else {
                    count += 1;
                    sum += (double) value;
                }
            }
        }

        @Override
        public Double iterate(DataRow row) {
            // Without a boundary the passed row is added to the running totals. With one, the
            // passed row is ignored and the frame is rebuilt from the stored group, so iterateAll
            // must already have been called for this group.
            if (boundary == null) {
                evaluateOneRow(row);
            } else {
                evaluateRowsInBoundary(index);
            }
            index++;
            return finalResult();
        }

        @Override
        public Double finalResult() {
            return (count == 0) ? null : (sum / count);
        }
    }

    /**
     * Same scheme as WF_AVG_Double, but with BigDecimal totals, so the sum stays exact until the
     * final division.
     */
    public static class WF_AVG_Decimal extends WindowFunction<BigDecimal> {
        private long count = 0;
        private BigDecimal sum = new BigDecimal(0);
        private Iterable<DataRow> datas;
        private long index;

        public WF_AVG_Decimal(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public void reset() {
            index = 0;
            count = 0;
            sum = new BigDecimal(0);
            distinctValues = new HashSet<>();
        }

        private void evaluateRowsInBoundary(long index) {
            count = 0;
            sum = new BigDecimal(0);
            distinctValues = new HashSet<>();
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOneRow(row);
                }
                if (num++ - index > end) {
                    break;
                }
            }
        }

        private void evaluateOneRow(DataRow row) {
            Object value = row.getData(paramCols.get(0));
            if (value != null) {
                if (isDistinct) {
                    if (!distinctValues.contains(value)) {
                        count += 1;
                        // BigDecimal is immutable, so the result of add must be assigned back. The
                        // DISTINCT set uses BigDecimal.equals, which counts scale, so 1.0 and 1.00
                        // are two distinct values here.
                        sum = sum.add((BigDecimal) value);
                        distinctValues.add((BigDecimal) value);
                    }
                } else {
                    count += 1;
                    sum = sum.add((BigDecimal) value);
                }
            }
        }

        @Override
        public BigDecimal iterate(DataRow row) {
            if (boundary == null) {
                evaluateOneRow(row);
            } else {
                evaluateRowsInBoundary(index);
            }
            index++;
            return finalResult();
        }

        @Override
        public BigDecimal finalResult() {
            // The count is converted to BigDecimal so the division stays in decimal arithmetic; the
            // quotient is rounded to 34 digits (DECIMAL128) as the aggregate AVG divides, so a
            // non-terminating 1 / 3 gives 0.3333...3.
            return (count == 0) ? null : sum.divide(new BigDecimal(count), MathContext.DECIMAL128);
        }
    }

    /**
     * Numbers the rows 1, 2, 3 in arrival order within a group. Arguments, DISTINCT and the
     * boundary are not used.
     */
    public static class ROW_NUMBER extends WindowFunction<Long> {
        private long currentNum;

        public ROW_NUMBER(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
            this.builtInOrderBy = true;
            currentNum = 1;
        }

        @Override
        public void reset() {
            currentNum = 1;
        }

        @Override
        public Long iterate(DataRow row) {
            // The post-increment returns the current number and prepares the next one, so
            // finalResult afterwards gives one more than the last number returned.
            return currentNum++;
        }

        @Override
        public Long finalResult() {
            return currentNum;
        }
    }

    /**
     * Computes COUNT(col) or COUNT(*), depending on whether a column argument exists. Unlike the
     * other aggregates it always returns a number: a group holding only nulls gives 0, not null.
     */
    public static class WF_COUNT extends WindowFunction<Long> {
        private Iterable<DataRow> datas;
        private long index;
        private long count = 0;

        public WF_COUNT(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public void reset() {
            index = 0;
            count = 0;
            distinctValues = new HashSet<>();
        }

        private void evaluateRowsInBoundary(long index) {
            count = 0;
            distinctValues = new HashSet<>();
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOneRow(row);
                }
                if (num++ - index > end) {
                    break;
                }
            }
        }

        private void evaluateOneRow(DataRow row) {
            Object value = row.getData(paramCols.get(0));
            // DISTINCT affects only COUNT(col). COUNT(*) goes through countStar, which never reads
            // distinctValues.
            if (isDistinct) { // count(distinct cols)
                if (value != null && isDistinct && !distinctValues.contains(value)) {
                    count += 1;
                    ((Set) distinctValues).add(value);
                }
            } else if (value != null) {
                count += 1;
            }
        }

        /**
         * Counts rows, nulls included. With a frame it counts the existing positions from index +
         * begin to index + end; for example, begin -2 and end 0 at index 1 give 2, because
         * position -1 does not exist. Without a frame it adds 1 per row.
         */
        private void countStar() {
            if (boundary != null) {
                count = 0;
                long start = boundary.getBegin();
                long end = boundary.getEnd();

                long num = 0;
                for (DataRow row : datas) {
                    if (num >= start + index && num - index <= end) {
                        count += 1;
                    }
                    if (num++ - index > end) {
                        break;
                    }
                }
            } else {
                count += 1;
            }
        }

        private void countCol(DataRow row) {
            if (boundary == null) {
                evaluateOneRow(row);
            } else {
                evaluateRowsInBoundary(index);
            }
        }

        @Override
        public Long iterate(DataRow row) {
            if (paramCols.size() > 0) { // 参数为列，表示count(col)
                countCol(row);
            } else { // 参数为*，表示count(*)
                countStar();
            }
            // index advances after counting, so the next call frames around the next row.
            index++;
            return count;
        }

        @Override
        public Long finalResult() {
            return count;
        }
    }

    // only support sum(long)
    public static class WF_SUM_BIGINT extends WindowFunction<Long> {
        /**
         * The running total is a primitive long, and Java long addition wraps on overflow without
         * an error.
         */
        private long sum;
        /**
         * count only separates a real sum of 0 from a group with no non-null values, which returns
         * null.
         */
        private long count;
        private Iterable<DataRow> datas;
        private long index;

        public WF_SUM_BIGINT(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public void reset() {
            count = 0;
            index = 0;
            sum = 0;
            distinctValues = new HashSet<>();
        }

        private void evaluateRowsInBoundary(long index) {
            this.sum = 0;
            this.count = 0;
            distinctValues = new HashSet<>();
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOneRow(row);
                }
                if (num++ - index > end) {
                    break;
                }
            }
        }

        private void evaluateOneRow(DataRow row) {
            Object value = row.getData(paramCols.get(0));
            if (value != null) {
                if (isDistinct) {
                    if (!distinctValues.contains(value)) {
                        // The (Long) cast requires the cell to hold a Long; an Integer would throw
                        // ClassCastException.
                        sum += (Long) value;
                        count += 1;
                        distinctValues.add((Long) value);
                    }
                } else {
                    sum += (Long) value;
                    count += 1;
                }
            }
        }

        @Override
        public Long iterate(DataRow row) {
            if (boundary == null) {
                evaluateOneRow(row);
            } else {
                evaluateRowsInBoundary(index);
            }
            index++;
            return finalResult();
        }

        @Override
        public Long finalResult() {
            return (count == 0) ? null : sum;
        }
    }

    /**
     * Double counterpart of WF_SUM_BIGINT; it stays null until a non-null value has been added.
     */
    public static class WF_SUM_DOUBLE extends WindowFunction<Double> {
        private double sum;
        private long count;
        private Iterable<DataRow> datas;
        private long index;

        public WF_SUM_DOUBLE(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
            sum = 0.0;
        }

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public void reset() {
            index = 0;
            sum = 0.0;
            count = 0;
            distinctValues = new HashSet<>();
        }

        private void evaluateRowsInBoundary(long index) {
            sum = 0.0;
            count = 0;
            distinctValues = new HashSet<>();
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOneRow(row);
                }
                if (num++ - index > end) {
                    break;
                }
            }
        }

        private void evaluateOneRow(DataRow row) {
            Object value = row.getData(paramCols.get(0));
            if (value != null) {
                if (isDistinct) {
                    if (!distinctValues.contains(value)) {
                        sum += (double) value;
                        count += 1;
                        distinctValues.add((double) value);
                    }
                } else {
                    sum += (double) value;
                    count += 1;
                }
            }
        }

        @Override
        public Double iterate(DataRow row) {
            if (boundary == null) {
                evaluateOneRow(row);
            } else {
                evaluateRowsInBoundary(index);
            }
            index++;
            return finalResult();
        }

        @Override
        public Double finalResult() {
            return (count == 0) ? null : sum;
        }
    }

    /**
     * Exact decimal sum over the running rows or the frame, built with the same two-mode scheme as
     * the other SUM classes.
     */
    public static class WF_SUM_DECIMAL extends WindowFunction<BigDecimal> {
        private BigDecimal sum;
        private long count;
        private Iterable<DataRow> datas;
        private long index;

        public WF_SUM_DECIMAL(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
            sum = new BigDecimal(0);
        }

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public void reset() {
            index = 0;
            sum = new BigDecimal(0);
            count = 0;
            distinctValues = new HashSet<>();
        }

        private void evaluateRowsInBoundary(long index) {
            sum = new BigDecimal(0);
            count = 0;
            distinctValues = new HashSet<>();
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOneRow(row);
                }
                if (num++ - index > end) {
                    break;
                }
            }
        }

        private void evaluateOneRow(DataRow row) {
            // The cast runs before the null check. Casting null to BigDecimal yields null, so null
            // cells still reach the early return.
            BigDecimal value = (BigDecimal) row.getData(paramCols.get(0));
            if (value == null) {
                return;
            }
            if (isDistinct) {
                if (!distinctValues.contains(value)) {
                    sum = sum.add(value);
                    count += 1;
                    distinctValues.add(value);
                }
            } else {
                sum = sum.add(value);
                count += 1;
            }
        }

        @Override
        public BigDecimal iterate(DataRow row) {
            if (boundary == null) {
                evaluateOneRow(row);
            } else {
                evaluateRowsInBoundary(index);
            }
            index++;
            return finalResult();
        }

        @Override
        public BigDecimal finalResult() {
            return (count == 0) ? null : sum;
        }
    }

    /**
     * Running or framed maximum by compareTo, for any Comparable cell type. Null cells are
     * skipped, and the result stays null until a value is seen. DISTINCT is not read; repeated
     * values cannot change a maximum.
     */
    public static class WF_MAX<R extends Comparable<R>> extends WindowFunction<R> {
        private Iterable<DataRow> datas;
        private long index;
        private R max;

        public WF_MAX(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public void reset() {
            index = 0;
            max = null;
        }

        private void evaluateRowsInBoundary(long index) {
            this.max = null;
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOneRow(row);
                }
                if (num++ - index > end) {
                    break;
                }
            }
        }

        private void evaluateOneRow(DataRow row) {
            R value = null;
            // With no column argument, the first constant is used for every row, so MAX of a
            // literal returns that literal. A null literal throws instead of yielding null.
            if (paramCols.size() > 0) {
                value = (R) row.getData(paramCols.get(0));
            } else {
                value = (R) constants.get(0);
                if (value == null) {
                    throw new RuntimeException("Max has no valid param or constant!");
                }
            }
            if (value == null) {
                return;
            }

            if (max == null) {
                max = value;
            } else {
                // On a tie the stored value is kept; only a strictly larger value replaces it.
                int cmp = max.compareTo(value);
                if (cmp == 0) {
                    return;
                } else if (cmp < 0) {
                    max = value;
                }
            }
        }

        @Override
        public R iterate(DataRow row) {
            if (boundary == null) {
                evaluateOneRow(row);
            } else {
                evaluateRowsInBoundary(index);
            }
            index++;
            return max;
        }

        @Override
        public R finalResult() {
            return max;
        }
    }

    /**
     * Mirror of WF_MAX that keeps the smallest value under the same null and constant rules.
     */
    public static class WF_MIN<R extends Comparable<R>> extends WindowFunction<R> {
        private Iterable<DataRow> datas;
        private long index;
        private R min;

        public WF_MIN(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public void reset() {
            index = 0;
            min = null;
        }

        private void evaluateRowsInBoundary(long index) {
            this.min = null;
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOneRow(row);
                }
                if (num++ - index > end) {
                    break;
                }
            }
        }

        private void evaluateOneRow(DataRow row) {
            R value;
            if (paramCols.size() > 0) {
                value = (R) row.getData(paramCols.get(0));
            } else {
                value = (R) constants.get(0);
                if (value == null) {
                    throw new RuntimeException("Max has no valid param or constant!");
                }
            }
            if (value == null) {
                return;
            }

            if (min == null) {
                min = value;
            } else {
                // A positive result means the stored minimum is larger than the new value, so the
                // new value replaces it.
                int cmp = min.compareTo(value);
                if (cmp == 0) {
                    return;
                } else if (cmp > 0) {
                    min = value;
                }
            }
        }

        @Override
        public R iterate(DataRow row) {
            if (boundary == null) {
                evaluateOneRow(row);
            } else {
                evaluateRowsInBoundary(index);
            }
            index++;
            return min;
        }

        @Override
        public R finalResult() {
            return min;
        }
    }

    /**
     * Cumulative median of the non-null values seen so far in the group. It does not read the
     * boundary or DISTINCT and does not override iterateAll.
     */
    public static class WF_MEDIAN_DOUBLE extends WindowFunction<Double> {
        private List<Double> data;
        private Double median;

        public WF_MEDIAN_DOUBLE(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        @Override
        public void reset() {
            // reset creates the list, so it must run before the first iterate of each group.
            data = new ArrayList<>();
            median = null;
        }

        @Override
        public Double iterate(DataRow row) {
            Object value = row.getData(paramCols.get(0));
            // A null cell leaves the previous median in place, so the same value is returned
            // again.
            if (value != null) {
                data.add((double) value);
                // The whole list is re-sorted on every non-null row, costing O(n log n) per row.
                // For example, 5, 1, 3, 2 give 5.0, 3.0, 3.0 and 2.5: an odd size takes the middle
                // element, and an even size averages the two middle ones.
                Collections.sort(data);
                int size = data.size();
                if (size % 2 == 1) {
                    median = data.get((size - 1) / 2);
                } else {
                    double left = data.get(size / 2 - 1);
                    double right = data.get(size / 2);
                    median = (left + right) / 2.0;
                }
            }
            return median;
        }

        @Override
        public Double finalResult() {
            return median;
        }
    }

    public static class WF_MEDIAN_DECIMAL extends WindowFunction<BigDecimal> {
        private List<BigDecimal> data;
        private BigDecimal median;

        public WF_MEDIAN_DECIMAL(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        @Override
        public void reset() {
            data = new ArrayList<>();
            median = null;
        }

        @Override
        public BigDecimal iterate(DataRow row) {
            Object value = row.getData(paramCols.get(0));
            if (value != null) {
                data.add((BigDecimal) value);
                Collections.sort(data);
                int size = data.size();
                if (size % 2 == 1) {
                    median = data.get((size - 1) / 2);
                } else {
                    BigDecimal left = data.get(size / 2 - 1);
                    BigDecimal right = data.get(size / 2);
                    // divide without a MathContext is exact. A decimal halved always terminates,
                    // so this call cannot throw; for example, (1 + 2) / 2 gives 1.5.
                    median = left.add(right).divide(new BigDecimal(2));
                }
            }
            return median;
        }

        @Override
        public BigDecimal finalResult() {
            return median;
        }
    }

    /**
     * Population standard deviation over the running rows or the frame, kept as running means
     * instead of sums.
     */
    public static class WF_STDDEV extends WindowFunction<Double> {
        public long count; // 窗口内数据个数
        public double avgSqr; // 平方的平均值
        public double avg; // 平均值
        private Iterable<DataRow> datas;
        private long index;

        public WF_STDDEV(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public void reset() {
            count = 0;
            avgSqr = 0;
            avg = 0;
            index = 0;
            distinctValues = new HashSet<>();
        }

        private void eveluateRowsInBoundary(long index) {
            count = 0;
            avg = 0;
            avgSqr = 0;
            distinctValues = new HashSet<>();
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOne(row);
                }
                if (num++ - index > end) {
                    break;
                }
            }
        }

        private void evaluateOne(DataRow row) {
            Object value;
            // With no column argument, the first constant is used for every row; a null constant
            // throws.
            if (paramCols.size() > 0) {
                value = row.getData(paramCols.get(0));
            } else {
                value = constants.get(0);
                if (value == null) {
                    throw new RuntimeException("STDDEV has no valid param or constant!");
                }
            }
            if (value != null) {
                if (isDistinct) {
                    if (!distinctValues.contains(value)) {
                        count += 1;
                        double val = LocalRunUtils.getNumericValue(value);
                        // Both means are updated in place. With n the new count, each becomes (n -
                        // 1) / n of the old mean plus the new term / n. For example, values 2 then
                        // 4 move avg from 2 to 3 and avgSqr from 4 to 10.
                        avgSqr = val * val / count + (double) (count - 1) / count * avgSqr;
                        avg = (double) (count - 1) / count * avg + val / count;
                        ((Set) distinctValues).add(value);
                    }
                } else {
                    count += 1;
                    double val = LocalRunUtils.getNumericValue(value);
                    avgSqr = val * val / count + (double) (count - 1) / count * avgSqr;
                    avg = (double) (count - 1) / count * avg + val / count;
                }
            }
        }

        @Override
        public Double iterate(DataRow row) {
            if (boundary == null) {
                evaluateOne(row);
            } else {
                eveluateRowsInBoundary(index);
            }
            index++;
            return finalResult();
        }

        @Override
        public Double finalResult() {
            if (count < 1) {
                return null;
            } else {
                // Variance is the mean of squares minus the square of the mean; for 2 and 4 that
                // is 10 - 9 = 1, giving 1.0. Rounding can leave a tiny negative difference, which
                // is clamped to 0 so sqrt does not return NaN.
                double var = avgSqr - avg * avg;
                if (var < 0.0) {
                    var = 0.0;
                }
                return Math.sqrt(var);
            }
        }
    }

    /**
     * Sample standard deviation from a running count, sum and sum of squares. Unlike WF_STDDEV it
     * always reads a column and has no constant fallback.
     */
    public static class WF_STDDEV_SAMP extends WindowFunction<Double> {
        public long count;
        public double sum;
        public double sumSqr;
        private Iterable<DataRow> datas;
        private long index;

        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        public WF_STDDEV_SAMP(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        @Override
        public void reset() {
            count = 0;
            sum = 0;
            sumSqr = 0;
            index = 0;
            distinctValues = new HashSet<>();
        }

        private void evaluateOneRow(DataRow row) {
            Object value = row.getData(paramCols.get(0));
            if (value != null) {
                if (isDistinct) {
                    if (!distinctValues.contains(value)) {
                        count += 1;
                        double val = LocalRunUtils.getNumericValue(value);
                        sum += val;
                        sumSqr += val * val;
                        ((Set) distinctValues).add(value);
                    }
                } else {
                    count += 1;
                    double val = LocalRunUtils.getNumericValue(value);
                    sum += val;
                    sumSqr += val * val;
                }
            }
        }

        private void evaluateRowsInBoundary(long index) {
            count = 0;
            sum = 0;
            sumSqr = 0;
            distinctValues = new HashSet<>();
            long start = boundary.getBegin();
            long end = boundary.getEnd();

            long num = 0;
            for (DataRow row : datas) {
                if (num >= start + index && num - index <= end) {
                    evaluateOneRow(row);
                }
                if (num++ - index > end) {
                    break;
                }
            }
        }

        @Override
        public Double iterate(DataRow row) {
            if (boundary == null) {
                evaluateOneRow(row);
            } else {
                evaluateRowsInBoundary(index);
            }
            index++;
            return finalResult();
        }

        @Override
        public Double finalResult() {
            if (count < 1) {
                return null;
            } else if (count == 1) {
                return 0.0;
            } else {
                // Computes (sumSqr - sum * sum / n) / (n - 1), split into two terms. For 2 and 4
                // this is 20 / 1 - 36 / 2 / 1 = 2, so the result is sqrt(2). A negative rounding
                // residue is clamped to 0.
                double var = sumSqr / (count - 1) - sum * sum / count / (count - 1);
                if (var < 0.0) {
                    var = 0.0;
                }
                return Math.sqrt(var);
            }
        }
    }

    /**
     * RANK over the ORDER BY columns that the factory passes as paramCols. Each row is compared
     * only with the previous one, so rows must arrive sorted on those columns.
     */
    public static class WF_RANK extends WindowFunction<Long> {
        private DataRow pre;
        private long rank;
        private long count;

        public WF_RANK(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        @Override
        public void reset() {
            pre = null;
            rank = 0;
            count = 0;
        }

        @Override
        public Long iterate(DataRow row) {
            // count is the 1-based position. When the key changes, the rank jumps to that
            // position, leaving gaps: keys 10, 10 and 20 give 1, 1 and 3.
            count += 1;
            if (pre == null) {
                rank = count;
            } else {
                int cmp = DataRow.compareByCols(row, pre, paramCols, paramCols);
                if (cmp != 0) {
                    rank = count;
                }
            }
            pre = row;
            return rank;
        }

        @Override
        public Long finalResult() {
            return rank;
        }
    }

    /**
     * Like WF_RANK, but it adds 1 on each key change, so keys 10, 10 and 20 give 1, 1 and 2 with
     * no gaps.
     */
    public static class WF_DENSE_RANK extends WindowFunction<Long> {
        private DataRow pre;
        private long rank;

        public WF_DENSE_RANK(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        @Override
        public void reset() {
            pre = null;
            rank = 0;
        }

        @Override
        public Long iterate(DataRow row) {
            if (pre == null) {
                rank += 1;
            } else {
                int cmp = DataRow.compareByCols(row, pre, paramCols, paramCols);
                if (cmp != 0) {
                    rank += 1;
                }
            }
            pre = row;
            return rank;
        }

        @Override
        public Long finalResult() {
            return rank;
        }
    }

    /**
     * PERCENT_RANK as (rank - 1) / (rows - 1). rank is computed as in WF_RANK, and rows is counted
     * by iterateAll.
     */
    public static class WF_PERCENT_RANK extends WindowFunction<Double> {
        private DataRow pre;
        private long rank;
        private long count;
        private long rows;

        public WF_PERCENT_RANK(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        @Override
        public void reset() {
            pre = null;
            rank = 0;
            count = 0;
            rows = 0;
        }

        @Override
        public void iterateAll(Iterable<DataRow> sortedGroup) {
            // rows is only incremented here and zeroed in reset. So reset must run before
            // iterateAll, and iterateAll before the first iterate.
            sortedGroup.forEach(row -> rows++);
        }

        @Override
        public Double iterate(DataRow row) {
            count += 1;
            if (pre == null) {
                rank = count;
            } else {
                int cmp = DataRow.compareByCols(row, pre, paramCols, paramCols);
                if (cmp != 0) {
                    rank = count;
                }
            }
            pre = row;
            return finalResult();
        }

        @Override
        public Double finalResult() {
            // A single-row group returns 0.0 instead of dividing by zero. For example, keys 10,
            // 10, 20 and 30 give ranks 1, 1, 3 and 4, and results 0.0, 0.0, 2/3 and 1.0.
            if (rows == 1) {
                return 0.0;
            } else {
                return (double) (rank - 1) / (rows - 1);
            }
        }
    }

    /**
     * LAG(col[, offset[, default]]) returns the value offset rows before the current one. Every
     * row of the group is kept in data, so memory grows with the group; iterateAll is not needed.
     */
    public static class WF_LAG<R> extends WindowFunction<R> {
        private R value;
        private List<DataRow> data;
        private long count;
        private long offset;

        public WF_LAG(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
            // When present, the first constant is the offset and must be a Long, because the cast
            // unboxes it; otherwise the offset is 1.
            offset = constants.size() > 0 ? (long) constants.get(0) : 1;
        }

        @Override
        public void reset() {
            value = null;
            data = new ArrayList<>();
            count = 0;
        }

        @Override
        public R iterate(DataRow row) {
            count++;
            data.add(row);
            // 0-based position of the row offset rows back. With offset 1, the third row (count 3)
            // reads position 1, which is the second row.
            Long index = count - offset - 1;
            if (index >= 0) {
                value = (R) data.get(index.intValue()).getData(paramCols.get(0));
            } else { // fill by col(2) or constant(2)
                // A default taken from a second column is read from the current row, and a column
                // default takes precedence over a constant one.
                if (paramCols.size() > 1) {
                    value = (R) row.getData(paramCols.get(1));
                } else if (constants.size() > 1) {
                    value = (R) constants.get(1);
                } else {
                    value = null;
                }
            }
            return value;
        }

        @Override
        public R finalResult() {
            return null;
        }
    }

    /**
     * LEAD(col[, offset[, default]]) returns the value offset rows after the current one, found by
     * walking the group stored by iterateAll.
     */
    public static class WF_LEAD<R> extends WindowFunction<R> {
        private R value;
        private long count;
        private long offset;
        private Iterable<DataRow> datas;

        public WF_LEAD(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
            offset = constants.size() > 0 ? (long) constants.get(0) : 1;
        }

        @Override
        public void reset() {
            value = null;
            count = 0;
        }

        /**
         * Returns the row at 1-based position offset by advancing a fresh iterator, or null once
         * the group runs out. Each call starts again from the first row, so LEAD costs one pass
         * per row.
         */
        private DataRow getOffsetRow(long offset) {
            Iterator<DataRow> it = datas.iterator();
            DataRow row = null;
            for (int i = 0; i < offset; i++) {
                if (it.hasNext()) {
                    row = it.next();
                } else {
                    row = null;
                    break;
                }
            }
            return row;
        }

        @Override
        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public R iterate(DataRow row) {
            count++;
            // count is the current 1-based position, so count + offset is the target's 1-based
            // position: with offset 1, the second row looks up position 3.
            long index = count + offset;
            DataRow offsetRow = getOffsetRow(index);
            if (offsetRow != null) {
                value = (R) offsetRow.getData(paramCols.get(0));
            } else { // fill by col(2) or constant(2)
                if (paramCols.size() > 1) {
                    value = (R) row.getData(paramCols.get(1));
                } else if (constants.size() > 1) {
                    value = (R) constants.get(1);
                } else {
                    value = null;
                }
            }
            return value;
        }

        @Override
        public R finalResult() {
            return null;
        }
    }

    /**
     * NTH_VALUE(col, k[, skipNull]) scans the whole group from the first row and returns the k-th
     * value. It ignores the current row and the frame, so every row of a group gets the same
     * result.
     */
    public static class WF_NTH_VALUE<R> extends WindowFunction<R> {
        private long k;
        private boolean skipNull = false;
        Iterable<DataRow> datas;

        public WF_NTH_VALUE(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
            // k is required: with no constants, get(0) throws IndexOutOfBoundsException. An
            // optional second constant must be a Boolean.
            k = (long) constants.get(0);
            if (constants.size() == 2) {
                skipNull = (boolean) constants.get(1);
            }
        }

        /**
         * Nothing to clear here: k and skipNull are fixed per instance, and iterateAll replaces
         * datas.
         */
        @Override
        public void reset() {
        }

        @Override
        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
        }

        @Override
        public R iterate(DataRow row) {
            int i = 0;
            R value = null;
            for (DataRow dataRow : datas) {
                // With skipNull, null cells are not counted. For null, 5, 7 and k 2 the result is
                // 7, and 5 without skipNull. If fewer than k rows are counted, the result is null.
                if (!skipNull) {
                    i++;
                } else {
                    if (dataRow.getData(paramCols.get(0)) != null) {
                        i++;
                    }
                }
                if (i == k) {
                    value = (R) dataRow.getData(paramCols.get(0));
                    break;
                }
            }
            return value;
        }

        @Override
        public R finalResult() {
            return null;
        }
    }

    /**
     * CUME_DIST: the fraction of the group's rows whose ORDER BY key is at most the current row's
     * key.
     */
    public static class WF_CUME_DIST extends WindowFunction<Double> {
        private long rows;
        private Iterable<DataRow> datas;

        public WF_CUME_DIST(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
        }

        @Override
        public void reset() {
            rows = 0;
        }

        @Override
        public void iterateAll(Iterable<DataRow> sortedGroup) {
            this.datas = sortedGroup;
            // rows is zeroed by reset and counted here, so reset must come before iterateAll.
            sortedGroup.forEach(row -> rows++);
        }

        @Override
        public Double iterate(DataRow row) {
            long num = 0;
            // Each call scans the whole group, so tied keys all get the share reached by the last
            // tie. For example, keys 10, 20, 20 and 30 give 0.25, 0.75, 0.75 and 1.0.
            for (DataRow dataRow : datas) {
                int cmp = DataRow.compareByCols(dataRow, row, paramCols, paramCols);
                if (cmp <= 0) {
                    num++;
                }
            }
            return (double) num / rows;
        }

        @Override
        public Double finalResult() {
            return null;
        }
    }

    /**
     * NTILE(n) splits the group's rows, in order, into splitNum buckets numbered from 1. The first
     * rows % splitNum buckets each get one extra row.
     */
    public static class WF_NTILE extends WindowFunction<Long> {
        private long splitNum;
        private long rows;
        private long count;

        public WF_NTILE(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
            // splitNum must be a Long constant. A value of 0 makes the % below throw
            // ArithmeticException.
            splitNum = (long) constants.get(0);
        }

        @Override
        public void reset() {
            rows = 0;
            count = 0;
        }

        @Override
        public void iterateAll(Iterable<DataRow> sortedGroup) {
            sortedGroup.forEach(row -> rows++);
        }

        @Override
        public Long iterate(DataRow row) {
            count++;
            // x buckets hold y + 1 rows and the rest hold y. The loop rebuilds each bucket's
            // 1-based range from start to end and returns the bucket that contains count. For
            // example, 10 rows in 3 buckets give x 1, y 3 and ranges 1-4, 5-7 and 8-10.
            long x = rows % splitNum;
            long y = rows / splitNum;
            for (long i = 1; i <= splitNum; i++) {
                long start = (i - 1) * y + 1;
                long end;
                // Bucket i among the first x is shifted by i - 1 for the extra rows of earlier
                // buckets; buckets after them are shifted by x. For example, 11 rows in 3 buckets
                // give 1-4, 5-8 and 9-11, and 2 rows in 3 buckets leave bucket 3 empty.
                if (i == 1 && i <= x) {
                    end = i * y + 1;
                } else if (i > 1 && i <= x) {
                    start += i - 1;
                    end = start + y;
                } else {
                    start += x;
                    end = start + y - 1;
                }

                if (count >= start && count <= end) {
                    return i;
                }
            }
            // Reached only when count lies in no range, for example when more rows are iterated
            // than iterateAll counted.
            return 0L;
        }

        @Override
        public Long finalResult() {
            return null;
        }
    }

    /**
     * Marks a random subset of the group's rows. iterate returns true for each row whose 0-based
     * position was drawn in iterateAll.
     */
    public static class WF_CLUSTER_SAMPLE extends WindowFunction<Boolean> {
        private Long paramX;
        private Long paramY;
        private long index;
        private long total;
        /**
         * Drawn 0-based row positions for the current group. Because it is a set, duplicates drawn
         * by the random loop are dropped.
         */
        private Set<Long> rands = new HashSet<>();

        public WF_CLUSTER_SAMPLE(List<ColumnMeta> paramCols, List<Object> constants, Map<String, Object> settings) {
            super(paramCols, constants, settings);
            this.builtInOrderBy = true;
            // paramX is required and paramY optional; both must be Long constants because of the
            // unboxing casts.
            paramX = (long) constants.get(0);
            if (constants.size() > 1) {
                paramY = (long) constants.get(1);
            }
        }

        @Override
        public void reset() {
            index = 0;
            total = 0;
            rands.clear();
        }

        /**
         * 生成选择行数
         */
        private void random() {
            // With one parameter, paramX rows are chosen. With two, the share paramY / paramX of
            // total is chosen, rounded down: paramX 10 and paramY 3 with 25 rows choose 7. The
            // count is capped at total and raised to at least 1, so an empty group still draws
            // position 0.
            Long selects;
            if (paramY == null) {
                selects = paramX;
            } else {
                selects = (long) Math.floor((double) paramY / paramX * total);
            }
            if (selects > total) {
                selects = total;
            }
            if (selects == 0) {
                selects++;
            }
            long min = 0;
            long max = total;
            // A new unseeded Random is created per group, so the chosen rows change between runs.
            // Positions are drawn uniformly from 0 to total - 1 until the set holds selects
            // distinct values.
            Random random = new Random();
            while (rands.size() < selects) {
                long value = min + (long) (random.nextDouble() * (max - min));
                rands.add(value);
            }
        }

        @Override
        public void iterateAll(Iterable<DataRow> sortedGroup) {
            // total is only incremented here and zeroed by reset, so reset must come first. The
            // draw needs the full count, so it runs here rather than in iterate.
            sortedGroup.forEach(row -> total++);
            random();
        }

        @Override
        public Boolean iterate(DataRow row) {
            // index is post-incremented, so the first row checks position 0.
            if (rands.contains(index++)) {
                return true;
            }
            return false;
        }

        @Override
        public Boolean finalResult() {
            return null;
        }
    }
}
