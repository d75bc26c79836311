/*
 * Checks the parameters for a column-append call and renders them as a Python
 * DataProc.appendColumns(...) expression. The constructor keeps the caller's map. parse runs one
 * ParamHandler call per known key, storing typed values in fields and entries in pythonParamMap.
 * generate places PythonParamGenerator's rendering of pythonParamMap between the prefix and the
 * closing parenthesis. parse must run first, since generate reads only pythonParamMap.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppendColumns {
	private static String PREFIX = "DataProc.appendColumns(";
	private static String SUFFIX = ")";
	
	private static String KEY_INPUT = "inputTableNames";
	private static String KEY_OUTPUT = "outputTableName";
	private static String KEY_COLS = "selectedColNamesList";
	private static String KEY_INPUT_PARTS = "inputPartitionsInfoList";
	private static String KEY_AUTO_RENAME = "autoRenameCol";
	private static String KEY_OUTPUT_COLS = "outputTableColNames";
	private static String KEY_OUTPUT_PART = "outputPartition";
	
	/**
	 * The caller's map, held by reference; parse inspects it again at the end.
	 */
	private Map<String, String> algoParams;
	private Map<String, String> pythonParamMap = new HashMap<String, String>();
	
	private List<String> inputTableNames;
	private String outputTableName;
	private List<List<String>> selectedColNamesList;
	private List<List<String>> inputPartitionsInfoList;
	private Boolean autoRenameCol;
	private List<String> outputTableColNames;
	private String outputPartition;
	
	public AppendColumns(Map<String, String> algoParams) {
		this.algoParams = algoParams;
	}

	public void parse() throws AlgoParamErrorException {
		inputTableNames = ParamHandler.handleList(algoParams, KEY_INPUT, pythonParamMap, false);
		outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);
		// When given, the per-table column lists must match inputTableNames one to one: three
		// input tables need exactly three column lists, otherwise parse fails.
		selectedColNamesList = ParamHandler.handleListList(algoParams, KEY_COLS, pythonParamMap, true);
		if (selectedColNamesList != null && selectedColNamesList.size() != inputTableNames.size()) {
			throw new AlgoParamErrorException("param " + KEY_COLS + " has different size with" + KEY_INPUT);
		}
		// The same size rule as for the column lists, applied here to the per-table partition
		// lists.
		inputPartitionsInfoList = ParamHandler.handleListList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
		if (inputPartitionsInfoList != null && inputPartitionsInfoList.size() != inputTableNames.size()) {
			throw new AlgoParamErrorException("param " + KEY_INPUT_PARTS + " has different size with" + KEY_INPUT);
		}
		autoRenameCol = ParamHandler.handleBoolean(algoParams, KEY_AUTO_RENAME, pythonParamMap, true);
		outputTableColNames = ParamHandler.handleList(algoParams, KEY_OUTPUT_COLS, pythonParamMap, true);
		outputPartition = ParamHandler.handleString(algoParams, KEY_OUTPUT_PART, pythonParamMap, true);
		
		// Any entry still left in algoParams after the handler calls makes parse fail, and the
		// message names the leftover keys.
		if (!algoParams.isEmpty())
			throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
	}

	public String generate() {
		return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
	}
}
