/*
 * Builds a single "DataProc.Sample.randomSample(...)" call from a string option map. parse() reads
 * five keys into the argument map and rejects leftovers, and generate() renders that map inside
 * the call text.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RandomSample {
	private static String PREFIX = "DataProc.Sample.randomSample(";
	private static String SUFFIX = ")";

	private static String KEY_INPUT = "inputTableName";
	private static String KEY_SAMPLE_SIZE = "sampleSize";
	/**
	 * The output argument key is outTableName, not outputTableName as in the other builders.
	 */
	private static String KEY_OUTPUT = "outTableName";
	private static String KEY_REPLACE = "replace";
	private static String KEY_INPUT_PARTS = "inputPartitions";
	
	private Map<String, String> algoParams;
	/**
	 * HashMap, so the collected arguments have no guaranteed order.
	 */
	private Map<String, String> pythonParamMap = new HashMap<>();

	private String inputTableName;
	private Integer sampleSize;
	private String outTableName;
	private Boolean replace;
	private List<String> inputPartitions;

	public RandomSample(Map<String, String> algoParams) {
		this.algoParams = algoParams;
	}

	/**
	 * The handlers are called with false for inputTableName, sampleSize and outTableName, and with
	 * true for replace and inputPartitions. Each gets pythonParamMap as its output map.
	 */
	public void parse() throws AlgoParamErrorException {
		inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
        
		sampleSize = ParamHandler.handleInteger(algoParams, KEY_SAMPLE_SIZE, pythonParamMap, false);
        
		outTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);

		replace = ParamHandler.handleBoolean(algoParams, KEY_REPLACE, pythonParamMap, true);
        
		inputPartitions = ParamHandler.handleList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
		
		// Any key left after the five handlers aborts the parse.
		if (!algoParams.isEmpty()) {
			throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
		}
	}

	public String generate() {
		return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
	}
}
