/*
 * Runs a left outer merge join: every left row appears at least once. It is joined with each right
 * row whose key matches and that passes the side filters and non-equality conditions, or padded
 * with the right side's all-null row when none does. join packs the operation's state into a
 * JoinParameters, passes it to the static mergeLeftJoin, then forwards each result row to the
 * output. Both inputs are walked block by block, comparing the first row of each block.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;

import java.util.List;
import java.util.Map;

public class MergeLeftJoin extends DataMergeJoin {
    public MergeLeftJoin(Map<String, Object> settings) {
        super(settings);
    }

    public MergeLeftJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    @Override
    protected void join(LocalRunData leftData, LocalRunData rightData) {
        stats.incInputRowCount(leftData.getNumRows() + rightData.getNumRows());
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
        LocalRunData output = mergeLeftJoin(param);

        for (DataRow row : output) {
            addProcessedData(row);
        }
        stats.incOutputRowCount(output.getNumRows());
    }

    public static LocalRunData mergeLeftJoin(JoinParameters params) {
        LocalRunReadIterator leftIter = params.leftData.getReadIterator();
        LocalRunReadIterator rightIter = params.rightData.getReadIterator();
        List<DataRow> leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
        List<DataRow> rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);

        // One null row, built from the right input's meta, is reused for every unmatched left row.
        DataRow rightNullRow = DataRow.getNullRow(params.rightData.getMetaData());
        DataSetMeta combinedMeta = DataSetMeta.combineMeta(params.leftData.getMetaData(),
                params.rightData.getMetaData());
        List<Object> sharedPartData = getSharedPartitionData(params.leftData, params.rightData);
        List<Object> sharedAttachments = getSharedAttachments(params.leftData, params.rightData);

        LocalRunData ret = new LocalRunData(params.instanceId);
        ret.setMetaData(combinedMeta);

        while (!leftBlock.isEmpty() && !rightBlock.isEmpty()) {
            int result = compareKeys(leftBlock.get(0), rightBlock.get(0), params.equalsLeftCols, params.equalsRightCols);

            // A left key smaller than the current right block, including one holding a NULL, has
            // no match on the right. The whole left block is therefore padded and the left side
            // advances.
            if (result < 0) {
                leftBlock.forEach((leftRow) -> {
                    DataRow dataRow = DataRow.combine(leftRow, rightNullRow, combinedMeta, sharedPartData, sharedAttachments);
                    ret.getWriteIterator().next(dataRow);
                });
                leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
            } else if (result > 0) {
                rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
            }  else {
                for (DataRow leftRow : leftBlock) {
                    // passUnEqual is overwritten for each right row; only matched decides the null
                    // padding.
                    boolean passUnEqual = false;
                    // a left row gets the null row only if no right row of the block matched it
                    boolean matched = false;
                    for (DataRow rightRow : rightBlock) {
                        final DataRow leftToEval = leftRow;
                        final DataRow rightToEval = rightRow;
                        // Unlike the inner join, unEqualProcs and the side filters are used
                        // without a null check, so they must be non-null (an empty list passes
                        // every pair). A pair failing a side's filter does not match.
                        passUnEqual = passes(params.leftFilters, leftToEval) && passes(params.rightFilters, rightToEval)
                            && params.unEqualProcs.stream().allMatch((proc) -> {
                            Boolean boolRes = (Boolean)proc.evaluate(leftToEval, rightToEval);
                            return boolRes == null ? false : boolRes.booleanValue();
                        });
                        // A left row matching 2 of 3 right rows yields 2 joined rows and no
                        // null-padded row.
                        if (passUnEqual) {
                            matched = true;
                            DataRow dataRow = DataRow.combine(leftRow, rightRow, combinedMeta, sharedPartData, sharedAttachments);
                            ret.getWriteIterator().next(dataRow);
                        }
                    }
                    // This also covers a left row that fails the left filters: it matches nothing
                    // and is still written once, padded with nulls.
                    if (!matched) {
                        DataRow dataRow = DataRow.combine(leftRow, rightNullRow, combinedMeta, sharedPartData, sharedAttachments);
                        ret.getWriteIterator().next(dataRow);
                    }
                }
                leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
                rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
            }
        }

        // Once the right side runs out, the left block in hand and every left row still in the
        // iterator are padded. Right rows left over are never written.
        leftBlock.forEach((leftRow) -> {
            DataRow dataRow = DataRow.combine(leftRow, rightNullRow, combinedMeta, sharedPartData, sharedAttachments);
            ret.getWriteIterator().next(dataRow);
        });
        while (leftIter.hasNext()) {
            DataRow leftRow = leftIter.next();
            DataRow dataRow = DataRow.combine(leftRow, rightNullRow, combinedMeta, sharedPartData, sharedAttachments);
            ret.getWriteIterator().next(dataRow);
        }
        // flush runs once after the last write, before the result is returned to join and
        // iterated.
        ret.getWriteIterator().flush();
        return ret;
    }
}
