/*
 * Joins two upstream outputs. The input not named as the big table is loaded into memory and its
 * rows are put into buckets by a hash of the equality columns. The big table's rows are then
 * streamed against the matching bucket. process picks the big and small inputs, getJoinConditions
 * fills the paired column lists and flags, hashSmallTable builds the buckets from them, and join
 * emits combined rows for inner, left or right joins. Each candidate pair is re-checked by
 * process(Row, Row, ...), which compares the equality columns and evaluates the non-equality
 * expression tree, and only the first join item of the plan is read.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.JoinTypeProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.HashJoinProtos;

import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.Row;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataHashJoin extends DataOperation {

    // meta model of hash join
    private HashJoinProtos.HashJoin hashJoin;
    // hash table of small tables
    private Map<Integer, List<Row>> smallHashTable = new ConcurrentHashMap<>();
    // big table id in this join
    private String theBigOne;
    // null row of small table
    private Row smallTableNullRow;
    /**
     * Both flags are set by getJoinConditions and must be filled before hashSmallTable and join
     * run, because they choose between hashed buckets and the single bucket at key 0.
     */
    private boolean hasEqualExp = false;
    private boolean hasNonEqualExp = false;
    // join columns in big table
    private List<String> equalsBigCols = new ArrayList<>();
    // correspond columns in small table
    private List<String> equalsSmallCols = new ArrayList<>();

    /**
     * Expects the plan under the key "data.hash.join". If that entry is absent, the cast yields
     * null and reading getTheBigOne fails with a NullPointerException.
     */
    public DataHashJoin(Map<String, Object> settings) {
        super(settings);
        this.hashJoin = (HashJoinProtos.HashJoin) settings.get("data.hash.join");
        this.theBigOne = hashJoin.getTheBigOne();
    }

    @Override public int process() {
        List<DataOperation> prevOps = getAllPrevOperations();
        DataOperation prevOp1 = prevOps.get(0);
        DataOperation prevOp2 = prevOps.get(1);
        String preOp1Name = prevOp1.operationId;
        Stream<Row> bigTableData;
        List<Row> smallTableData;
        // The input whose operationId equals theBigOne is left as a stream. The other input is
        // collected into a list so that it can be hashed and scanned again for every big row.
        if (preOp1Name.equals(theBigOne)) {
            bigTableData = prevOp1.getOutputData(this.operationId).getData();
            smallTableData = prevOp2.getOutputData(this.operationId).getData().collect(Collectors.toList());
            // The null row is built from the small side's metadata and pads unmatched big rows in
            // left and right joins.
            smallTableNullRow = Row.getNullRow(prevOp2.getOutputData(this.operationId).getMetaData());
        } else {
            bigTableData = prevOp2.getOutputData(this.operationId).getData();
            smallTableData = prevOp1.getOutputData(this.operationId).getData().collect(Collectors.toList());
            smallTableNullRow = Row.getNullRow(prevOp1.getOutputData(this.operationId).getMetaData());
        }
        // getJoinConditions must come before hashSmallTable, because hashing reads equalsSmallCols
        // and hasEqualExp.
        getJoinConditions();
        hashSmallTable(smallTableData);
        HashJoinProtos.HashJoin.JoinItems joinItems = this.hashJoin.getJoinItemsList().get(0);
        JoinTypeProtos.JoinType joinType = joinItems.getJoinType();
        Expression.ScalarExpression expression = joinItems.getNonEqualExpr();
        // The result is a lazy stream, so buckets are read only when a consumer pulls rows, which
        // is after hashSmallTable has filled them.
        Stream<Row> result = join(bigTableData, expression, joinType);

        LocalRunData outData = new LocalRunData();
        outData.setData(result);
        addOutputData(outData);
        this.processSuccess = true;
        return 0;
    }

    /**
     * Pairs each equality expression's two references into the big-side and small-side column
     * lists at the same index, so Row.hashCode and Row.compare see matching columns in order. When
     * the join item's parent id is the big table, the right reference is taken as the big column;
     * otherwise the left one is.
     */
    private void getJoinConditions() {
        HashJoinProtos.HashJoin.JoinItems joinItems = this.hashJoin.getJoinItemsList().get(0);
        List<HashJoinProtos.HashJoin.JoinItems.EqualExprs> equalExprsList = joinItems.getEqualExprsList();
        if (equalExprsList.size() > 0) {
            equalExprsList.forEach(exp -> {
                if (joinItems.hasParentId() && joinItems.getParentId().equals(theBigOne)) {
                    equalsBigCols.add(exp.getRightReference().getName());
                    equalsSmallCols.add(exp.getLeftReference().getName());
                } else {
                    equalsBigCols.add(exp.getLeftReference().getName());
                    equalsSmallCols.add(exp.getRightReference().getName());
                }
            });
            this.hasEqualExp = true;
        }
        // The non-equality flag is read on its own, so a join can have equality columns, a
        // non-equality expression, both, or neither.
        this.hasNonEqualExp = this.hashJoin.getJoinItemsList().get(0).hasNonEqualExpr();
    }

    /**
     * Example: with equalsSmallCols [k], small rows with k values 5, 5 and 7 fall into two lists
     * if the hashes of 5 and 7 differ. Rows whose hashes collide share a list and are told apart
     * later by processOnlyEqual.
     */
    private void hashSmallTable(List<Row> smallTableData) {
        if (!hasEqualExp) {
            // if not equal join
            smallHashTable.put(0, smallTableData);
            return;
        }
        for (Row row : smallTableData) {
            int hashCode = row.hashCode(this.equalsSmallCols);
            if (smallHashTable.get(hashCode) == null) {
                List<Row> values = new ArrayList<>();
                values.add(row);
                smallHashTable.put(hashCode, values);
            } else {
                List<Row> values = smallHashTable.get(hashCode);
                values.add(row);
            }
        }
    }

    /**
     * Hashes the big row over equalsBigCols, which lines up index by index with equalsSmallCols,
     * so equal keys reach the same bucket. A null result means no small row has that hash.
     */
    private List<Row> getBucket(Row bigTableRow) {
        if (this.hasEqualExp) {
            int hashCode = bigTableRow.hashCode(equalsBigCols);
            return smallHashTable.get(hashCode);
        }
        return smallHashTable.get(0);
    }

    private Stream<Row> join(Stream<Row> bigTableData, Expression.ScalarExpression nonEqualExpression,
            JoinTypeProtos.JoinType joinType) {
        // For each big row, the output is combined with every qualifying small row in its
        // bucket. Big rows with no qualifying small row are dropped.
        if (joinType == JoinTypeProtos.JoinType.InnerJoin) {
            return bigTableData.flatMap(row1 -> {
                List<Row> bucket = getBucket(row1);
                List<Row> joined = new ArrayList<>();
                if (bucket == null)
                    return joined.stream();
                for (Row row2 : bucket) {
                    boolean flag = this.process(row1, row2, nonEqualExpression);
                    if (flag) {
                        joined.add(Row.combine(row1, row2));
                    }
                }
                return joined.stream();
            }).filter(row1 -> row1 != null);
        } else if (joinType == JoinTypeProtos.JoinType.LeftJoin || joinType == JoinTypeProtos.JoinType.RightJoin) {
            // Left and right joins are handled alike: every big row produces one output row per
            // qualifying small row. If nothing qualifies, it is padded with the small table's null
            // row, so the filter never removes anything here.
            return bigTableData.flatMap(row1 -> {
                List<Row> bucket = getBucket(row1);
                if (bucket == null)
                    return Stream.of(Row.combine(row1, this.smallTableNullRow));
                List<Row> joined = new ArrayList<>();
                for (Row row2 : bucket) {
                    boolean flag = this.process(row1, row2, nonEqualExpression);
                    if (flag) {
                        joined.add(Row.combine(row1, row2));
                    }
                }
                if (!joined.isEmpty())
                    return joined.stream();
                // no matching row in the small table
                return Stream.of(Row.combine(row1, this.smallTableNullRow));
            }).filter(row1 -> row1 != null);
        } else {
            // Any other join type is rejected with an exception while join is being called, before
            // any big-table row is read.
            logger.logError("Unknown hash join type:" + joinType);
            throw new IllegalArgumentException("Unknown hash join type:" + joinType);
        }
    }

    // process equal join and non-equal join
    private boolean process(Row row1, Row row2, Expression.ScalarExpression nonEqualExpr) {
        // Evaluates one candidate pair. With no conditions every pair matches; otherwise the
        // equality columns are checked first, a mismatch ends the test, and then the non-equality
        // tree is dispatched by function name. processAnd and processOr pass each parameter back
        // in, so a nested condition such as AND(GT(a,b), EQ(c,1)) is walked depth first. An
        // expression with no function, or with an unknown name, counts as no match.
        if (!hasEqualExp && !hasNonEqualExp) {
            return true;
        }
        if (hasEqualExp && !processOnlyEqual(row1, row2)) {
            return false;
        }
        if (!hasNonEqualExp) {
            return true;
        }
        if (nonEqualExpr.hasFunction()) {
            Expression.ScalarFunction function = nonEqualExpr.getFunction();
            String funcName = function.getFunction().getName();
            switch (funcName) {
                case "AND":
                    return processAnd(row1, row2, function);
                case "OR":
                    return processOr(row1, row2, function);
                case "GT":
                    return processGT(row1, row2, function);
                case "LT":
                    return processLT(row1, row2, function);
                case "EQ":
                    return processEQ(row1, row2, function);
                default:
                    logger.logError("Unknown function name for joining: " + funcName);
                    return false;
            }
        }
        return false;
    }

    private boolean processAnd(Row row1, Row row2, Expression.ScalarFunction function) {
        // Both sides are evaluated before they are combined, so neither side short-circuits the
        // other. A parameter that is not a function evaluates to false.
        boolean left = this.process(row1, row2, function.getParameters(0));
        boolean right = this.process(row1, row2, function.getParameters(1));
        return left && right;
    }

    private boolean processOr(Row row1, Row row2, Expression.ScalarFunction function) {
        boolean left = this.process(row1, row2, function.getParameters(0));
        boolean right = this.process(row1, row2, function.getParameters(1));
        return left || right;
    }

    /**
     * The first parameter must be a column reference and the second a reference or a constant;
     * anything else returns false. getFrom decides which row holds the first column. For the big
     * table, big.left is compared with small.right; otherwise the columns are swapped into
     * Row.compare's big-then-small order and the sign is flipped, so GT(s.x, b.y) tests b.y < s.x.
     * With a constant, only the first column's row is read, as a double.
     */
    private boolean processGT(Row row1, Row row2, Expression.ScalarFunction function) {
        Expression.ScalarExpression exp1 = function.getParameters(0);
        Expression.ScalarExpression exp2 = function.getParameters(1);
        if (exp1.hasReference() && (exp2.hasReference() || exp2.hasConstant())) {
            String leftCol = exp1.getReference().getName();
            if (exp2.hasReference()) {
                String rightCol = exp2.getReference().getName();
                if (exp1.getReference().getFrom().equals(this.theBigOne)) {
                    int code = Row.compare(row1, row2, Arrays.asList(leftCol), Arrays.asList(rightCol));
                    return code > 0;
                } else {
                    int code = Row.compare(row1, row2, Arrays.asList(rightCol), Arrays.asList(leftCol));
                    return code < 0;
                }
            } else if (exp2.hasConstant()) {
                double cons = LocalRunUtils.getConstantValue(exp2.getConstant());
                if (exp1.getReference().getFrom().equals(this.theBigOne)) {
                    return row1.get(leftCol).getNumericValue() > cons;
                } else {
                    return row2.get(leftCol).getNumericValue() > cons;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors processGT with the signs reversed: LT(b.x, s.y) needs compare < 0, and LT(s.x, b.y)
     * needs compare > 0.
     */
    private boolean processLT(Row row1, Row row2, Expression.ScalarFunction function) {
        Expression.ScalarExpression exp1 = function.getParameters(0);
        Expression.ScalarExpression exp2 = function.getParameters(1);
        if (exp1.hasReference() && (exp2.hasReference() || exp2.hasConstant())) {
            String leftCol = exp1.getReference().getName();
            if (exp2.hasReference()) {
                String rightCol = exp2.getReference().getName();
                if (exp1.getReference().getFrom().equals(this.theBigOne)) {
                    int code = Row.compare(row1, row2, Arrays.asList(leftCol), Arrays.asList(rightCol));
                    return code < 0;
                } else {
                    int code = Row.compare(row1, row2, Arrays.asList(rightCol), Arrays.asList(leftCol));
                    return code > 0;
                }
            } else if (exp2.hasConstant()) {
                double cons = LocalRunUtils.getConstantValue(exp2.getConstant());
                if (exp1.getReference().getFrom().equals(this.theBigOne)) {
                    return row1.get(leftCol).getNumericValue() < cons;
                } else {
                    return row2.get(leftCol).getNumericValue() < cons;
                }
            }
        }
        return false;
    }

    /**
     * A column-to-column match needs compare == 0 whichever table the first reference names. A
     * constant is compared as a double using exact ==.
     */
    private boolean processEQ(Row row1, Row row2, Expression.ScalarFunction function) {
        Expression.ScalarExpression exp1 = function.getParameters(0);
        Expression.ScalarExpression exp2 = function.getParameters(1);
        if (exp1.hasReference() && (exp2.hasReference() || exp2.hasConstant())) {
            String leftCol = exp1.getReference().getName();
            if (exp2.hasReference()) {
                String rightCol = exp2.getReference().getName();
                if (exp1.getReference().getFrom().equals(this.theBigOne)) {
                    int code = Row.compare(row1, row2, Arrays.asList(leftCol), Arrays.asList(rightCol));
                    return code == 0;
                } else {
                    int code = Row.compare(row1, row2, Arrays.asList(rightCol), Arrays.asList(leftCol));
                    return code == 0;
                }
            } else if (exp2.hasConstant()) {
                double cons = LocalRunUtils.getConstantValue(exp2.getConstant());
                if (exp1.getReference().getFrom().equals(this.theBigOne)) {
                    return row1.get(leftCol).getNumericValue() == cons;
                } else {
                    return row2.get(leftCol).getNumericValue() == cons;
                }
            }
        }
        return false;
    }

    /**
     * Compares the pair's equality columns index by index. This is needed because buckets are
     * keyed only by hash and can hold rows with different keys.
     */
    private boolean processOnlyEqual(Row row1, Row row2) {
        int code = Row.compare(row1, row2, equalsBigCols, equalsSmallCols);
        return code == 0;
    }
}
