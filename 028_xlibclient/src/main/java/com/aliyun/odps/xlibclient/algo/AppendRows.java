/*
 * Checks the parameters for a row-append call and renders them as a Python
 * DataProc.appendRows(...) expression. Each known key goes through ParamHandler into typed fields
 * and pythonParamMap, and generate wraps that map's rendering in the call text. Unlike the column
 * variant, parse has no check tying the sizes of the per-table lists to the number of input
 * tables.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppendRows {
	
	private static String PREFIX = "DataProc.appendRows(";
	private static String SUFFIX = ")";
	
	private static String KEY_INPUT = "inputTableNames";
	private static String KEY_OUTPUT = "outputTableName";
	private static String KEY_COLS = "selectedColNamesList";
	/**
	 * This key is spelled with "InfosList", unlike inputPartitionsInfoList in the column variant,
	 * so callers must use this spelling here.
	 */
	private static String KEY_INPUT_PARTS = "inputPartitionsInfosList";
	private static String KEY_OUTPUT_COLS = "outputTableColNames";
	private static String KEY_OUTPUT_PART = "outputPartition";
	
	private Map<String, String> algoParams;
	private Map<String, String> pythonParamMap = new HashMap<String, String>();
	
	private List<String> inputTableNames;
	private String outputTableName;
	private List<List<String>> selectedColNamesList;
	private List<List<String>> inputPartitionsInfosList;
	private List<String> outputTableColNames;
	private String outputPartition;
	
	public AppendRows(Map<String, String> algoParams) {
		this.algoParams = algoParams;
	}

	public void parse() throws AlgoParamErrorException {
		inputTableNames = ParamHandler.handleList(algoParams, KEY_INPUT, pythonParamMap, false);
		outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);
		selectedColNamesList = ParamHandler.handleListList(algoParams, KEY_COLS, pythonParamMap, true);
		inputPartitionsInfosList = ParamHandler.handleListList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
		outputTableColNames = ParamHandler.handleList(algoParams, KEY_OUTPUT_COLS, pythonParamMap, true);
		outputPartition = ParamHandler.handleString(algoParams, KEY_OUTPUT_PART, pythonParamMap, true);
		
		// Entries left in algoParams after all six handler calls make parse fail, and the message
		// lists the unknown keys.
		if (!algoParams.isEmpty())
			throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
	}

	public String generate() {
		return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
	}
}
