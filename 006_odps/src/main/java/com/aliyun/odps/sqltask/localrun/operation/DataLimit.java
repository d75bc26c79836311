/*
 * Passes rows from its single input to every downstream output and stops once a configured count
 * is reached. The limit comes either from settings or from the plan's limit operator with this
 * operation's id. Setup reuses the input's metadata unchanged, so it must run before process.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.LimitProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;

import java.util.Map;

public class DataLimit extends DataOperation {

    protected LimitProtos.Limit limit;

    public DataLimit(Map<String, Object> settings) {
        super(settings);
        limit = (LimitProtos.Limit) settings.get("data.limit");
    }

    public DataLimit(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
        // findFirst().get() throws NoSuchElementException when no limit operator in the plan
        // carries this operation's id.
        limit = pot.getPot().getTasksList().stream()
                .flatMap(t -> t.getOperatorTreeList().stream())
                .filter(op -> op.hasLimit() && op.getLimit().getId().equals(operationId))
                .map(op -> op.getLimit())
                .findFirst().get();
    }

    @Override
    public int process() {
        stats.opStart();
        LocalRunReadIterator inputIter = getInputData().getReadIterator();
        int curCount = 0;
        while (inputIter.hasNext()) {
            DataRow row = inputIter.next();
            addProcessedData(row);
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(row.getByteCount());
            curCount++;
            // The check runs after the row is written, so a non-empty input always yields at least
            // one row. With a count of 0, one row passes. With a count of 3, the loop stops after
            // the third row and never reads a fourth.
            if (curCount >= limit.getCount()) {
                break;
            }
        }
        flushOutput();
        stats.opEnd();
        processSuccess = true;
        return 0;
    }

    @Override
    public void setupLocalRunData() {
        pullData();
        // A limit keeps the columns as they are, so downstream outputs get the input's meta.
        outputMeta = getInputData().getMetaData();
        pushMetaData();
        dataSetup = true;
    }
}
