/*
 * Turns a map of key-value parameters into one DataProc.Sample.weightedSample call in Python.
 * parse takes the input table, sample size, probability column and output table with the flag
 * false, and takes replace and the input partitions with true. It rejects any key it did not read,
 * and generate must follow it to wrap the collected arguments in the call.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sample.weightedSample适配
 */
public class WeightedSample {
    private static String PREFIX = "DataProc.Sample.weightedSample(";
    private static String SUFFIX = ")";
    private static String KEY_INPUT = "inputTableName";  // string
    private static String KEY_SAMPLE_SIZE = "sampleSize";  // int
    private static String KEY_PROB_COL = "probCol";  // string
    private static String KEY_OUTPUT = "outputTableName";  // string
    private static String KEY_REPLACE = "replace";  // bool
    private static String KEY_INPUT_PARTS = "inputPartitions";  // List[String]

    private Map<String, String> algoParams;
    private Map<String, String> pythonParamMap = new HashMap<String, String>();
    private String inputTableName;
    private Integer sampleSize;
    private String probCol;
    private String outputTableName;
    private Boolean replace;
    private List<String> inputPartitions;

    public WeightedSample(Map<String, String> algoParams) {
        this.algoParams = algoParams;
    }

    public void parse() throws AlgoParamErrorException {
        inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
        // The sample size is read as an integer, so text that is not a whole number is handled by
        // ParamHandler rather than passed through.
        sampleSize = ParamHandler.handleInteger(algoParams, KEY_SAMPLE_SIZE, pythonParamMap, false);
        probCol = ParamHandler.handleString(algoParams, KEY_PROB_COL, pythonParamMap, false);
        outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);
        replace = ParamHandler.handleBoolean(algoParams, KEY_REPLACE, pythonParamMap, true);
        inputPartitions = ParamHandler.handleList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
        // Whatever stays in algoParams was not one of the six keys above.
        if (!algoParams.isEmpty()) {
            throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
        }
    }

    /**
     * The argument order follows the HashMap, not the order of the parse steps.
     */
    public String generate() {
        return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
    }
}
