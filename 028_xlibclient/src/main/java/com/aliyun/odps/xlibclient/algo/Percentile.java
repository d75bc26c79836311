/*
 * Builds a single "Statistics.percentile(...)" call from a string option map. parse() reads four
 * keys and rejects leftovers, and generate() renders the collected arguments.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Percentile {
	private static String PREFIX = "Statistics.percentile(";
	private static String SUFFIX = ")";
	
	private static String KEY_INPUT = "inputTableName";
	private static String KEY_COL = "colName";
	private static String KEY_OUTPUT = "outputTableName";
	private static String KEY_INPUT_PARTS = "inputPartitions";

	private Map<String, String> algoParams;
	/**
	 * HashMap gives no ordering guarantee for the collected arguments.
	 */
	private Map<String, String> pythonParamMap = new HashMap<>();

	private String inputTableName;
	private String colName;
	private String outputTableName;
	private List<String> inputPartitions;

	public Percentile(Map<String, String> algoParams) {
		this.algoParams = algoParams;
	}

	/**
	 * Passes pythonParamMap to each handler as its output map, so generate() renders whatever the
	 * handlers add there. inputPartitions is the only key passed true; the other three are passed
	 * false.
	 */
	public void parse() throws AlgoParamErrorException {
		inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);

		colName = ParamHandler.handleString(algoParams, KEY_COL, pythonParamMap, false);

		outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);

		inputPartitions = ParamHandler.handleList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
		
		// Keys left in algoParams after the four handlers are rejected as unknown.
		if (!algoParams.isEmpty()) {
			throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
		}
	}

	public String generate() {
		return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
	}
}
