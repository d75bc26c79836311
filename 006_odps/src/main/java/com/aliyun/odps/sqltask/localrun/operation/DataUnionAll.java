/*
 * Concatenates the first dataset from each input into one output, sorting the combined rows when
 * the plan gives sort-by columns. setupLocalRunData pulls the inputs and takes the output schema
 * from the first parent's columns, re-tagged with this operation's id. It also builds sortSpecs
 * and marks each output as sorted by them, so it must run before process. process collects the
 * inputs into unionData and then either merges everything into a sorted set or copies the inputs
 * through in turn, rebuilding each row on the output schema.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.Unionall;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnSortSpec;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * union several datasets with the same schema
 */
public class DataUnionAll extends DataOperation {
    private Unionall.UnionAll values;

    private List<ColumnMeta> sortCols;
    private List<ColumnSortSpec> sortSpecs;

    /**
     * Filled by process with the first dataset from each input list; later datasets in a list are
     * not read.
     */
    private List<LocalRunData> unionData = Lists.newArrayList();

    public DataUnionAll(Map<String, Object> settings) {
        super(settings);
        this.values = (Unionall.UnionAll)settings.get("data.unionAll");
    }

    @Override
    public int process() {
        stats.opStart();
        this.inputData.values()
                      .stream()
                      .forEach(list -> {
                          unionData.add(list.get(0));
                      });

        // An empty or absent sort-by list means a plain union, which keeps the input order.
        if (this.sortSpecs != null && !this.sortSpecs.isEmpty()) {
            sortUnion();
        } else {
            union();
        }
        flushOutput();

        stats.opEnd();
        this.processSuccess = true;
        return 0;
    }

    @Override
    public void setupLocalRunData() {
        pullData();

        outputMeta = getOutputMeta();
        pushMetaData();

        this.sortSpecs = values.getSortByList().stream()
                               .map(order -> new ColumnSortSpec(new ColumnMeta(order.getColumn().getFrom(), order.getColumn().getName()), order.getAsc()))
                               .collect(Collectors.toList());
        this.sortCols = this.sortSpecs.stream().map(spec -> spec.colMeta).collect(Collectors.toList());

        for (List<LocalRunData> outData : outputData.values()) {
            outData.get(0).setSortByCols(this.sortSpecs);
        }

        dataSetup = true;
    }

    /**
     * Column names and types come only from the first parent id. Rows from every input are later
     * placed on this schema by position, so inputs are expected to line up column for column.
     */
    private DataSetMeta getOutputMeta() {
        List<ColumnMeta> colMetaList = new ArrayList<>();

        inputData.get(values.getParentIds(0)).get(0).getMetaData().columnMeta.stream().forEach(
                col -> {
                    ColumnMeta colMeta = new ColumnMeta(operationId, col.colName, col.typeInfo);
                    colMetaList.add(colMeta);
                }
        );
        return new DataSetMeta(colMetaList);
    }

    private void sortUnion() {
        // Sort specs are reduced to column names because each row is rebuilt on outputMeta, whose
        // columns all carry this operation's id rather than the plan's source.
        List<ImmutablePair<String, Boolean>> colSortSpec = sortSpecs.stream()
                                                                    .map(spec -> new ImmutablePair<>(spec.colMeta.colName, spec.ascending))
                                                                    .collect(Collectors.toList());
        // equal keys are never reported as equal, so rows with the same sort key are all kept
        TreeSet<DataRow> sortedRows = new TreeSet<>((a, b) -> {
            int ret = DataRow.compareByColNameAndSortSpec(a, b, colSortSpec);
            return ret == 0 ? -1 : ret;
        });


        unionData.forEach(data -> {
            for (DataRow row : data) {
                sortedRows.add(new DataRow(outputMeta, row.getData()));
            }
        });

        // Counts are taken as the sorted rows are emitted, after all input has been buffered.
        for (DataRow row : sortedRows) {
            long byteCount = row.getByteCount();
            stats.incInputRowCount(1);
            stats.incOutputRowCount(1);
            stats.incInputByteCount(byteCount);
            stats.incOutputByteCount(byteCount);
            addProcessedData(row);
        }
    }

    private void union() {
        // Rows are copied dataset by dataset, in the order the inputs were collected, without
        // buffering.
        unionData.forEach(data -> {
            LocalRunReadIterator inputIter = data.getReadIterator();
            while (inputIter.hasNext()) {
                DataRow row = inputIter.next();

                long byteCount = row.getByteCount();
                stats.incInputRowCount(1);
                stats.incOutputRowCount(1);
                stats.incInputByteCount(byteCount);
                stats.incOutputByteCount(byteCount);
                addProcessedData(new DataRow(outputMeta, row.getData()));
            }
        });
    }
}
