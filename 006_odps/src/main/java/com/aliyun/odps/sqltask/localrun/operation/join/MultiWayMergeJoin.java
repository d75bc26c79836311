/*
 * Joins a chain of inputs left to right by merge join, and each step's result becomes the left
 * side of the next step. setupLocalRunData must run first. For each join item it precomputes the
 * equal-key columns on each side, the compiled side filters and the non-equal conditions, and it
 * tracks the running schema that it publishes as output. process then starts from the leftmost
 * parent's data. For each join item it packs the precomputed parts into JoinParameters and
 * dispatches on the join type to the matching merge routine.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.ExpressionProtos;
import alsario.odps.JoinTypeProtos;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MultiWayMergeJoin extends JoinOperation {
    protected MergeJoinProtos.MergeJoin mergeJoin;
    /**
     * These arrays are indexed by join item; entry i serves the step that joins the running result
     * with join item i's parent.
     */
    protected List<ColumnMeta>[] equalLeftCols;
    protected List<ColumnMeta>[] equalRightCols;
    protected List<ScalarExpressionProcessor>[] leftFilters;
    protected List<ScalarExpressionProcessor>[] rightFilters;
    // add element for each join
    protected List<ScalarExpressionProcessor>[] unEqualProcs;
    protected int inputCount;
    protected int joinCount;

    public MultiWayMergeJoin(Map<String, Object> settings) {
        super(settings);
        mergeJoin = (MergeJoinProtos.MergeJoin) settings.get("data.merge.join");
    }

    /**
     * Picks the first merge join operator in the execution plan whose id equals operationId;
     * Optional.get throws NoSuchElementException when none matches.
     */
    public MultiWayMergeJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
        this.mergeJoin = pot.getPot().getTasksList().stream()
                .flatMap(task -> task.getOperatorTreeList().stream())
                .filter(op -> op.hasMergeJoin() && op.getMergeJoin().getId().equals(operationId))
                .map(op -> op.getMergeJoin())
                .findFirst()
                .get();
    }

    @Override
    public int process() {
        stats.opStart();
        LocalRunData curResult = getInputData(mergeJoin.getLeftMostParent().getParentId());
        stats.incInputRowCount(curResult.getNumRows());
        // Byte counts are estimated as 10 bytes per row rather than measured, for the inputs here
        // and for the output below.
        stats.incInputByteCount(curResult.getNumRows() * 10L);

        for (int i = 0; i < joinCount; i++) {
            MergeJoinProtos.MergeJoin.JoinItems joinItem = mergeJoin.getJoinItems(i);
            LocalRunData rightData = getInputData(joinItem.getParentId());
            stats.incInputRowCount(rightData.getNumRows());
            stats.incInputByteCount(rightData.getNumRows() * 10L);

            JoinParameters param = new JoinParameters();
            param.instanceId = instanceId;
            param.leftData = curResult;
            param.rightData = rightData;
            param.equalsLeftCols = equalLeftCols[i];
            param.equalsRightCols = equalRightCols[i];
            param.leftFilters = leftFilters[i];
            param.rightFilters = rightFilters[i];
            param.unEqualProcs = unEqualProcs[i];
            // antiJoin is set only for the two semi-join types, which share one routine and differ
            // only by this flag.
            if (joinItem.getJoinType() == JoinTypeProtos.JoinType.LeftSemiJoin
                    || joinItem.getJoinType() == JoinTypeProtos.JoinType.AntiLeftSemiJoin) {
                param.antiJoin = joinItem.getJoinType() == JoinTypeProtos.JoinType.AntiLeftSemiJoin;
            }

            // invoke related merge join
            switch (joinItem.getJoinType()) {
                case InnerJoin:
                    curResult = MergeInnerJoin.mergeInnerJoin(param);
                    break;
                case LeftJoin:
                    curResult = MergeLeftJoin.mergeLeftJoin(param);
                    break;
                case LeftSemiJoin:
                case AntiLeftSemiJoin:
                    curResult = MergeLeftSemiJoin.mergeLeftSemiJoin(param);
                    break;
                case FullOuterJoin:
                    curResult = MergeOuterJoin.mergeOuterJoin(param);
                    break;
                case RightJoin:
                    curResult = MergeRightJoin.mergeRightJoin(param);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown join type for multi-way merge join: "
                            + joinItem.getJoinType());
            }
        }

        // Each row of the last step's result is passed on, and flushOutput runs after the whole
        // result has been added.
        for (DataRow row : curResult) {
            addProcessedData(row);
        }

        stats.incOutputRowCount(curResult.getNumRows());
        stats.incOutputByteCount(curResult.getNumRows() * 10L);

        flushOutput();

        stats.opEnd();
        processSuccess = true;
        return 0;
    }

    @Override
    public void setupLocalRunData() {
        pullData();
        inputCount = prevOperations.size();
        joinCount = mergeJoin.getJoinItemsCount();

        equalLeftCols = new ArrayList[joinCount];
        equalRightCols = new ArrayList[joinCount];
        leftFilters = new ArrayList[joinCount];
        rightFilters = new ArrayList[joinCount];
        unEqualProcs = new ArrayList[joinCount];

        // curMeta is the running left schema. It starts as the leftmost parent's schema and
        // becomes the combined schema after each inner, left, full outer or right join, while semi
        // and anti semi joins leave it unchanged.
        DataSetMeta curMeta = getInputData(mergeJoin.getLeftMostParent().getParentId()).getMetaData();
        for (int i = 0; i < mergeJoin.getJoinItemsList().size(); ++i) {
            MergeJoinProtos.MergeJoin.JoinItems joinItem = this.mergeJoin.getJoinItems(i);
            DataSetMeta leftMata = curMeta;
            DataSetMeta rightMeta = getInputData(joinItem.getParentId()).getMetaData();

            if (joinItem.getJoinType() == JoinTypeProtos.JoinType.InnerJoin
                    || joinItem.getJoinType() == JoinTypeProtos.JoinType.LeftJoin
                    || joinItem.getJoinType() == JoinTypeProtos.JoinType.FullOuterJoin
                    || joinItem.getJoinType() == JoinTypeProtos.JoinType.RightJoin) {
                DataSetMeta combineMetaMeta = DataSetMeta.combineMeta(leftMata, rightMeta);
                curMeta = combineMetaMeta;
            }

            // Equal expression k pairs left column k with right column k, so both lists keep the
            // order of the expressions.
            equalLeftCols[i] = mergeJoin.getJoinItems(i).getEqualExprsList().stream().map(exp -> {
                        ExpressionProtos.Reference ref = exp.getLeftReference();
                        return new ColumnMeta(ref.getFrom(), ref.getName());
                    }
            ).collect(Collectors.toList());

            equalRightCols[i] = mergeJoin.getJoinItems(i).getEqualExprsList().stream().map(exp -> {
                        ExpressionProtos.Reference ref = exp.getRightReference();
                        return new ColumnMeta(ref.getFrom(), ref.getName());
                    }
            ).collect(Collectors.toList());

            // Each side's filters are compiled against that side's own schema, not the combined
            // one; a join condition sees both, as the merge join passes a left and a right row.
            leftFilters[i] = built(joinItem.getLeftFiltersList(), leftMata);

            rightFilters[i] = built(joinItem.getRightFiltersList(), rightMeta);
            // create join conditions
            unEqualProcs[i] = joinItem.getNonEqualExprsList().stream().map(exp ->
                    built(new ScalarExpressionProcessor(exp, leftMata, rightMeta))).collect(Collectors.toList());
        }

        // The schema reached after the last join item is published as this operator's output.
        this.outputMeta = curMeta;
        pushMetaData();
        dataSetup = true;
    }
}
