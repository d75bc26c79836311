/*
 * Performs a right outer merge join of two row sets in memory, in which every right row appears at
 * least once. A right row is joined with each left row of the same key that passes the left
 * filters and the pairwise conditions, or with a null left row when none does. The join override
 * packs the operator's keys, filters and conditions into a JoinParameters, runs the static merge,
 * then forwards the rows and updates the counters. Left rows whose key has no right partner are
 * dropped.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;

import java.util.List;
import java.util.Map;

public class MergeRightJoin extends DataMergeJoin {

    public MergeRightJoin(Map<String, Object> settings) {
        super(settings);
    }

    public MergeRightJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    @Override
    protected void join(LocalRunData leftData, LocalRunData rightData) {
        stats.incInputRowCount(leftData.getNumRows() + rightData.getNumRows());
        // As in the other merge joins, bytes are recorded as ten per input row, so 5 input rows
        // record 50.
        stats.incInputByteCount((leftData.getNumRows() + rightData.getNumRows()) * 10L);

        JoinParameters param = new JoinParameters();
        param.instanceId = instanceId;
        param.leftData = leftData;
        param.rightData = rightData;
        param.equalsLeftCols = equalsLeftCols;
        param.equalsRightCols = equalsRightCols;
        param.leftFilters = leftFilters;
        param.rightFilters = rightFilters;
        param.unEqualProcs = procs;
        LocalRunData output = mergeRightJoin(param);
        for (DataRow row : output) {
            addProcessedData(row);
        }
        stats.incOutputRowCount(output.getNumRows());
    }

    /**
     * Compares each block by its first row with compareKeys, so both inputs must be ordered the
     * way compareKeys compares them.
     */
    public static LocalRunData mergeRightJoin(JoinParameters params) {
        LocalRunReadIterator leftIter = params.leftData.getReadIterator();
        LocalRunReadIterator rightIter = params.rightData.getReadIterator();

        List<DataRow> leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
        List<DataRow> rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);

        // Only a left null row is needed, because left rows are never padded here.
        DataRow leftNullRow = DataRow.getNullRow(params.leftData.getMetaData());
        DataSetMeta combinedMeta = DataSetMeta.combineMeta(params.leftData.getMetaData(), params.rightData.getMetaData());
        List<Object> sharedPartData = getSharedPartitionData(params.leftData, params.rightData);
        List<Object> sharedAttachments = getSharedAttachments(params.leftData, params.rightData);
        LocalRunData ret = new LocalRunData(params.instanceId);
        ret.setMetaData(combinedMeta);

        while (!leftBlock.isEmpty() && !rightBlock.isEmpty()) {
            int result = compareKeys(leftBlock.get(0), rightBlock.get(0), params.equalsLeftCols, params.equalsRightCols);
            // A smaller left key has no right partner, so that left block is discarded without
            // output.
            if (result < 0) {
                leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
            } else if (result > 0) {
                // A right block whose key is absent on the left is emitted with null left columns.
                rightBlock.forEach(rightRow1 -> {
                    DataRow dataRow1 = DataRow.combine(leftNullRow, rightRow1, combinedMeta, sharedPartData, sharedAttachments);
                    ret.getWriteIterator().next(dataRow1);
                });
                rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
            } else {
                for (DataRow rightRow : rightBlock) {
                    // check if rightRow matches right filter
                    boolean rightPassFilter = params.rightFilters == null ? true :
                            params.rightFilters.stream().allMatch(filter -> {
                                Boolean pass = (Boolean) filter.evaluate(rightRow);
                                return pass == null ? false : pass;
                            });
                    // A right row that fails its filters is still kept, padded with a null left
                    // side, and is not tried against any left row; a null filter list counts as
                    // passing and a null filter result as failing.
                    if (!rightPassFilter) {
                        DataRow dataRow = DataRow.combine(leftNullRow, rightRow, combinedMeta, sharedPartData, sharedAttachments);
                        ret.getWriteIterator().next(dataRow);
                        continue;
                    }

                    // a null left side is supplemented only when no left row matched
                    boolean passUnEqual = false;
                    // passUnEqual is overwritten for each left row, so matched is what records
                    // whether any pair was emitted. Example: right row R with left rows L0, L1,
                    // where only L1 passes, gives L1+R and no padded row; if neither passes, only
                    // null+R is written.
                    boolean matched = false;
                    for (DataRow leftRow : leftBlock) {
                        boolean leftPassFilter = params.leftFilters == null ? true :
                                params.leftFilters.stream().allMatch(filter -> {
                                    Boolean pass = (Boolean) filter.evaluate(leftRow);
                                    return pass == null ? false : pass;
                                });
                        if (!leftPassFilter) {
                            continue;
                        }

                        DataRow leftToEval = leftRow;
                        DataRow rightToEval = rightRow;
                        // An empty condition list matches every filtered pair, and a null result
                        // counts as false.
                        passUnEqual = params.unEqualProcs.stream().allMatch(proc -> {
                            Boolean boolRes = (Boolean) proc.evaluate(leftToEval, rightToEval);
                            return boolRes == null ? false : boolRes;
                        });
                        if (passUnEqual) {
                            DataRow dataRow = DataRow.combine(leftRow, rightRow, combinedMeta, sharedPartData, sharedAttachments);
                            ret.getWriteIterator().next(dataRow);
                            matched = true;
                        }
                    }

                    if (!matched) {
                        DataRow dataRow = DataRow.combine(leftNullRow, rightRow, combinedMeta, sharedPartData, sharedAttachments);
                        ret.getWriteIterator().next(dataRow);
                    }
                }

                // Both sides advance after an equal-key block; left rows that never matched are
                // not emitted.
                leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
                rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
            }
        }

        // Leftover right rows, first from the pending block and then straight from the iterator,
        // are padded with null left columns, while leftover left rows are dropped.
        rightBlock.forEach(rightRow1 -> {
            DataRow dataRow1 = DataRow.combine(leftNullRow, rightRow1, combinedMeta, sharedPartData, sharedAttachments);
            ret.getWriteIterator().next(dataRow1);
        });

        while (rightIter.hasNext()) {
            DataRow rightRow = rightIter.next();
            DataRow dataRow = DataRow.combine(leftNullRow, rightRow, combinedMeta, sharedPartData, sharedAttachments);
            ret.getWriteIterator().next(dataRow);
        }

        // Flush is called once, after the last right row is written and before join iterates the
        // result.
        ret.getWriteIterator().flush();
        return ret;
    }
}
