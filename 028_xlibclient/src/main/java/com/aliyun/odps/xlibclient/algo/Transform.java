/*
 * Turns a map of key-value parameters into one DataProc.transform call in Python. parse moves the
 * seven recognized keys from algoParams into pythonParamMap. The input and output tables, the
 * column names and the column expressions are passed with the flag false, while partitions and
 * column types are passed with true. parse then rejects any key left over. generate must come
 * after parse, since it only wraps the collected argument text in the call.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DataProc.transform适配
 */
public class Transform {
    private static String PREFIX = "DataProc.transform(";
    private static String SUFFIX = ")";
    private static String KEY_INPUT = "inputTableName";  // string
    private static String KEY_OUTPUT = "outputTableName";  // string
    private static String KEY_OUTPUT_COLS = "outputColNames";  // List[String]
    private static String KEY_OUTPUT_EXPRS = "outputColExpressions";  // List[String]
    private static String KEY_INPUT_PARTS = "inputPartitions";  // List[String]
    private static String KEY_OUTPUT_PART = "outputPartition";  // string
    private static String KEY_OUTPUT_TYPES = "outputColTypes";  // List[String]

    private Map<String, String> algoParams;
    /**
     * As a HashMap this gives the arguments no set order, so the generated argument order does not
     * follow the order of the parse steps.
     */
    private Map<String, String> pythonParamMap = new HashMap<String, String>();
    private String inputTableName;
    private String outputTableName;
    private List<String> outputColNames;
    private List<String> outputColExpressions;
    private List<String> inputPartitions;
    private String outputPartition;
    private List<String> outputColTypes;

    public Transform(Map<String, String> algoParams) {
        this.algoParams = algoParams;
    }

    public void parse() throws AlgoParamErrorException {
        inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
        outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);
        outputColNames = ParamHandler.handleList(algoParams, KEY_OUTPUT_COLS, pythonParamMap, false);
        outputColExpressions = ParamHandler.handleList(algoParams, KEY_OUTPUT_EXPRS, pythonParamMap, false);
        inputPartitions = ParamHandler.handleList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
        outputPartition = ParamHandler.handleString(algoParams, KEY_OUTPUT_PART, pythonParamMap, true);
        outputColTypes = ParamHandler.handleList(algoParams, KEY_OUTPUT_TYPES, pythonParamMap, true);
        // A key that none of the seven handlers read is still in algoParams and is reported here
        // with the full set of leftovers.
        if (!algoParams.isEmpty()) {
            throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
        }
    }

    /**
     * Builds nothing new: the result depends only on what parse left in pythonParamMap.
     */
    public String generate() {
        return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
    }
}
