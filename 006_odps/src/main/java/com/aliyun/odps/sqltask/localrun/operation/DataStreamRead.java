/*
 * Passes the single upstream output through, sorting it by the StreamlineRead's sort columns
 * unless the input already reports that order. The output keeps the input's metadata and is tagged
 * with those sort columns.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.Streamlineread;

import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class DataStreamRead extends DataOperation {

    // meta model of StreamlineRead
    private Streamlineread.StreamlineRead read;

    public DataStreamRead(Map<String, Object> settings) {
        super(settings);
        this.read = (Streamlineread.StreamlineRead) settings.get("data.stream.read");
    }

    @Override
    public int process() {
        DataOperation prevOp = getPrevOperation();
        this.inputData.add(prevOp.getOutputData(this.operationId));
        LocalRunData inData = inputData.get(0);

        List<LocalRunData.ColumnSortSpec> sortCols = new ArrayList<>();
        this.read.getSortByList().forEach(order -> sortCols.add(new LocalRunData.ColumnSortSpec(order.getColumn().getName(), order.getAsc())));
        Stream<Row> output;
        // isSorted avoids a full sort when the input already carries this order. Otherwise
        // sorted() buffers the whole stream before it emits the first row.
        if (!inData.isSorted(sortCols)) {
            output = inData.getData().sorted((o1, o2) -> {
                return Row.compare(o1, o2, sortCols);
            });
        } else {
            output = inData.getData();
        }
        LocalRunData outData = new LocalRunData();
        outData.setData(output);
        outData.setMetaData(inputData.get(0).getMetaData());
        // Recording the sort columns on the output lets a following step that asks isSorted with
        // the same columns skip its own sort.
        outData.setSortByCols(sortCols);
        addOutputData(outData);
        this.processSuccess = true;
        return 0;
    }
}
