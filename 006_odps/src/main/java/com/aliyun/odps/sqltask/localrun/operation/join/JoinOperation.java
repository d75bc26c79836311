/*
 * Picks and builds the concrete merge or hash join operation from the plan settings, and gives its
 * subclasses shared helpers. The factory reads the join proto stored under a setting key. It
 * chooses a class by the number of join items and, for a single item, by its join type. The
 * helpers compile filter expressions into evaluators and test a row against one side's filters.
 * They also merge the partition data and attachments of the two inputs into the lists each joined
 * row carries, and compare a left and right row's join keys so that NULL keys never match.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.JoinTypeProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.localrun.operation.DataOperation;
import com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class JoinOperation extends DataOperation {
    public JoinOperation(Map<String, Object> settings) {
        super(settings);
    }

    public JoinOperation(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    /**
     * The hash join key is checked first, so settings holding both protos build a hash join. When
     * neither is present the failure is logged and the caller gets null rather than an exception.
     */
    public static JoinOperation createJoinOperation(Map<String, Object> settings) {
        if (settings.get("data.hash.join") != null) {
            return createHashJoinOperation(settings);
        } else if (settings.get("data.merge.join") != null) {
            return createMergeJoinOperation(settings);
        } else {
            DataOperation.logger.logError("Failed to create join operation");
            return null;
        }
    }

    private static JoinOperation createHashJoinOperation(Map<String, Object> settings) {
        HashJoinProtos.HashJoin hashJoin = (HashJoinProtos.HashJoin) settings.get("data.hash.join");
        // More than one join item goes to a single multi-way class whatever the item types. Zero
        // items, or one item of a join type not listed below, fall through to the exception at the
        // end.
        if (hashJoin.getJoinItemsCount() > 1) {
            return new MultiWayHashJoin(settings);
        } else if (hashJoin.getJoinItemsCount() == 1) {
            HashJoinProtos.HashJoin.JoinItems joinItem = hashJoin.getJoinItems(0);
            if (joinItem.getJoinType() == JoinTypeProtos.JoinType.InnerJoin) {
                return new HashInnerJoin(settings);
            } else if (joinItem.getJoinType() == JoinTypeProtos.JoinType.LeftJoin) {
                return new HashLeftJoin(settings);
            } else if (joinItem.getJoinType() == JoinTypeProtos.JoinType.RightJoin) {
                return new HashRightJoin(settings);
            } else if (joinItem.getJoinType() == JoinTypeProtos.JoinType.FullOuterJoin) {
                return new HashOuterJoin(settings);
            } else if (joinItem.getJoinType() == JoinTypeProtos.JoinType.LeftSemiJoin
                    || joinItem.getJoinType() == JoinTypeProtos.JoinType.AntiLeftSemiJoin) {
                return new HashLeftSemiJoin(settings);
            }
        }
        throw new IllegalArgumentException("Failed to create hash join operation for: " + hashJoin);
    }

    private static JoinOperation createMergeJoinOperation(Map<String, Object> settings) {
        MergeJoinProtos.MergeJoin mergeJoin = (MergeJoinProtos.MergeJoin) settings.get("data.merge.join");
        if (mergeJoin.getJoinItemsList().size() > 1) {
            return new MultiWayMergeJoin(settings);
        } else if (mergeJoin.getJoinItemsList().size() == 1) {
            MergeJoinProtos.MergeJoin.JoinItems joinItem = mergeJoin.getJoinItems(0);
            if (joinItem.getJoinType() == JoinTypeProtos.JoinType.InnerJoin) {
                return new MergeInnerJoin(settings);
            } else if (joinItem.getJoinType() == JoinTypeProtos.JoinType.LeftJoin) {
                return new MergeLeftJoin(settings);
            } else if (joinItem.getJoinType() == JoinTypeProtos.JoinType.RightJoin) {
                return new MergeRightJoin(settings);
            } else if (joinItem.getJoinType() == JoinTypeProtos.JoinType.FullOuterJoin) {
                return new MergeOuterJoin(settings);
            } else if (joinItem.getJoinType() == JoinTypeProtos.JoinType.LeftSemiJoin
                    || joinItem.getJoinType() == JoinTypeProtos.JoinType.AntiLeftSemiJoin) {
                // MergeLeftSemiJoin reads the join type again in its constructor and sets antiJoin
                // for AntiLeftSemiJoin, so both types share this class.
                return new MergeLeftSemiJoin(settings);
            }
        }

        throw new IllegalArgumentException("Failed to create merge join operation for: " + mergeJoin);

    }

    /** The processor with its code generated and built, ready to evaluate. */
    protected static ScalarExpressionProcessor built(ScalarExpressionProcessor proc) {
        // generateCode runs before buildCode, and both must finish before evaluate is called on
        // the processor.
        proc.generateCode();
        proc.buildCode();
        return proc;
    }

    /** A join item's left or right filters, compiled against that side's meta. */
    protected static List<ScalarExpressionProcessor> built(List<Expression.ScalarExpression> filters, DataSetMeta meta) {
        // Each filter gets its own processor; an empty filter list yields an empty list, which
        // passes treats as a pass for every row.
        return filters.stream().map(flt -> built(new ScalarExpressionProcessor(flt, meta))).collect(Collectors.toList());
    }

    /** A row passes its side's filters when each gives true; a NULL counts as false. */
    protected static boolean passes(List<ScalarExpressionProcessor> filters, DataRow row) {
        // With no filters allMatch returns true; with filters giving true and NULL the row fails.
        return filters.stream().allMatch(flt -> Boolean.TRUE.equals(flt.evaluate(row)));
    }

    protected static List<Object> getSharedPartitionData(LocalRunData leftData, LocalRunData rightData) {
        // The shared list is built only when both inputs have non-empty partition data; otherwise
        // the result is null, not an empty list. Left entries come first, so left [p1] and right
        // [p2, p3] give [p1, p2, p3].
        if (leftData.getPartitionData() != null && !leftData.getPartitionData().isEmpty()
                && rightData.getPartitionData() != null && !rightData.getPartitionData().isEmpty()) {
            List<Object> ret = new ArrayList<>();
            if (leftData.getPartitionData() != null) {
                ret.addAll(leftData.getPartitionData());
            }
            if (rightData.getPartitionData() != null) {
                ret.addAll(rightData.getPartitionData());
            }
            return ret;
        } else {
            return null;
        }
    }

    protected static List<Object> getSharedAttachments(LocalRunData leftData, LocalRunData rightData) {
        // Same rule as for partition data: null unless both inputs have attachments, otherwise the
        // left's followed by the right's.
        if (leftData.getAttachments() != null && !leftData.getAttachments().isEmpty()
                && rightData.getAttachments() != null && !rightData.getAttachments().isEmpty()) {
            List<Object> ret = new ArrayList<>();
            if (leftData.getAttachments() != null) {
                ret.addAll(leftData.getAttachments());
            }
            if (rightData.getAttachments() != null) {
                ret.addAll(rightData.getAttachments());
            }
            return ret;
        } else {
            return null;
        }

    }

    /**
     * Compares the join keys of two rows as DataRow.compareByCols does, except that keys equal
     * with a NULL among them do not match, as in SQL: the left row then counts as the smaller.
     */
    protected static int compareKeys(DataRow leftRow, DataRow rightRow, List<ColumnMeta> leftCols,
        List<ColumnMeta> rightCols) {
        int result = DataRow.compareByCols(leftRow, rightRow, leftCols, rightCols);
        // Example: left key (1, NULL) against right key (1, NULL) compares equal but returns -1,
        // so the merge loops advance the left block. An inner or semi join then drops those rows,
        // a left join pads them with nulls and an anti join keeps them.
        return result == 0 && leftCols.stream().anyMatch(col -> leftRow.getData(col) == null) ? -1 : result;
    }
}
