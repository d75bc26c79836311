/*
 * Merges the sorted datasets delivered by one upstream operator into a single ordered stream,
 * optionally cut to the plan's row limit. setupLocalRunData pulls the input, reuses its schema as
 * the output schema, builds sortSpecs and marks each output as sorted by them. process then reads
 * every input dataset into memory and hands them to MultiWayMerge with those specs. Only the first
 * upstream entry is used.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.Pot;
import alsario.odps.pot.Streamlineread;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnSortSpec;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.operation.util.merge.MultiWayMerge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * streamline read operator
 */
public class StreamLineRead extends DataOperation {
    /**
     * Count of datasets in the first upstream list, set in setup.
     */
    protected int numInputs;

    protected Streamlineread.StreamlineRead read;

    private List<ColumnSortSpec> sortSpecs;

    public StreamLineRead(Map<String, Object> settings) {
        super(settings);
        this.read = (Streamlineread.StreamlineRead) settings.get("data.stream.read");
    }

    public StreamLineRead(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);

        this.read = pot.getPot()
                       .getTasksList()
                       .stream()
                       .flatMap(task -> task.getOperatorTreeList().stream())
                       .filter(op -> op.hasStreamlineRead() && op.getStreamlineRead().getId().equals(this.operationId))
                       .map(op -> op.getStreamlineRead())
                       .findFirst()
                       .get();
    }

    @Override
    public int process() {
        // Only the first upstream's list is read; each dataset in it becomes one sorted run for
        // the merge.
        List<LocalRunData> inData = this.inputData.values().iterator().next();

        List<DataRow>[] inputData = new List[inData.size()];
        for (int i = 0; i < inData.size(); i++) {
            inputData[i] = new ArrayList<>();

            LocalRunReadIterator readIter = inData.get(i).getReadIterator();
            while (readIter.hasNext()) {
                inputData[i].add(readIter.next());
            }
        }

        // The stats object is handed to the merge; process itself records no counts or timing.
        final MultiWayMerge mwm = new MultiWayMerge(inputData, this.sortSpecs,
                                                    this.stats);
        mwm.init();
        Stream<DataRow> output = mwm.sort().stream();
        // The limit applies after merging, so it keeps the first rows of the combined order; for
        // example, a limit of 10 over runs of 8 and 7 rows keeps 10 of the 15 merged rows.
        if (this.read.hasLimit()) {
            output = output.limit(this.read.getLimit());
        }
        output.forEach(row -> {
            addProcessedData(row);
        });

        flushOutput();
        this.processSuccess = true;
        return 0;
    }

    @Override
    public void setupLocalRunData() {
        pullData();

        this.numInputs = this.inputData.values().iterator().next().size();
        this.outputMeta = getInputData().getMetaData();
        pushMetaData();

        sortSpecs = this.read.getSortByList().stream()
                             .map(order -> new ColumnSortSpec(new ColumnMeta(order.getColumn().getFrom(), order.getColumn().getName()), order.getAsc()))
                             .collect(Collectors.toList());

        // Only the first dataset for each next operation is marked as sorted.
        for (List<LocalRunData> outData : outputData.values()) {
            outData.get(0).setSortByCols(this.sortSpecs);
        }

        dataSetup = true;

    }
}
