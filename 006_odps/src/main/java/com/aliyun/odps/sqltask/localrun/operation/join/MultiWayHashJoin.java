/*
 * Joins a chain of inputs left to right with in-memory hash joins, one of which may be marked as
 * the big input. setupLocalRunData records the input ids in join order (leftmost parent first,
 * then each join item's parent), finds the big input's position and publishes the combined schema;
 * process must run after it. process then folds the inputs together. While the running result is
 * small, joinSmallTables hashes the next input. The step that brings in the big input uses
 * smallJoinBig, which hashes the running result and streams the big one, and every later step uses
 * bigJoinSmall. Join item i-1 describes the step that adds input i, and the final result is
 * counted and passed on as output.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.JoinTypeProtos;
import alsario.odps.pot.HashJoinProtos;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MultiWayHashJoin extends JoinOperation {
    /**
     * Join description read from the "data.hash.join" setting; it supplies the join items, the
     * leftmost parent and the id of the big input.
     */
    private HashJoinProtos.HashJoin hashJoin;
    /**
     * Position of the big input in prevIds; it stays -1 when no input id equals the big one, and
     * then every step uses joinSmallTables.
     */
    private int bigDataIndex = -1;
    /**
     * Input ids in join order, filled by setupLocalRunData; index 0 is the leftmost parent and
     * index i is the parent of join item i-1.
     */
    private List<String> prevIds = new ArrayList<>();

    public MultiWayHashJoin(Map<String, Object> settings) {
        super(settings);
        hashJoin = (HashJoinProtos.HashJoin) settings.get("data.hash.join");
    }

    @Override
    public int process() {
        stats.opStart();

        // Input statistics: the big input is counted by its row count alone, while each other
        // input is read in full to count both its rows and its bytes.
        for (String prvId : prevIds) {
            if (prvId.equals(hashJoin.getTheBigOne())) {
                stats.incInputRowCount(inputData.get(hashJoin.getTheBigOne()).get(0).getNumRows());
            } else {
                LocalRunData curData = inputData.get(prvId).get(0);
                List<DataRow> allRows = curData.getReadIterator().readAllRows();

                stats.incInputRowCount(allRows.size());
                stats.incInputByteCount(DataRow.getByteCount(allRows));
            }
        }

        LocalRunData curResult = inputData.get(prevIds.get(0)).get(0);
        // Example with inputs A, B, C where B is the big one: bigDataIndex is 1, so step 1 is
        // smallJoinBig(A, B) and step 2 is bigJoinSmall(AB, C); with A as the big one every step
        // is bigJoinSmall, and with none every step is joinSmallTables.
        boolean curResultBig = bigDataIndex == 0;

        for (int i = 1; i < prevIds.size(); i++) {
            if (!curResultBig) {
                if (i == bigDataIndex) {
                    // small join big
                    curResult = smallJoinBig(curResult, inputData.get(prevIds.get(i)).get(0),
                            hashJoin.getJoinItems(i - 1));
                    curResultBig = true;
                } else {
                    curResult = joinSmallTables(curResult, inputData.get(prevIds.get(i)).get(0),
                            hashJoin.getJoinItems(i - 1));
                }
            } else {
                // big join small
                curResult = bigJoinSmall(curResult, inputData.get(prevIds.get(i)).get(0),
                        hashJoin.getJoinItems(i - 1));
            }
        }

        // Each row of the final result is counted and handed to addProcessedData, and flushOutput
        // runs only after the last one.
        LocalRunReadIterator resultIter = curResult.getReadIterator();
        while (resultIter.hasNext()) {
            DataRow dataRow = resultIter.next();
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(dataRow.getByteCount());
            addProcessedData(dataRow);
        }

        flushOutput();

        stats.opEnd();
        processSuccess = true;
        return 0;
    }

    /**
     * Inner or left join that hashes the right input and scans the left. Only pairs that match on
     * every equal expression, pass their sides' filters and pass the non-equal expression are
     * emitted; unmatched right rows are dropped, and so are unmatched left rows unless the join is
     * a left join.
     */
    private LocalRunData joinSmallTables(LocalRunData leftData, LocalRunData rightData,
                                         HashJoinProtos.HashJoin.JoinItems joinItem) {
        // build hash table
        List<ColumnMeta> leftCols = joinItem.getEqualExprsList().stream().map(exp -> exp.getLeftReference())
                .map(ref -> {
                    return new ColumnMeta(ref.getFrom(), ref.getName());
                }).collect(Collectors.toList());
        List<DataRow> rightRows = rightData.getReadIterator().readAllRows();
        List<ColumnMeta> rightCols = joinItem.getEqualExprsList().stream().map(exp -> exp.getRightReference())
                .map(ref -> {
                    return new ColumnMeta(ref.getFrom(), ref.getName());
                }).collect(Collectors.toList());
        // With no equal expressions there is no hash table, and every right row becomes a
        // candidate for each left row.
        HashMap<Integer, List<DataRow>> rightHashTable = joinItem.getEqualExprsCount() == 0 ? null : buildHashTable(
                rightRows, rightCols);

        DataSetMeta outMeta = DataSetMeta.combineMeta(leftData.getMetaData(), rightData.getMetaData());
        LocalRunData resultData = new LocalRunData(instanceId);
        resultData.setMetaData(outMeta);

        // The non-equal expression is compiled once against both sides' schemas, with generateCode
        // before buildCode, and is then evaluated once per candidate pair.
        ScalarExpressionProcessor unEqualProc = (!joinItem.hasNonEqualExpr() ? null : new ScalarExpressionProcessor(
                joinItem.getNonEqualExpr(), leftData.getMetaData(), rightData.getMetaData()));
        if (unEqualProc != null) {
            unEqualProc.generateCode();
            unEqualProc.buildCode();
        }
        List<ScalarExpressionProcessor> leftFilters = built(joinItem.getLeftFiltersList(), leftData.getMetaData());
        List<ScalarExpressionProcessor> rightFilters = built(joinItem.getRightFiltersList(), rightData.getMetaData());
        List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
        List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);

        // a left join keeps a left row without a match, with the null right row
        DataRow rightNullRow = joinItem.getJoinType() != JoinTypeProtos.JoinType.LeftJoin ? null
                : DataRow.getNullRow(rightData.getMetaData());

        // scan left table
        LocalRunReadIterator readIter = leftData.getReadIterator();
        while (readIter.hasNext()) {
            DataRow leftRow = readIter.next();
            int hashCode = leftRow.hashCode(leftCols);
            // The hash table is keyed only by the hash, so rows with different keys can share a
            // bucket; the exact column comparison below removes those. A null bucket means no
            // right row has this hash.
            List<DataRow> hashCandidates = (rightHashTable == null ? rightRows : rightHashTable.get(hashCode));

            // The left filter is part of the pair check, so a left row that fails it gets no
            // candidates and, in a left join, is still written once with the null right row.
            List<DataRow> equalCandidate = hashCandidates == null ? new ArrayList<>() : hashCandidates.stream()
                    .filter(rightRow -> compareKeys(leftRow, rightRow, leftCols, rightCols) == 0
                            && passes(leftFilters, leftRow) && passes(rightFilters, rightRow)).collect(
                            Collectors.toList());

            List<DataRow> unEqualCandidate =
                    (!joinItem.hasNonEqualExpr() ? equalCandidate : equalCandidate.stream()
                            .filter(rightRow -> (boolean) unEqualProc.evaluate(leftRow, rightRow)).collect(
                                    Collectors.toList()));

            if (unEqualCandidate.isEmpty()) {
                if (rightNullRow != null) {
                    resultData.getWriteIterator().next(
                        DataRow.combine(leftRow, rightNullRow, outMeta, sharedPartData, sharedAttachments));
                }
                continue;
            }

            unEqualCandidate.forEach(rightRow -> resultData.getWriteIterator().next(
                    DataRow.combine(leftRow, rightRow, outMeta, sharedPartData, sharedAttachments)));
        }

        // The writer is flushed once, after the last left row, before the data is handed on as the
        // next step's left input.
        resultData.getWriteIterator().flush();
        return resultData;
    }

    /**
     * Handles the step that brings in the big input. The running result on the left is read in
     * full and hashed, and the big input on the right is streamed row by row. One combined row is
     * written for each matching left row, and a right row with no match is skipped, so only
     * matched pairs appear in the result.
     */
    private LocalRunData smallJoinBig(LocalRunData leftData, LocalRunData rightData,
                                      HashJoinProtos.HashJoin.JoinItems joinItem) {

        // build hash table
        List<DataRow> leftRows = leftData.getReadIterator().readAllRows();
        List<ColumnMeta> leftCols = joinItem.getEqualExprsList().stream().map(exp -> exp.getLeftReference())
                .map(ref -> {
                    return new ColumnMeta(ref.getFrom(), ref.getName());
                }).collect(Collectors.toList());
        HashMap<Integer, List<DataRow>> leftHashTable = (joinItem.getEqualExprsCount() == 0 ? null : buildHashTable(
                leftRows, leftCols));

        List<ColumnMeta> rightCols = joinItem.getEqualExprsList().stream().map(exp -> exp.getRightReference())
                .map(ref -> {
                    return new ColumnMeta(ref.getFrom(), ref.getName());
                }).collect(Collectors.toList());

        DataSetMeta outMeta = DataSetMeta.combineMeta(leftData.getMetaData(), rightData.getMetaData());
        ScalarExpressionProcessor unEqualProc = (!joinItem.hasNonEqualExpr() ? null : new ScalarExpressionProcessor(
                joinItem.getNonEqualExpr(), leftData.getMetaData(), rightData.getMetaData()));
        if (unEqualProc != null) {
            unEqualProc.generateCode();
            unEqualProc.buildCode();
        }
        List<ScalarExpressionProcessor> leftFilters = built(joinItem.getLeftFiltersList(), leftData.getMetaData());
        List<ScalarExpressionProcessor> rightFilters = built(joinItem.getRightFiltersList(), rightData.getMetaData());

        LocalRunData ret = new LocalRunData(instanceId);
        ret.setMetaData(outMeta);
        List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
        List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);

        // scan right table
        LocalRunReadIterator readIter = rightData.getReadIterator();
        while (readIter.hasNext()) {
            DataRow rightRow = readIter.next();
            // The streamed right rows are added to the input statistics here, one at a time, as
            // they are read.
            stats.incInputRowCount(1);
            stats.incInputByteCount(rightRow.getByteCount());

            int hashCode = rightRow.hashCode(rightCols);
            // As in joinSmallTables, a bucket holds every left row whose key hash is equal, and a
            // null or empty bucket skips the right row at once.
            List<DataRow> hashCandidates = (leftHashTable == null ? leftRows : leftHashTable.get(hashCode));

            if (hashCandidates == null || hashCandidates.isEmpty()) {
                continue;
            }

            List<DataRow> equalCandidate = hashCandidates.stream()
                    .filter(leftRow -> compareKeys(leftRow, rightRow, leftCols, rightCols) == 0
                            && passes(leftFilters, leftRow) && passes(rightFilters, rightRow)).collect(
                            Collectors.toList());

            if (equalCandidate == null || equalCandidate.isEmpty()) {
                continue;
            }

            List<DataRow> unEqualCandidate =
                    (!joinItem.hasNonEqualExpr() ? equalCandidate : equalCandidate.stream()
                            .filter(leftRow -> (boolean) unEqualProc.evaluate(leftRow, rightRow))
                            .collect(Collectors.toList()));

            if (unEqualCandidate == null || unEqualCandidate.isEmpty()) {
                continue;
            }

            // Output columns stay in left-then-right order to match outMeta, even though here the
            // left side is hashed and the right side is scanned.
            unEqualCandidate.stream().forEach(leftRow -> ret.getWriteIterator().next(
                    DataRow.combine(leftRow, rightRow, outMeta, sharedPartData, sharedAttachments)));
        }

        ret.getWriteIterator().flush();
        return ret;

    }

    /**
     * Handles every step after the big input has joined. The running result, now big, is scanned
     * on the left, and the next input on the right is read in full and hashed. Pairing works as in
     * joinSmallTables, so in a left join an unmatched left row is written with the null right row.
     */
    private LocalRunData bigJoinSmall(LocalRunData leftData, LocalRunData rightData,
                                      HashJoinProtos.HashJoin.JoinItems joinItem) {
        // build hash table
        List<ColumnMeta> leftCols = joinItem.getEqualExprsList().stream().map(exp -> exp.getLeftReference())
                .map(ref -> {
                    return new ColumnMeta(ref.getFrom(), ref.getName());
                }).collect(Collectors.toList());
        List<DataRow> rightRows = rightData.getReadIterator().readAllRows();
        List<ColumnMeta> rightCols = joinItem.getEqualExprsList().stream().map(exp -> exp.getRightReference())
                .map(ref -> {
                    return new ColumnMeta(ref.getFrom(), ref.getName());
                }).collect(Collectors.toList());
        HashMap<Integer, List<DataRow>> rightHashTable = joinItem.getEqualExprsCount() == 0 ? null : buildHashTable(
                rightRows, rightCols);

        DataSetMeta outMeta = DataSetMeta.combineMeta(leftData.getMetaData(), rightData.getMetaData());
        ScalarExpressionProcessor unEqualProc = (!joinItem.hasNonEqualExpr() ? null : new ScalarExpressionProcessor(
                joinItem.getNonEqualExpr(), leftData.getMetaData(), rightData.getMetaData()));
        if (unEqualProc != null) {
            unEqualProc.generateCode();
            unEqualProc.buildCode();
        }
        List<ScalarExpressionProcessor> leftFilters = built(joinItem.getLeftFiltersList(), leftData.getMetaData());
        List<ScalarExpressionProcessor> rightFilters = built(joinItem.getRightFiltersList(), rightData.getMetaData());

        LocalRunData ret = new LocalRunData(instanceId);
        ret.setMetaData(outMeta);
        List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
        List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);

        // a left join keeps a left row without a match, with the null right row
        DataRow rightNullRow = joinItem.getJoinType() != JoinTypeProtos.JoinType.LeftJoin ? null
                : DataRow.getNullRow(rightData.getMetaData());

        // scan left table
        LocalRunReadIterator readIter = leftData.getReadIterator();
        while (readIter.hasNext()) {
            DataRow leftRow = readIter.next();
            int hashCode = leftRow.hashCode(leftCols);
            List<DataRow> hashCandidates = (rightHashTable == null ? rightRows : rightHashTable.get(hashCode));

            List<DataRow> equalCandidate = hashCandidates == null ? new ArrayList<>() : hashCandidates.stream()
                    .filter(rightRow -> compareKeys(leftRow, rightRow, leftCols, rightCols) == 0
                            && passes(leftFilters, leftRow) && passes(rightFilters, rightRow)).collect(
                            Collectors.toList());

            List<DataRow> unEqualCandidate =
                    (!joinItem.hasNonEqualExpr() ? equalCandidate : equalCandidate.stream()
                            .filter(rightRow -> (boolean) unEqualProc.evaluate(leftRow, rightRow)).collect(
                                    Collectors.toList()));

            if (unEqualCandidate.isEmpty()) {
                if (rightNullRow != null) {
                    ret.getWriteIterator().next(
                        DataRow.combine(leftRow, rightNullRow, outMeta, sharedPartData, sharedAttachments));
                }
                continue;
            }

            unEqualCandidate.stream().forEach(rightRow -> ret.getWriteIterator().next(
                    DataRow.combine(leftRow, rightRow, outMeta, sharedPartData, sharedAttachments)));
        }

        ret.getWriteIterator().flush();
        return ret;
    }


    /**
     * Must run before process, which walks prevIds and relies on bigDataIndex as set here;
     * pullData is called before any lookup into inputData below.
     */
    @Override
    public void setupLocalRunData() {
        pullData();
        String itemId = hashJoin.getLeftMostParent().getParentId();
        prevIds.add(itemId);
        if (itemId.equals(hashJoin.getTheBigOne())) {
            bigDataIndex = 0;
        }
        for (int i = 0; i < hashJoin.getJoinItemsCount(); i++) {
            HashJoinProtos.HashJoin.JoinItems joinItem = hashJoin.getJoinItemsList().get(i);
            itemId = joinItem.getParentId();
            prevIds.add(itemId);
            // If several ids equal the big one, the last match sets bigDataIndex.
            if (itemId.equals(hashJoin.getTheBigOne())) {
                bigDataIndex = i + 1;
            }
        }
        DataSetMeta[] inputMetaArray = new DataSetMeta[prevIds.size()];
        for (int i = 0; i < prevIds.size(); i++) {
            inputMetaArray[i] = inputData.get(prevIds.get(i)).get(0).getMetaData();
        }
        // The published schema combines all input schemas in prevIds order, the same left-to-right
        // order in which process combines rows.
        this.outputMeta = DataSetMeta.combineMeta(inputMetaArray);

        pushMetaData();
        dataSetup = true;
    }

    /**
     * Groups rows into lists keyed by the hash of the given columns and keeps input order within
     * each list. Rows whose keys differ but hash alike share a list, so callers still compare keys
     * exactly. Example: rows with key hashes 7, 3, 7 give {7: [row1, row3], 3: [row2]}.
     */
    public static HashMap<Integer, List<DataRow>> buildHashTable(List<DataRow> inputData, List<ColumnMeta> cols) {
        HashMap<Integer, List<DataRow>> ret = new HashMap<>();
        for (DataRow row : inputData) {
            int hashCode = row.hashCode(cols);
            List<DataRow> dataList = ret.get(hashCode);
            if (dataList == null) {
                dataList = new ArrayList<>();
                ret.put(hashCode, dataList);
            }
            dataList.add(row);
        }

        return ret;
    }
}
