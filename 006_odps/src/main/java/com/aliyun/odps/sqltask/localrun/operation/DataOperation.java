/*
 * Base class for local-run operators that are wired into a graph through maps of previous and next
 * operations. Each operation runs in two phases. In setup, setupLocalRunData pulls the output
 * lists its predecessors stored under its id into inputData, then pushes one fresh LocalRunData
 * carrying outputMeta for each next operation. In process, rows are written through
 * addProcessedData and then flushed. The flags dataSetup and processSuccess are the state
 * successors read through readyToSetup and readyToProcess, which lets setup and processing follow
 * the graph's order.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DataOperation {

    /**
     * A single static logger is shared by every operation instance.
     */
    public static Logger logger = ConsoleLogger.createLogger();
    protected String operationId;
    protected String instanceId;

    /**
     * 用于描述输出数据结构
     */
    protected DataSetMeta outputMeta;

    public abstract int process ();

    /**
     * Keyed by the name given to addPrevOperation. pullData uses these keys as the keys of
     * inputData.
     */
    protected Map<String, DataOperation> prevOperations = new HashMap<>();
    protected Map<String, DataOperation> nextOperations = new HashMap<>();
    /**
     * Maps each predecessor's key to the list that predecessor stored in its own outputData under
     * this operation's id.
     */
    protected Map<String, List<LocalRunData>> inputData = new HashMap<>();
    /**
     * Maps each next operation's id to its outputs. Only pushMetaData creates these entries.
     */
    protected Map<String, List<LocalRunData>> outputData = new HashMap<>();

    protected Map<String, Object> settings;

    /**
     * Subclasses set this at the end of process, and successors read it in readyToProcess.
     */
    protected boolean processSuccess;
    protected boolean dataSetup;

    public OperationStats stats;

    /**
     * settings must map "operator.id" and "instance.id" to Strings. A missing key leaves the field
     * null, and a value of another type makes the cast throw.
     */
    public DataOperation(Map<String, Object> settings) {
        this.settings = settings;
        operationId = (String) settings.get("operator.id");
        instanceId = (String) settings.get("instance.id");
        stats = new OperationStats(operationId);
    }

    /**
     * The plan is not used here; subclasses search it for their own operator by operationId.
     */
    public DataOperation(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        this(settings);
    }

    public boolean readyToProcess() {
        // allMatch is true on an empty map, so an operation with no predecessors is always ready.
        return prevOperations.values().stream().allMatch(d -> d.processSuccess);
    }

    public boolean readyToSetup() {
        return prevOperations.values().stream().allMatch(d -> d.dataSetup);
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public void addNextOperation(String opName, DataOperation op) {
        nextOperations.put(opName, op);
    }

    public void addPrevOperation(String opName, DataOperation op) {
        prevOperations.put(opName, op);
    }

    public boolean isProcessSuccess() {
        return processSuccess;
    }

    public boolean isDataSetup() {
        return dataSetup;
    }

    public String getOperationId() {
        return operationId;
    }

    /**
     * Only the first LocalRunData of the list is returned. This throws NullPointerException if
     * pushMetaData never created an entry for nextOpId.
     */
    public LocalRunData getOutputData(String nextOpId) {
        return outputData.get(nextOpId).get(0);
    }

    /**
     * Returns the first input of whichever predecessor the HashMap yields first, so it suits only
     * single-input operations. It throws NoSuchElementException when there is no input.
     */
    public LocalRunData getInputData() {
        return inputData.values().iterator().next().get(0);
    }

    public LocalRunData getInputData(String prevOpId) {
        return inputData.get(prevOpId).get(0);
    }

    public DataOperation getPrevOperation() {
        if (prevOperations.isEmpty()) {
            return null;
        }
        return prevOperations.values().iterator().next();
    }

    public DataOperation getNextOperation() {
        if (nextOperations.isEmpty()) {
            return null;
        }
        return nextOperations.values().iterator().next();
    }

    public abstract void setupLocalRunData ();

    /**
     * Must run after each predecessor's pushMetaData. Before that, the predecessor has no list
     * under this operation's id and null is stored.
     */
    public void pullData() {
        for (String prevId : prevOperations.keySet()) {
            DataOperation prevOp = prevOperations.get(prevId);
            // The list object is shared, not copied, so rows the predecessor writes into it are
            // what this operation reads.
            List<LocalRunData> inputData = prevOp.outputData.get(operationId);
            this.inputData.put(prevId, inputData);
        }
    }

    /**
     * outputMeta must be assigned before this call, because each new LocalRunData takes it as its
     * metadata. A second call replaces the lists and drops any rows already written.
     */
    public void pushMetaData() {
        for (String nextId : nextOperations.keySet()) {
            List<LocalRunData> listForNext = new ArrayList<>();
            outputData.put(nextId, listForNext);
            LocalRunData outData = new LocalRunData(instanceId);
            listForNext.add(outData);
            outData.setMetaData(outputMeta);
        }
    }

    /**
     * The same row object is written to every output of every next operation.
     */
    public void addProcessedData (DataRow newRow) {
        for (List<LocalRunData> outputList : outputData.values()) {
            for (LocalRunData outputData : outputList) {
                outputData.getWriteIterator().next(newRow);
            }
        }
    }

    public void addProcessedData (String nextOpId, int outputIdx, DataRow newRow) {
        outputData.get(nextOpId).get(outputIdx).getWriteIterator().next(newRow);
    }

    /**
     * Subclasses call this once after writing all rows, before setting processSuccess.
     */
    public void flushOutput() {
        for (List<LocalRunData> outputList : outputData.values()) {
            for (LocalRunData outputData : outputList) {
                outputData.getWriteIterator().flush();
            }
        }
    }
}
