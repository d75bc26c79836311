/*
 * Joins two upstream outputs by walking both row lists at once with two indexes, using the first
 * operation as the left side and the second as the right, and comparing them on paired equality
 * columns. process collects both inputs, builds null rows for padding, reads the key columns and
 * join type from the first join item, and publishes the joined rows with metadata that merges both
 * schemas. join advances whichever side has the smaller key, cross-joins runs of equal keys, and
 * pads unmatched rows for outer joins. The walk assumes both lists are sorted ascending on their
 * key columns.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.JoinTypeProtos;
import alsario.odps.pot.MergeJoinProtos;

import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.Row;
import com.aliyun.odps.sqltask.localrun.operation.util.merge.MergeUtils;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataMergeJoin extends DataOperation {

    private static Logger logger = ConsoleLogger.createLogger();

    // meta model of merge join
    private MergeJoinProtos.MergeJoin mergeJoin;

    // null row of left table
    private Row leftNullRow;

    // null row of right table
    private Row rightNullRow;

    public DataMergeJoin(Map<String, Object> settings) {
        super(settings);
        this.mergeJoin = (MergeJoinProtos.MergeJoin) settings.get("data.merge.join");
    }

    @Override
    public int process() {
        List<DataOperation> prevOps = getAllPrevOperations();

        DataOperation prevOp1 = prevOps.get(0);
        DataOperation prevOp2 = prevOps.get(1);
        TableMeta meta1 = prevOp1.getOutputData(this.operationId).getMetaData();
        TableMeta meta2 = prevOp2.getOutputData(this.operationId).getMetaData();

        // The null rows are built before the join because the outer join types pad the missing
        // side with them.
        leftNullRow = Row.getNullRow(meta1);
        rightNullRow = Row.getNullRow(meta2);

        List<Row> leftList = prevOp1.getOutputData(this.operationId).getData().collect(Collectors.toList());
        List<Row> joinList = prevOp2.getOutputData(this.operationId).getData().collect(Collectors.toList());

        List<String> equalExprsLeft = new ArrayList<>();
        List<String> equalExprsRight = new ArrayList<>();
        // The i-th left column pairs with the i-th right column, so Row.compare checks them as one
        // composite key.
        this.mergeJoin.getJoinItemsList().get(0).getEqualExprsList().forEach(exp -> {
            equalExprsLeft.add(exp.getLeftReference().getName());
            equalExprsRight.add(exp.getRightReference().getName());
        });
        JoinTypeProtos.JoinType joinType = this.mergeJoin.getJoinItemsList().get(0).getJoinType();

        List<Row> result = this.join(leftList, joinList, equalExprsLeft, equalExprsRight, joinType);

        LocalRunData outData = new LocalRunData();
        outData.setMetaData(MergeUtils.mergeTableMeta(prevOp1.getOutputData(this.operationId).getMetaData(), prevOp2.getOutputData(this.operationId).getMetaData()));
        outData.setData(result.stream());
        addOutputData(outData);
        this.processSuccess = true;

        return 0;
    }

    /**
     * Example for an inner join on one key, with left keys [1,2,2] and right keys [2,2,3]. Since 1
     * < 2, i moves to 1. Then 2 == 2 finds a left run ending at 3 and a right run ending at 2,
     * which emits four combined rows. i reaches the end and the main loop stops; the trailing
     * right row 3 is kept only for right and full outer joins.
     */
    private List<Row> join(List<Row> leftData, List<Row> rightData, List<String> cols1, List<String> cols2, JoinTypeProtos.JoinType joinType) {
        int i = 0, j = 0;
        List<Row> result = new ArrayList<>();
        while (i < leftData.size() && j < rightData.size()) {
            int compare = Row.compare(leftData.get(i), rightData.get(j), cols1, cols2);
            if (compare == 0 && (joinType == JoinTypeProtos.JoinType.InnerJoin || joinType == JoinTypeProtos.JoinType.LeftJoin
                    || joinType == JoinTypeProtos.JoinType.RightJoin || joinType == JoinTypeProtos.JoinType.FullOuterJoin)) {
                // Each run is measured against the first row of the run on the other side: iEnd
                // scans left rows equal to rightData[j], and jEnd scans right rows equal to
                // leftData[i].
                int iEnd = i, jEnd = j;
                while (iEnd < leftData.size() && Row.compare(leftData.get(iEnd), rightData.get(j), cols1, cols2) == 0) {
                    iEnd++;
                }
                while (jEnd < rightData.size() && Row.compare(leftData.get(i), rightData.get(jEnd), cols1, cols2) == 0) {
                    jEnd++;
                }
                for (int a = i; a < iEnd; a++) {
                    for (int b = j; b < jEnd; b++) {
                        result.add(Row.combine(leftData.get(a), rightData.get(b)));
                    }
                }
                // Both indexes jump past their runs, so each pair of runs is combined exactly
                // once.
                i = iEnd;
                j = jEnd;
                continue;
            }
            // When compare > 0 the right key is smaller, so that right row has no partner among
            // the remaining left rows and is skipped or padded. When compare < 0 the same holds
            // for the left row.
            if (joinType == JoinTypeProtos.JoinType.InnerJoin) {
                if (compare == 0) {
                    // Runs of equal keys are paired above as a full cross product.
                    result.add(Row.combine(leftData.get(i++), rightData.get(j++)));
                } else if (compare > 0) {
                    j++;
                } else {
                    i++;
                }
            } else if (joinType == JoinTypeProtos.JoinType.LeftJoin) {
                if (compare == 0) {
                    result.add(Row.combine(leftData.get(i++), rightData.get(j++)));
                } else if (compare > 0) {
                    j++;
                } else {
                    result.add(Row.combine(leftData.get(i++), rightNullRow));
                }
            } else if (joinType == JoinTypeProtos.JoinType.RightJoin) {
                if (compare == 0) {
                    result.add(Row.combine(leftData.get(i++), rightData.get(j++)));
                } else if (compare > 0) {
                    result.add(Row.combine(leftNullRow, rightData.get(j++)));
                } else {
                    i++;
                }
            } else if (joinType == JoinTypeProtos.JoinType.FullOuterJoin) {
                if (compare == 0) {
                    result.add(Row.combine(leftData.get(i++), rightData.get(j++)));
                } else if (compare > 0) {
                    result.add(Row.combine(leftNullRow, rightData.get(j++)));
                } else {
                    result.add(Row.combine(leftData.get(i++), rightNullRow));
                }
            } else if (joinType == JoinTypeProtos.JoinType.LeftSemiJoin | joinType == JoinTypeProtos.JoinType.AntiLeftSemiJoin) {
                if (compare == 0) {
                    result.add(leftData.get(i++));
                } else if (compare > 0) {
                    j++;
                } else {
                    i++;
                }
            } else {
                // Advancing both indexes lets an unrecognised join type reach the end of the loop
                // instead of repeating the same comparison.
                i++;
                j++;
                logger.logWarning("invalid merge join type : " + joinType.name());
            }
        }
        // Once one side runs out, the rows left on the other side have no match. They are padded
        // only for the outer join types that keep that side.
        while (i < leftData.size()) {
            if (joinType == JoinTypeProtos.JoinType.LeftJoin || joinType == JoinTypeProtos.JoinType.FullOuterJoin) {
                result.add(Row.combine(leftData.get(i), rightNullRow));
            }
            i++;
        }
        while (j < rightData.size()) {
            if (joinType == JoinTypeProtos.JoinType.RightJoin || joinType == JoinTypeProtos.JoinType.FullOuterJoin) {
                result.add(Row.combine(leftNullRow, rightData.get(j)));
            }
            j++;
        }
        // The anti semi join reuses the semi-join matches. Removing rows equal to a matched row
        // from the left list leaves the left rows that had no partner, and that list itself
        // becomes the result.
        if (joinType == JoinTypeProtos.JoinType.AntiLeftSemiJoin) {
            leftData.removeAll(result);
            result = leftData;
        }
        return result;
    }
}
