/*
 * Works like the read step but is driven by the StreamlineWrite's sort columns. The single
 * upstream output is sorted only when it is not already in that order, and it keeps its metadata.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.Streamlinewrite;

import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class DataStreamWrite extends DataOperation {

    private Streamlinewrite.StreamlineWrite write;

    public DataStreamWrite(Map<String, Object> settings) {
        super(settings);
        this.write = (Streamlinewrite.StreamlineWrite) settings.get("data.stream.write");
    }

    @Override
    public int process() {
        DataOperation prevOp = getPrevOperation();
        this.inputData.add(prevOp.getOutputData(this.operationId));
        LocalRunData inData = this.inputData.get(0);
        Stream<Row> output;

        List<LocalRunData.ColumnSortSpec> sortSpecs = new ArrayList<>();
        write.getSortByList().forEach(order -> sortSpecs.add(new LocalRunData.ColumnSortSpec(order.getColumn().getName(), order.getAsc())));
        // Each spec pairs a column name with its asc flag taken from the write's sort list, and
        // Row.compare orders rows by those specs.
        if (!inData.isSorted(sortSpecs)) {
            output = inData.getData().sorted((o1, o2) -> Row.compare(o1, o2, sortSpecs));
        } else {
            output = inData.getData();
        }

        LocalRunData outData = new LocalRunData();
        outData.setData(output);
        outData.setMetaData(this.inputData.get(0).getMetaData());
        // Tagging the output with the specs tells later steps that query isSorted that this order
        // is already in place.
        outData.setSortByCols(sortSpecs);
        addOutputData(outData);
        this.processSuccess = true;
        return 0;
    }
}
