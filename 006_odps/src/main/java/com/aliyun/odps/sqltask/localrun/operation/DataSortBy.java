/*
 * Sorts one input dataset by the plan's sort-by columns and passes the rows on in that order. A
 * constructor takes the plan operator either from the settings map or from the execution plan.
 * setupLocalRunData then pulls input, copies the input schema as the output schema and builds
 * sortSpecs, which process needs, so setup must run first. process loads every row into a TreeSet
 * ordered by those specs, emits the rows in order, records row and byte counts, and flushes.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.Pot;
import alsario.odps.pot.Sortby;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnSortSpec;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class DataSortBy extends DataOperation {

    protected Sortby.SortBy sortBy;

    private List<ColumnSortSpec> sortSpecs;

    public DataSortBy(Map<String, Object> settings) {
        super(settings);
        this.sortBy = (Sortby.SortBy) settings.get("sortBy");
    }

    public DataSortBy(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);

        // Searches every task's operator tree for the sort-by operator whose id equals this
        // operation's id; Optional.get throws NoSuchElementException when none matches.
        this.sortBy = pot.getPot()
                         .getTasksList()
                         .stream()
                         .flatMap(task -> task.getOperatorTreeList().stream())
                         .filter(op -> op.hasSortBy() && op.getSortBy().getId().equals(this.operationId))
                         .map(op -> op.getSortBy())
                         .findFirst()
                         .get();
    }

    @Override
    public int process() {
        stats.opStart();

        LocalRunData inData = this.getInputData();

        // equal keys are never reported as equal, so rows with the same sort key are all kept
        TreeSet<DataRow> sorter = new TreeSet<>(new Comparator<DataRow>() {
            @Override
            public int compare(DataRow o1, DataRow o2) {
                int ret = DataRow.compareByColSortSpec(o1, o2, sortSpecs);
                return ret == 0 ? 1 : ret;
            }
        });

        LocalRunReadIterator readIter = inData.getReadIterator();
        stats.incInputRowCount(inData.getNumRows());
        // Byte counts here are ten per row rather than measured from row contents, as the other
        // operators do.
        stats.incInputByteCount(inData.getNumRows() * 10L);

        while (readIter.hasNext()) {
            DataRow row = readIter.next();
            sorter.add(row);
        }

        Iterator<DataRow> sortIt = sorter.iterator();
        while (sortIt.hasNext()) {
            addProcessedData(sortIt.next());

        }

        stats.incOutputRowCount(inData.getNumRows());
        stats.incOutputByteCount(inData.getNumRows() * 10L);

        flushOutput();
        stats.opEnd();
        this.processSuccess = true;

        return 0;
    }

    @Override
    public void setupLocalRunData() {
        pullData();

        outputMeta = new DataSetMeta(getInputData().getMetaData().columnMeta);
        pushMetaData();

        sortSpecs = sortBy.getOrdersList().stream()
                          .map(order -> new ColumnSortSpec(new ColumnMeta(order.getColumn().getFrom(), order.getColumn().getName()), order.getAsc()))
                          .collect(Collectors.toList());
        dataSetup = true;
    }
}
