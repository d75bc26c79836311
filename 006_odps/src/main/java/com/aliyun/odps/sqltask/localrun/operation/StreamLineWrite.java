/*
 * Splits one input dataset into numOutputs sorted parts for the next operator. The split count
 * comes from the num.splits setting, default 1, and the overriding pushMetaData creates that many
 * output datasets per next operation. setupLocalRunData builds the output schema, the sort specs
 * and one sorted set per split. process then routes each row by a hash of its sort columns into a
 * set, and writes each set, in order, to the matching output index of the first next operation.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.Pot;
import alsario.odps.pot.Streamlinewrite;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnSortSpec;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * streamline write operator
 */
public class StreamLineWrite extends DataOperation {

    protected Streamlinewrite.StreamlineWrite write;
    /**
     * Number of splits; it is also the number of output datasets per next operation and the
     * modulus for routing rows.
     */
    protected int numOutputs;

    private TreeSet<DataRow>[] outputs;

    private List<ColumnMeta> sortCols;

    private List<ColumnSortSpec> sortSpecs;

    public StreamLineWrite(Map<String, Object> settings) {
        super(settings);
        this.write = (Streamlinewrite.StreamlineWrite) settings.get("data.stream.write");

        this.numOutputs = 1;
        // num.splits must be a decimal string when present; Integer.parseInt throws
        // NumberFormatException otherwise.
        String numStr = (String) settings.get("num.splits");
        if (numStr != null) {
            this.numOutputs = Integer.parseInt(numStr);
        }
    }

    public StreamLineWrite(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);

        this.write = pot.getPot()
                        .getTasksList()
                        .stream()
                        .flatMap(task -> task.getOperatorTreeList().stream())
                        .filter(op -> op.hasStreamlineWrite() && op.getStreamlineWrite().getId().equals(this.operationId))
                        .map(op -> op.getStreamlineWrite())
                        .findFirst()
                        .get();

        this.numOutputs = 1;
        String numStr = (String) settings.get("num.splits");
        if (numStr != null) {
            this.numOutputs = Integer.parseInt(numStr);
        }
    }

    @Override
    public int process() {
        // Only the first next operation receives rows, even if several were given output lists.
        String nextOpId = this.nextOperations.keySet().iterator().next();
        LocalRunData inData = this.getInputData();

        LocalRunReadIterator readIter = inData.getReadIterator();
        while (readIter.hasNext()) {
            DataRow row = readIter.next();

            long byteCount = row.getByteCount();
            stats.incInputRowCount(1);
            stats.incInputByteCount(byteCount);
            // Timing brackets only the routing of each row, so processTime sums per-row work and
            // startTime is the first row's; with no input rows, no timing is recorded.
            stats.opStart();

            // Rows with equal hashes of their sort columns go to the same split; for example, with
            // 3 splits a hash of -7 gives 7 % 3 = 1, so the row goes to split 1.
            int dstId = Math.abs(row.hashCode(this.sortCols)) % this.numOutputs;
            outputs[dstId].add(row.adjust4Meta(outputMeta));

            stats.opEnd();
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(byteCount);
        }

        // Split i goes to output index i, each split in its sort order.
        for (int i = 0; i < numOutputs; i++) {
            final int outIdx = i;
            outputs[i].forEach(row -> {
                addProcessedData(nextOpId, outIdx, row);
            });
        }

        flushOutput();

        this.processSuccess = true;

        return 0;
    }

    @Override
    public void setupLocalRunData() {
        pullData();

        // rows are written with the plan schema's columns, which a union over the reads takes by position
        outputMeta = new DataSetMeta(LocalRunUtils.constructColumnsMetaFromSchema(write.getSchema()));
        // This overriding pushMetaData must run before the loop below, since it creates the output
        // datasets that receive the sort specs.
        pushMetaData();

        sortSpecs = write.getSortByList().stream()
                         .map(order -> new ColumnSortSpec(new ColumnMeta(order.getColumn().getFrom(), order.getColumn().getName()), order.getAsc()))
                         .collect(Collectors.toList());
        sortCols = sortSpecs.stream().map(spec -> spec.colMeta).collect(Collectors.toList());

        outputData.values()
                  .stream()
                  .flatMap(value -> value.stream())
                  .forEach(data -> data.setSortByCols(sortSpecs));

        outputs = new TreeSet[this.numOutputs];
        for (int i = 0; i < numOutputs; i++) {
            // equal keys are never reported as equal, so rows with the same sort key are all kept
            outputs[i] = new TreeSet<DataRow>((a, b) -> {
                int r = DataRow.compareByColSortSpec(a, b, sortSpecs);
                return r == 0 ? 1 : r;
            });
        }

        dataSetup = true;
    }

    @Override
    public void pushMetaData() {
        for (String nextId : this.nextOperations.keySet()) {
            List<LocalRunData> listForNext = new ArrayList<>();
            outputData.put(nextId, listForNext);
            for (int i = 0; i < numOutputs; i++) {
                LocalRunData outData = new LocalRunData(this.instanceId);
                listForNext.add(outData);

                outData.setMetaData(outputMeta);
            }
        }
    }
}
